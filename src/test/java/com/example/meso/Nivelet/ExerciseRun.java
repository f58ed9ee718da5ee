package com.example.meso.Nivelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.meso.AppRun;
import com.example.meso.Nivelet_Activity;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

/** What the exercise tests share: the state a level is played in, the exercise started, what it shows. */
public final class ExerciseRun {

    private ExerciseRun() {
    }

    public static SharedPreferences prefs(String name) {
        return AppRun.context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Lives left, the level file being played ("null" for the first or a finished one) and its difficulty. */
    public static void state(int lives, String niveliId, String difficulty) {
        prefs("diamonds_shared").edit().putInt("diamonds", lives).commit();
        prefs("shared_level").edit().putString("niveli_id", niveliId).putString("Activity_string", difficulty).commit();
    }

    public static int lives() {
        return prefs("diamonds_shared").getInt("diamonds", -1);
    }

    /** Starts the exercise with the Intent Nivelet.startTest sends. */
    public static <T extends Activity> T start(Class<T> type, JSONArray tests, int index) {
        return Robolectric.buildActivity(type, AppRun.exercise(type, tests, index)).setup().get();
    }

    /** Leaves by Back and yes while the answer's steps still wait, lets them pass; only the map may open. */
    public static void leaveBeforeTheNextStep(Activity exercise, long stepsLeft) {
        exercise.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        AppRun.idle(stepsLeft);
        assertEquals(Nivelet_Activity.class.getName(), shadowOf(exercise).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(exercise).getNextStartedActivity());
    }

    /** The content of the popup window shown last, which must still be showing. */
    public static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    /** Whether the result popup shown last tells a right answer rather than a wrong one. */
    public static boolean saidRight() {
        String said = shown(popup(), R.id.saktPaSakte);
        assertTrue(said.equals(AppRun.context().getString(R.string.fjala_sakte)) || said.equals(AppRun.context().getString(R.string.fjala_gabim)));
        return said.equals(AppRun.context().getString(R.string.fjala_sakte));
    }

    public static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    public static String first(JSONObject test, String key) throws Exception {
        return test.getJSONArray(key).getString(0);
    }

    public static Set<String> words(JSONObject test, String... keys) throws Exception {
        Set<String> words = new HashSet<>();
        for (String key : keys) {
            for (int i = 0; i < test.getJSONArray(key).length(); i++) {
                words.add(test.getJSONArray(key).getString(i));
            }
        }
        return words;
    }

    /** Checks that the choices show the test's right and wrong words; returns one that is (or is not) the right one. */
    public static View choice(Activity activity, int[] ids, JSONObject test, boolean right) throws Exception {
        Set<String> texts = new HashSet<>();
        View pick = null;
        for (int id : ids) {
            texts.add(shown(activity, id));
            if (shown(activity, id).equals(first(test, "pergjigjja_e_sakte")) == right) {
                pick = activity.findViewById(id);
            }
        }
        assertEquals(words(test, "pergjigjja_e_sakte", "pergjigjja_e_pasakt"), texts);
        return pick;
    }

    public static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    public static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
