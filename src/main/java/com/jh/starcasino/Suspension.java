package com.jh.starcasino;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Floating ball over a third-party game page, at the right edge; a tap opens the exit confirm view.
 * It sits in the window's decor view, since setContentView only replaces the content inside it.
 */
public class Suspension {

    private Activity mActivity;
    private ImageView mBall;
    private int mSize;
    private int mTop;

    /**
     * activity must be a WebViewActivity, since a tap calls it. The ball starts hidden until
     * show().
     */
    public Suspension(Context context, Activity activity) {
        mActivity = activity;
        // 48 dp in pixels, for example 144 at density 3.
        mSize = (int) (48 * context.getResources().getDisplayMetrics().density);
        // Starts a third of the way down the screen.
        mTop = context.getResources().getDisplayMetrics().heightPixels / 3;
        mBall = new ImageView(context);
        mBall.setImageResource(R.drawable.suspension);
        mBall.setVisibility(View.GONE);
        mBall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WebViewActivity) mActivity).OpenConfirmView();
            }
        });
        ((ViewGroup) activity.getWindow().getDecorView()).addView(mBall, layoutParams());
    }

    public void show() {
        mBall.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mBall.setVisibility(View.GONE);
    }

    // The screen size changed (rotation): keep the ball inside the new height.
    public void UpdateScreen() {
        mBall.setLayoutParams(layoutParams());
    }

    private FrameLayout.LayoutParams layoutParams() {
        int height = mActivity.getResources().getDisplayMetrics().heightPixels;
        // Keeps the whole ball on screen. A height of 1280 with size 144 allows a top of at most
        // 1136, and a screen shorter than the ball puts it at 0.
        mTop = Math.max(0, Math.min(mTop, height - mSize));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mSize, mSize, Gravity.TOP | Gravity.RIGHT);
        lp.topMargin = mTop;
        return lp;
    }
}
