package com.example.meso.Nivelet;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.meso.AppRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Ways into the exercises that build words and sentences, and what a user sees of them. */
public final class TileRun {

    private TileRun() {
    }

    /** The test object of this klasa whose pergjigjja_e_sakte is the given text. */
    public static JSONObject test(String klasa, String answer) throws Exception {
        JSONArray tests = AppRun.testsOf(klasa);
        for (int i = 0; i < tests.length(); i++) {
            if (tests.getJSONObject(i).getJSONArray("pergjigjja_e_sakte").getString(0).equals(answer)) {
                return tests.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + klasa + " test for " + answer);
    }

    /** Stores the lives, then starts the first of the tests as Nivelet.startTest does. */
    public static <T extends Activity> T start(Class<T> type, int lives, JSONObject... tests) {
        AppRun.context().getSharedPreferences("diamonds_shared", Context.MODE_PRIVATE).edit()
                .putInt("diamonds", lives).commit();
        JSONArray list = new JSONArray();
        for (JSONObject test : tests) {
            list.put(test);
        }
        T activity = Robolectric.buildActivity(type, AppRun.exercise(type, list, 0)).setup().get();
        AppRun.idle(300);
        return activity;
    }

    /** Taps the shown tile with this text, as a user can (it must be enabled), and waits 600 ms. */
    public static void tap(Activity activity, int container, String text) {
        ViewGroup tiles = activity.findViewById(container);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView tile = (TextView) tiles.getChildAt(i);
            if (tile.getVisibility() == View.VISIBLE && tile.getText().toString().equals(text)) {
                assertTrue(tile.isEnabled());
                tile.performClick();
                AppRun.idle(600);
                return;
            }
        }
        fail("no tile " + text);
    }

    /** The content of the popup showing now, or null. */
    public static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup.getContentView() : null;
    }

    /** The text of the result popup showing now, or null. */
    public static String result() {
        View popup = popup();
        TextView text = popup == null ? null : popup.findViewById(com.example.meso.R.id.saktPaSakte);
        return text == null ? null : text.getText().toString();
    }

    /** Lets the result popup run its course (the next step comes 3 s after it) and returns the
     *  Intent the exercise then started, if any. */
    public static Intent next(Activity activity) {
        AppRun.idle(4000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The count the flower icon shows, read from the aaa_flower_N drawable it was given. */
    public static int flowers(Activity activity) {
        ImageView icon = activity.findViewById(com.example.meso.R.id.flower_icon);
        String name = activity.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
        return Integer.parseInt(name.substring("aaa_flower_".length()));
    }

    /** The exercise's player of the test's own sound (sound_sakt). */
    public static MediaPlayer sound(Activity activity) throws Exception {
        java.lang.reflect.Field field = activity.getClass().getDeclaredField("sound");
        field.setAccessible(true);
        return (MediaPlayer) field.get(activity);
    }

    public static int length(Intent intent, String extra) throws Exception {
        return new JSONArray(intent.getStringExtra(extra)).length();
    }
}
