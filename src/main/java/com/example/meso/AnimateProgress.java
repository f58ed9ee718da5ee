/*
 * Grows or shrinks a FrameLayout like a progress bar by animating its width from one pixel value
 * to another over 500 ms.
 */
package com.example.meso;

import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AnimateProgress {

    private FrameLayout progresBar;

    public AnimateProgress(FrameLayout progresBar) {
        this.progresBar = progresBar;
    }

    public void setProgres(int startValue,int endValue)
    {
        ValueAnimator value = ValueAnimator.ofInt(startValue,endValue);
        value.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = progresBar.getLayoutParams();
                // The value is a width in pixels, so the start and end arguments must be pixel
                // widths, not percentages.
                layoutParams.width = val;
                // Passing the params back through setLayoutParams makes the frame lay out again;
                // changing the width field alone would not redraw it.
                progresBar.setLayoutParams(layoutParams);
            }
        });
        value.setDuration(500);
        value.start();
    }
}
