/*
 * Draws a white card with a picture scaled into it, the whole card turned by a chosen angle. The
 * constructor decodes a raw image resource and precomputes two frame-and-picture rectangle pairs
 * in pixels. onDraw rotates the canvas, then paints the frame and the picture from the pair that
 * setIndex selects. setValue, setIndex and setBitmap only store state and do not invalidate, so
 * the caller has to request a redraw for a change to show.
 */
package com.nornevik.wp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.nornevik.lib.util.Common;
import com.samsung.multidevicecloud.R;

import java.io.IOException;
import java.io.InputStream;

public class PicImageView extends View {

    /**
     * Rotation in degrees, applied about the canvas origin, which is the view's top-left corner.
     */
    private int mAngleValue = 0;
    private Bitmap mBmp;
    private Paint mBgP;

    private Rect mRect1, mPicRect1;
    private Rect mRect0, mPicRect0;

    private Paint mContentP;
    private Context mContext;

    private int mIndex = 0;
    
    public PicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        
        mBgP = new Paint();
        mBgP.setAntiAlias(true);
        mBgP.setColor(Color.WHITE);
        
        mContentP = new Paint();
        mContentP.setAntiAlias(true);
        
        InputStream is = context.getResources().openRawResource(R.raw.album_image);
        // If decoding throws, for example by running out of memory, mBmp stays null and onDraw
        // paints only the white frame; the stream is closed in the finally block either way.
        try {
            mBmp = BitmapFactory.decodeStream(is);
            
        } catch (Throwable e) {
            System.gc();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
        // Each picture rectangle sits 5dp inside its frame on every side, which leaves a white
        // border. Both frames are 160 by 100 dp, and the index-0 pair is 5dp further right and
        // 10dp higher than the index-1 pair: frame 0 spans 20 to 180 dp across and 0 to 100 dp
        // down.
        mRect1 = new Rect(
                Common.dip2px(mContext, 15),
                Common.dip2px(mContext, 10),
                Common.dip2px(mContext, 175),
                Common.dip2px(mContext, 110));
        mPicRect1 = new Rect(
                Common.dip2px(mContext, 20),
                Common.dip2px(mContext, 15),
                Common.dip2px(mContext, 170),
                Common.dip2px(mContext, 105));
        mRect0 = new Rect(
                Common.dip2px(mContext, 20),
                0,
                Common.dip2px(mContext,180),
                Common.dip2px(mContext,100));
        mPicRect0 = new Rect(
                Common.dip2px(mContext, 25),
                Common.dip2px(mContext, 5),
                Common.dip2px(mContext, 175),
                Common.dip2px(mContext, 95));
    }
    
    public void setIndex(int index){
        mIndex = index;
    }

    public void setValue(int angleValue) {
        mAngleValue = angleValue;
    }

    public void setBitmap(Bitmap bmp) {
        mBmp = bmp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The canvas is rotated before any drawing, so the frame and the picture turn together
        // around the top-left corner.
        canvas.rotate(mAngleValue);

        // Index 0 picks the 0 pair of rectangles; any other value picks the 1 pair.
        if (mIndex == 0) {
            canvas.drawRect(mRect0, mBgP);
            if (mBmp != null) {
                // A null source rectangle scales the whole bitmap into the picture rectangle,
                // stretching it if the aspect ratios differ.
                canvas.drawBitmap(mBmp, null, mPicRect0, mContentP);
            }
        } else {
            canvas.drawRect(mRect1, mBgP);
            if (mBmp != null) {
                canvas.drawBitmap(mBmp, null, mPicRect1, mContentP);
            }
        }
    }

}
