// Stand-in for the SuperToasts library (com.github.johnpersano.supertoasts): the served release
// lacks the button listener setter the app calls. Only what the app calls.
package com.github.johnpersano.supertoasts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A card at the bottom of the activity's content with a text and, for {@link SuperToast.Type#BUTTON},
 * a button. It stays for its duration, then fades out; the button's listener decides what a press
 * does (the card is not dismissed by itself on a press).
 */
public class SuperCardToast {

    private static final int FADE_MS = 300;

    private final Activity mActivity;
    private final LinearLayout mView;
    private final TextView mTextView;
    private final Button mButton;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mDuration = 2000;

    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public SuperCardToast(Activity activity, SuperToast.Type type) {
        mActivity = activity;
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        mView = new LinearLayout(activity);
        mView.setOrientation(LinearLayout.HORIZONTAL);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setPadding(padding, padding / 2, padding / 2, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(0xee, 0x33, 0x33, 0x33));
        background.setCornerRadius(4 * density);
        mView.setBackgroundDrawable(background);
        // Touches on the card stay on it and do not reach the views below.
        mView.setClickable(true);

        mTextView = new TextView(activity);
        mTextView.setTextColor(Color.WHITE);
        mView.addView(mTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        mButton = new Button(activity);
        mButton.setText(android.R.string.ok);
        mButton.setVisibility(type == SuperToast.Type.BUTTON ? View.VISIBLE : View.GONE);
        mView.addView(mButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    /**
     * @param textSize in sp
     */
    public void setTextSize(int textSize) {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    public void setButtonText(CharSequence text) {
        mButton.setText(text);
    }

    /**
     * @param textSize in sp
     */
    public void setButtonTextSize(int textSize) {
        mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    public void setButtonOnClickListener(View.OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

    /**
     * @param duration how long the card stays, in milliseconds
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    public View getView() {
        return mView;
    }

    /**
     * True from {@link #show()} until the card is taken off the screen.
     */
    public boolean isShowing() {
        return mView.getParent() != null;
    }

    /**
     * Adds the card to the bottom of the activity's content and starts its duration.
     */
    public void show() {
        if (isShowing()) {
            return;
        }
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        int margin = (int) (8 * mActivity.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.setMargins(margin, margin, margin, margin);
        content.addView(mView, lp);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(FADE_MS);
        mView.startAnimation(fadeIn);
        mHandler.postDelayed(mDismissRunnable, mDuration);
    }

    /**
     * Fades the card out, then takes it off the screen.
     */
    public void dismiss() {
        mHandler.removeCallbacks(mDismissRunnable);
        if (!isShowing()) {
            return;
        }
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(FADE_MS);
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted, so the card is not removed while its parent is drawing.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissImmediately();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mView.startAnimation(fadeOut);
    }

    /**
     * Takes the card off the screen at once.
     */
    public void dismissImmediately() {
        mHandler.removeCallbacks(mDismissRunnable);
        mView.clearAnimation();
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
    }
}
