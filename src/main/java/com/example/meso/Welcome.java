/*
 * Splash screen that spins two images and sets the pop-up ad counter to 2. After a delay it opens
 * Nivelet_Activity with the saved level name, or "Fillestar" if none is saved, and closes itself.
 */
package com.example.meso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class Welcome extends Activity{

    private static int SPLASH_TIME_OUT = 3000;



    ImageView outer, inner;
    SharedPreferences.Editor editor;

    /**
     * Created with the activity on the main thread, so openMap runs on the main looper and can
     * start activities.
     */
    private final Handler handler = new Handler();
    private Runnable openMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        outer = findViewById(R.id.outterImg);
        inner = findViewById(R.id.innerImg);

        final SharedPreferences shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE);

        Animation rotate_outer = AnimationUtils.loadAnimation(this, R.anim.rotate_outter),
                rotate_inner = AnimationUtils.loadAnimation(this, R.anim.rotate_inner);

        outer.startAnimation(rotate_outer);
        inner.startAnimation(rotate_inner);


        // With "ads_int" at 2, the next PopUpCounter resets it to 0 and reports ready, so the
        // first pop-up after launch shows an ad.
        editor = getSharedPreferences("Adsatpopup", MODE_PRIVATE).edit();
        editor.putInt("ads_int", 2); // Storing int counter
        editor.apply(); // commit the changes

        // Navigates after SPLASH_TIME_OUT, 3000 ms, while the rotations play.
        // Leaving the splash screen stops the wait (onStop); coming back starts it again (onRestart).
        openMap = new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(Welcome.this,Nivelet_Activity.class);
                // The level is read when the timer fires, not when onCreate runs.
                String newNiv = shared_level.getString("Activity_string","Fillestar");
                intent.putExtra("Activity_string", newNiv);
                startActivity(intent);
                // finish takes the splash screen off the back stack, so pressing back from the
                // level screen does not return here.
                finish();
            }
        };
        handler.postDelayed(openMap, SPLASH_TIME_OUT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Without this, the runnable could fire and start the next activity while the splash
        // screen is in the background.
        handler.removeCallbacks(openMap);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The full 3000 ms wait starts over; the time already spent before leaving is not counted.
        handler.postDelayed(openMap, SPLASH_TIME_OUT);
    }

}
