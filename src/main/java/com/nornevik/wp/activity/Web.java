/*
 * A general in-app browser screen. The actionWeb overloads pack url, title and actionType extras,
 * which onCreate reads back. The title goes to the action bar when it is not empty. An actionType
 * above 0 shows a bottom button. The URL loads in a WebView with JavaScript on. The progress bar
 * follows the chrome client's progress and hides when a page finishes or fails. Back steps through
 * WebView history before closing, and SSL errors cancel the load.
 */
package com.nornevik.wp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.nornevik.lib.R;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.Common;

public class Web extends ActivityFragmentLoginBase implements View.OnClickListener {

    /**
     * 0 keeps the bottom button row hidden; 1 shows it with the light-medal text.
     */
    public static final int ACTIONTYPE_UNVISIBLE = 0;
    public static final int ACTIONTYPE_MEDAL_DETAIL = 1;

    protected ProgressBar mProgressBar;
    protected WebView mWebView;

    /**
     * The default title is the app name from the library's resources.
     */
    public static void actionWeb(Context ctx, String url) {
        actionWeb(ctx, url, ctx.getString(R.string.app_name));
    }

    public static void actionWeb(Context ctx, String url, String title) {
        // Defaults to the type that shows no bottom button.
        actionWeb(ctx, url, title, ACTIONTYPE_UNVISIBLE);
    }

    public static void actionWeb(Context ctx, String url, String title, int actionType) {
        Bundle extras = new Bundle();
        extras.putString("url", url);
        extras.putInt("actionType", actionType);
        extras.putString("title", title);
        Intent sIntent = new Intent(ctx, Web.class);
        sIntent.putExtras(extras);
        // NEW_TASK lets callers start this from a non-activity Context.
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(sIntent);
    }

    @Override
    protected boolean checkWrappingSliding() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.samsung.multidevicecloud.R.layout.kb_web);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        initTitle();
        // initView must run before loadUrl because it assigns mWebView.
        initView();

        String url = getIntent().getExtras().getString("url");
        mWebView.loadUrl(url);
    }

    private void initView() {
        mProgressBar = (ProgressBar) findViewById(com.samsung.multidevicecloud.R.id.web_process);
        // Reads only intent extras, so it does not depend on mWebView being set yet.
        initBottomButton();
        mWebView = (WebView)findViewById(com.samsung.multidevicecloud.R.id.web);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new EmbeddedWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setProgress(progress);
            }
        });
    }

    private void initTitle() {
        String title = getIntent().getExtras().getString("title");
        if (!Common.stringIsNull(title)) {
            getActionBar().setTitle(title);
        }
    }

    private void initBottomButton() {
        int btnType = getIntent().getExtras().getInt("actionType");
        // With 0 the row keeps its layout visibility. Any value above 0 shows it; 1 gets the
        // light-medal text and any other value, such as 2, gets OK.
        if (btnType > 0) {

            UiUtilities.setVisibilitySafe(this, com.samsung.multidevicecloud.R.id.ll_btn, View.VISIBLE);
            Button sButton = (Button)UiUtilities.getView(this, com.samsung.multidevicecloud.R.id.btn);

            sButton.setOnClickListener(this);
            switch (btnType) {
                case ACTIONTYPE_MEDAL_DETAIL:
                    sButton.setText(com.samsung.multidevicecloud.R.string.btn_light_medal);
                    break;
                case ACTIONTYPE_UNVISIBLE:
                default:
                    sButton.setText(com.samsung.multidevicecloud.R.string.btn_ok);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For example, after following two links, two back presses return through history and
            // a third finishes the screen.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.samsung.multidevicecloud.R.id.btn:
                finish(false);
                break;
        }
    }

    private class EmbeddedWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links load in this same WebView; returning true stops the system from handing them
            // to another app.
            view.loadUrl(url);
            return true;
        }

        private void onProgressFinished() {
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView wv, String url) {
            onProgressFinished();
        }

        @Override
        public void onPageStarted(WebView wv, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
            // Hides the bar on a failed load too, so it does not stay visible when onPageFinished
            // is not reached.
            onProgressFinished();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error stops that load; there is no path that proceeds past it.
            handler.cancel();
        }

    }
}
