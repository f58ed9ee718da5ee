package com.example.meso;

import android.content.Context;
import android.content.SharedPreferences;

public class PopUpCounter {

    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    private boolean isReady;


    /**
     * The stored counter cycles 0, 1, 2, 0, so every third construction is ready. The stored value
     * is updated on every construction.
     */
    public PopUpCounter(Context context) {
        editor = context.getSharedPreferences("Adsatpopup", Context.MODE_PRIVATE).edit();

        prefs = context.getSharedPreferences("Adsatpopup", Context.MODE_PRIVATE);
        int counter = prefs.getInt("ads_int", 0);
        // Every third call the counter is reset and the pop-up is ready to show
        if (counter == 2 ) {
            try {
                editor.putInt("ads_int", 0); // Storing int counter
                editor.apply(); // commit the changes
            }catch (NullPointerException e) {
                e.printStackTrace();
            }

            isReady = true;
        }else {
            try {
                editor.putInt("ads_int", ++counter); // Storing int counter
                editor.apply(); // commit the changes
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            isReady = false;
        }

    }

    /**
     * Storing 2 makes the next constructed counter ready; isReady of this instance is unchanged.
     */
    public void resetCounter() {
        editor.putInt("ads_int", 2);
        editor.apply();
    }


    /**
     * Fixed at construction time.
     */
    public boolean isReadyToShow() {
        return isReady;
    }
}
