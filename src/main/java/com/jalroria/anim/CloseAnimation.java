/*
 * Slides a LinearLayout inside a FrameLayout back with a translate animation that starts as soon
 * as the object is constructed. Its left and right margins are zeroed before the slide starts,
 * undoing the margin ExpandAnimation applies at its end; the listener callbacks do nothing.
 */
package com.jalroria.anim;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class CloseAnimation extends TranslateAnimation implements Animation.AnimationListener {
    private LinearLayout view;
    int margin;

    public CloseAnimation(LinearLayout vw, int margin, int fromXType, float fromXValue,
                          int toXType, float toXValue, int fromYType, float fromYValue, int toYType, float toYValue) {
        super(fromXType, fromXValue, toXType, toXValue, fromYType,
                fromYValue, toYType, toYValue);
        this.view = vw;
        this.margin = margin;

        setDuration(400); // duration in ms
        // With fillAfter off, the view is drawn at its laid-out position again once the 400 ms
        // slide ends.
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
        setAnimationListener(this);

        // The cast requires the view's parent to be a FrameLayout; otherwise construction throws
        // ClassCastException.
        FrameLayout.LayoutParams params =(FrameLayout.LayoutParams) this.view.getLayoutParams();
        params.rightMargin = 0;
        params.leftMargin = 0;
        view.setLayoutParams(params);
        view.requestLayout();
        view.startAnimation(this);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
