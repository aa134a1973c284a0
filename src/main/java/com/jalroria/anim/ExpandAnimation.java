/*
 * Slides a LinearLayout inside a FrameLayout with a 300 ms translate animation that starts in the
 * constructor. onAnimationEnd then makes the move permanent by writing the margin and gravity into
 * its layout params, which CloseAnimation zeroes again.
 */
package com.jalroria.anim;

import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ExpandAnimation extends TranslateAnimation implements Animation.AnimationListener {
    private LinearLayout view;
    int margin;
    String direction;

    public ExpandAnimation(LinearLayout vw, int margin, String direction, int fromXType, float fromXValue,
                           int toXType, float toXValue, int fromYType, float fromYValue, int toYType, float toYValue) {
        super(fromXType, fromXValue, toXType, toXValue, fromYType,
                fromYValue, toYType, toYValue);
        this.direction = direction;
        this.view = vw;
        this.margin = margin;

        setDuration(300); // duration in ms
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
        setAnimationListener(this);
        view.startAnimation(this);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Because fillAfter is off, the translation is dropped when the animation ends, so these
        // params are what keep the view at its new place.
        FrameLayout.LayoutParams params =(FrameLayout.LayoutParams) this.view.getLayoutParams();
        // Only the exact string "left" pins the view to the left edge with a left margin; any
        // other value pins it right, and a null direction throws here.
        if(this.direction.equals("left")) {
            params.leftMargin = margin;
            params.gravity = Gravity.LEFT;
        }else{
            params.rightMargin = margin;
            params.gravity = Gravity.RIGHT;
        }
        view.clearAnimation();
        view.setLayoutParams(params);
        view.requestLayout();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
