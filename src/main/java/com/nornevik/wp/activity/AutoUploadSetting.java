/*
 * Shows the auto-upload prompt in one of two forms, chosen by the "come" extra. The login form has
 * no title bar, a padded image and a visible skip button, and every way out of it, Back included,
 * starts MainActivity. The other form shows an up button and only closes. The prompt image is
 * decoded at half the screen width and kept in LruBitmapCache for reuse.
 */
package com.nornevik.wp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.cache.LruBitmapCache;
import com.nornevik.wp.util.AutoUploadUtil;
import com.samsung.multidevicecloud.R;

public class AutoUploadSetting extends ActivityFragmentLoginBase implements View.OnClickListener{
    private Button mBtnComplement;
    private View mBtnNotOpen;
    private String mCome;
    private ImageView mImage;
    @Override
    protected boolean checkWrappingSliding() {
        return true;
    }

    /**
     * Unlike AutoUploadActivity.actionAutoBackup, this starts the screen itself; the NEW_TASK flag
     * lets a context that is not an Activity do so.
     */
    public static void actionAutoUploadSetting(Context context, String come) {
        Intent sIntent = new Intent(context, AutoUploadSetting.class);
        sIntent.putExtra("come", come);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sIntent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCome = getIntent().getStringExtra("come");
        if (mCome != null&&mCome.equalsIgnoreCase("login")) {
            // requestWindowFeature must come before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.kb_auto_upload_setting);
        } else {
            setContentView(R.layout.kb_auto_upload_setting);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mBtnComplement = (Button) UiUtilities.getView(this, R.id.btn_complement);
        mBtnNotOpen = UiUtilities.getView(this, R.id.btn_not_open);
        mBtnComplement.setOnClickListener(this);
        mBtnNotOpen.setOnClickListener(this);
        mImage = (ImageView) UiUtilities.getView(this, R.id.iv_autoupload_image);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        if (mCome != null && mCome.equalsIgnoreCase("login")) {
            // In the login form the height is width − 36 dp + 32 dp. At a density where 1 dp is 1
            // px and a width of 480, that gives 476 px, with 18 dp of padding on each side.
            mImage.setLayoutParams(new RelativeLayout.LayoutParams(width, width - Common.dip2px(this, 18) * 2
                    + Common.dip2px(this, 32)));
            mImage.setPadding(Common.dip2px(this, 18), 0, Common.dip2px(this, 18), 0);
            mBtnNotOpen.setVisibility(View.VISIBLE);
        } else {
            mImage.setLayoutParams(new RelativeLayout.LayoutParams(width, width - Common.dip2px(this, 23)));
            mBtnNotOpen.setVisibility(View.GONE);
        }
        
        // A failed decode is retried once after the cache is cleaned. The result is stored under
        // the same key again, even when it came from the cache.
        Bitmap sImg = LruBitmapCache.getInstance().get("autouploadsetting", 0, 0);
        if(sImg == null){
            sImg = Common.decodeResources(getResources(), R.drawable.kb_autoupload_setting_img, width/2);
            if (sImg == null) {
                LruBitmapCache.getInstance().clean();
                sImg = Common.decodeResources(getResources(), R.drawable.kb_autoupload_setting_img, width/2);
            }
        }
        if(sImg != null){
            LruBitmapCache.getInstance().put("autouploadsetting", sImg);
            mImage.setImageBitmap(sImg);
        }
    }

    /**
     * Decodes a raw resource as RGB_565 with purgeable, shareable input. The stream is closed
     * whether or not decoding succeeds, and close errors are ignored.
     */
    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_complement:
                AutoUploadUtil.openAutoBackup(false);
                // Only the login form goes on to MainActivity; otherwise finish returns to
                // whatever screen opened this one.
                if (mCome != null && mCome.equalsIgnoreCase("login")) {
                    MainActivity.actionMainActivity(this);
                }
                finish();
                break;
            case R.id.btn_not_open:
                MainActivity.actionMainActivity(this);
                finish();
                break;
        }
    }
    
    @Override
    public void onBackPressed() {
        if (mCome != null && mCome.equalsIgnoreCase("login")) {
            MainActivity.actionMainActivity(this);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
