/*
 * A Runnable that, when run, loads the right-to-left slide animation and attaches it to a
 * horizontal scroll view.
 */
package com.example.meso;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;

public class PlayAnimationThread implements Runnable{

    private Context context;
    private HorizontalScrollView scroll;

    public PlayAnimationThread(Context context, HorizontalScrollView scroll) {
        this.context = context;
        this.scroll = scroll;

    }

    @Override
    public void run() {

        Animation slide = AnimationUtils.loadAnimation(context, R.anim.slide_right_to_left);
        // setAnimation attaches the animation rather than starting it at once, so it plays when
        // the view is next drawn.
        scroll.setAnimation(slide);

    }
}
