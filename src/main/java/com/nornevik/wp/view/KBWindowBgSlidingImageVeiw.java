/*
 * Pans a scaled image sideways inside its own ImageView, one pixel every 30 ms, and then removes
 * the view from its parent. A start method takes the screen size, parent and callback and posts
 * the first handler message. Each tick recomputes how far the image may slide, scrolls, and posts
 * the next tick. Near the end of the slide the callback fires once; past the end, delete() stops
 * the loop. The scaled image size and the measure specs are static, so every instance reads and
 * overwrites the same values.
 */
package com.nornevik.wp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nornevik.lib.log.Log;

public class KBWindowBgSlidingImageVeiw extends ImageView {

	private static final String TAG = KBWindowBgSlidingImageVeiw.class.getSimpleName();
	
	private int mAllowSlidingWidth;
	
	/**
	 * Static, so whichever instance measured last sets the size that every instance slides by.
	 */
	private static int mImageScaledWidth;
	private static int mImageScaledHeight;

	private static final int mIntervalSlidingTime = 30;
	private static final int mIntervalSlidingDistance = 1;
	
	private int mScreenWidth;
	private int mScreenHeight;
	
	private ViewGroup mParentView;
	private Handler objHandler;
	private KBWindowBgSlidingImageVeiwCallBack mCallBack;
	
	private int count = 0;
	private boolean mIsSliding = false;
	private boolean mCancel = false;
	private boolean isChangeSlidingWidth = false;
	
	/**
	 * Static: once any instance has been laid out, every instance stops using fresh specs in
	 * onMeasure.
	 */
	private static boolean mIsUseSystemMeasure = true;
	private static int mWidthMeasureSpec;
	private static int mHeightMeasureSpec;
	
	public KBWindowBgSlidingImageVeiw(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public KBWindowBgSlidingImageVeiw(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public KBWindowBgSlidingImageVeiw(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	
	
	public void setCallBack(KBWindowBgSlidingImageVeiwCallBack callBack) {
		this.mCallBack = callBack;
	}

	public void setScreenMeasure(int width, int height) {
		this.mScreenWidth = width;
		this.mScreenHeight = height;
	}
	
	public void setParentView(ViewGroup parentView) {
		this.mParentView = parentView;
	}
	
	public void obtainPicMeasure() {
		float[] values = new float[9];
		getImageMatrix().getValues(values);
		if (getDrawable() == null) {
			return;
		}
		mImageScaledWidth = Math.round(getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X]);
		mImageScaledHeight = Math.round(getDrawable().getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
	}
	
	
	public void startSliding(int width, int height, ViewGroup parent, KBWindowBgSlidingImageVeiwCallBack callBack) {
		
		if (mIsSliding) {
			return;
		}
		
		mIsSliding = true;
		
		obtainPicMeasure();
		
		setScreenMeasure(width, height);
		setParentView(parent);
		setCallBack(callBack);
		
		
		// Half of the image's overflow past the screen, e.g. scaled width 1600 and screen 1080
		// give (1600 - 1080) / 2 = 260.
		mAllowSlidingWidth = (mImageScaledWidth - mScreenWidth) / 2;
		
		// mIsSliding is already true here, so an early return leaves the view unable to start
		// again, and no handler is posted.
		if (mImageScaledWidth <= 0 || mScreenWidth <= 0 || mAllowSlidingWidth <= 0) {
			return;
		}
		
		objHandler = new MyHandler();
		objHandler.sendEmptyMessageDelayed(10011, mIntervalSlidingTime);
		
		
	}
	
	/**
	 * Skips obtainPicMeasure and relies on the static scaled size left by an earlier measurement,
	 * possibly from another instance.
	 */
	public void startSlidingParentRight(int width, int height, ViewGroup parent, KBWindowBgSlidingImageVeiwCallBack callBack) {
		
		if (mIsSliding) {
			return;
		}
		
		mIsSliding = true;
		
		setScreenMeasure(width, height);
		setParentView(parent);
		setCallBack(callBack);
		
		
		mAllowSlidingWidth = (mImageScaledWidth - mScreenWidth) / 2;
		
		if (mImageScaledWidth <= 0 || mScreenWidth <= 0 || mAllowSlidingWidth <= 0) {
			return;
		}
		// Starts far to the right of the image: with screen 1080 and allowed 260, scrollX becomes
		// -1340, and the ticks then move it right by 1 each time.
		scrollBy(-(mScreenWidth + mAllowSlidingWidth), 0);
		objHandler = new MyHandler();
		objHandler.sendEmptyMessageDelayed(10011, mIntervalSlidingTime);
		
		
	}
	
	/**
	 * Only clears the flag and handler reference; a tick already queued still runs but cannot post
	 * another, because the tick checks objHandler first.
	 */
	public void stopSliding() {
		if (mIsSliding) {
			mIsSliding = false;
			objHandler = null;
		}
		
	}

	
	/**
	 * mCancel is set before the queued ticks are removed, so a tick that is already running
	 * neither fires the callback nor posts again.
	 */
	public void delete() {
		
		if (objHandler != null) {
			mCancel = true;
			objHandler.removeMessages(10011);
		}
		
		if (mParentView != null) {
			stopSliding();
			mParentView.removeView(this);
		}
		
	}
	
	
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			// Re-read every tick, because the image matrix can change after the view is laid out.
			float[] values = new float[9];
			getImageMatrix().getValues(values);
			if (getDrawable() != null) {
				mImageScaledWidth = Math.round(getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X]);
				mImageScaledHeight = Math.round(getDrawable().getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
			}
			mAllowSlidingWidth = (mImageScaledWidth - mScreenWidth) / 2;
			
			isChangeSlidingWidth = true;
			
			// Returning here posts nothing further, which ends the slide.
			if (mAllowSlidingWidth <= 0) {
				return;
			}
			
			scrollBy(mIntervalSlidingDistance, 0);

			
			// With a step of 1 this fires once scrollX reaches the allowed width, e.g. 260.
			// Clearing the callback keeps it to a single call.
			if (getScrollX() > mAllowSlidingWidth - mIntervalSlidingDistance) {
				if (mCallBack != null && !mCancel) {
					mCallBack.generateSlidingImageView();
					mCallBack = null;
				}
			}
			
			// Past 260 + 1080 = 1340 the image has slid fully through the screen, so the view
			// removes itself and the loop ends.
			if (getScrollX() > mAllowSlidingWidth + mScreenWidth) {
				delete();
			}

			
			// Reads the outer field rather than this handler, so clearing it in stopSliding or on
			// detach stops the loop.
			if (KBWindowBgSlidingImageVeiw.this.objHandler != null && !mCancel) {

				KBWindowBgSlidingImageVeiw.this.objHandler.sendEmptyMessageDelayed(10011, mIntervalSlidingTime);

			}
		}

	}
	
	public interface KBWindowBgSlidingImageVeiwCallBack {
		public void generateSlidingImageView();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		
		// Clearing the reference makes the next tick skip rescheduling.
		objHandler = null;
		
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.debug(TAG, "onSizeChanged " + count + "=>onResize called! w=" + w + ",h=" + h + ",oldw=" + oldw + ",oldh=" + oldh);
	}
	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.debug(TAG, "onLayout changeed=" + String.valueOf(changed) + count + "=>OnLayout called! l=" + left + ", t=" + top + ",r=" + right + ",b=" + bottom);
		// From the first layout of any instance on, onMeasure replays the stored specs.
		mIsUseSystemMeasure = false;
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		if (mIsUseSystemMeasure) {
			// Records the specs from this pass so that later measures, in any instance, can reuse
			// them.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			mWidthMeasureSpec = widthMeasureSpec;
			mHeightMeasureSpec = heightMeasureSpec;
		}
		else {
			// reuse the specs recorded before the first layout
			super.onMeasure(mWidthMeasureSpec, mHeightMeasureSpec);
		}
		
		Log.debug(TAG, "onMeasure " + count + "=>onMeasure called! widthMeasureSpec=" + widthMeasureSpec + ", heightMeasureSpec=" + heightMeasureSpec);
	}
}
