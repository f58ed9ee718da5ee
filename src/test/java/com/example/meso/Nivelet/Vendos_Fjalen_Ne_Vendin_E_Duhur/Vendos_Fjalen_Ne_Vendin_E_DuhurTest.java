/*
 * Checks the fill-the-gap exercise, where word chips are dragged by finger into a gap in a
 * sentence. It starts with 3 lives and all of the exercise's tests. The flower icon counts the
 * tries left, from 3 down to 0, and is read from the drawable it was given. A wrong chip in the
 * gap, or any chip dropped away from it, costs a flower. Losing the last flower shows wrong and
 * costs one life. The right word in the gap is marked right and moves on with one test fewer. The
 * exit button asks before going back to the map.
 */
package com.example.meso.Nivelet.Vendos_Fjalen_Ne_Vendin_E_Duhur;

import static com.example.meso.Nivelet.ExerciseRun.lives;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.meso.Nivelet.ExerciseRun;
import com.example.meso.AppRun;
import com.example.meso.Nivelet_Activity;
import com.example.meso.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Vendos_Fjalen_Ne_Vendin_E_DuhurTest {

    private JSONArray tests;
    /**
     * The first test's right answer: the word the sentence's gap lacks.
     */
    private String missing;
    private Vendos_Fjalen_Ne_Vendin_E_Duhur activity;

    @Before
    public void start() throws Exception {
        AppRun.hostMedia();
        ExerciseRun.prefs("diamonds_shared").edit().putInt("diamonds", 3).commit();
        tests = AppRun.testsOf("Vendos_Fjalen_Ne_Vendin_E_Duhur");
        missing = tests.getJSONObject(0).getJSONArray("pergjigjja_e_sakte").getString(0);
        activity = ExerciseRun.start(Vendos_Fjalen_Ne_Vendin_E_Duhur.class, tests, 0);
        AppRun.idle(100);
    }

    /** The pool chip with this word (the board is rebuilt after every drop). */
    private View chip(boolean right) {
        // Chips are looked up afresh on each call because the board is rebuilt after every drop; a
        // held reference would be stale.
        ViewGroup board = activity.findViewById(R.id.mainRelative);
        for (int i = 0; i < board.getChildCount(); i++) {
            View chip = board.getChildAt(i);
            if (chip instanceof TextView && ((TextView) chip).getText().toString().equals(missing) == right) {
                return chip;
            }
        }
        throw new AssertionError("no such chip");
    }

    private TextView gap() throws Exception {
        // The gap's index is the position of the missing word in pyetja, split on single spaces
        // and compared ignoring case. For "The cat drinks milk" with "drinks" missing, this gives
        // child 2. If the word is absent, the loop runs past the array's end.
        String[] words = tests.getJSONObject(0).getJSONArray("pyetja").getString(0).split(" ");
        int at = 0;
        while (!words[at].equalsIgnoreCase(missing)) {
            at++;
        }
        return (TextView) ((ViewGroup) activity.findViewById(R.id.fjaliaQeDoTeKrijohet)).getChildAt(at);
    }

    /** Drags the chip with the finger so that its centre comes to rest at (x, y) of the window, and lets go. */
    private void drag(View chip, float x, float y) {
        int[] from = new int[2];
        chip.getLocationInWindow(from);
        // Touch coordinates here are relative to the chip, so dx and dy are the moves that bring
        // its centre to (x, y). dy also adds 50 dp, which is 100 px at density 2.
        float dx = x - from[0] - chip.getWidth() / 2f;
        float dy = y - from[1] - chip.getHeight() / 2f + 50 * activity.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        // DOWN at the chip's origin, then MOVE and UP at (dx, dy). The 50 ms pause lets the move
        // be handled before release, and 600 ms after release lets the result show.
        chip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        chip.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, dx, dy, 0));
        AppRun.idle(50);
        chip.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, dx, dy, 0));
        AppRun.idle(600);
    }

    private void dragIntoTheGap(View chip) throws Exception {
        int[] at = new int[2];
        gap().getLocationInWindow(at);
        // +10 on each axis puts the target just inside the gap's top-left corner.
        drag(chip, at[0] + 10, at[1] + 10);
    }

    private int flower() {
        return shadowOf(((ImageView) activity.findViewById(R.id.flower_icon)).getDrawable()).getCreatedFromResId();
    }

    private String answer() {
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return ((TextView) popup.findViewById(R.id.saktPaSakte)).getText().toString();
    }

    @Test
    public void wrongDropsCostFlowersAndTheMissingWordInTheGapIsRight() throws Exception {
        assertEquals(tests.getJSONObject(0).getString("perkthimi"),
                ((TextView) activity.findViewById(R.id.perkthimi_textview)).getText().toString());
        // Flowers start at 3.
        assertEquals(R.drawable.aaa_flower_3, flower());
        dragIntoTheGap(chip(false));
        // A wrong chip in the gap takes one flower.
        assertEquals(R.drawable.aaa_flower_2, flower());
        // Dropping even the right chip at (0, 0), away from the gap, takes another flower.
        drag(chip(true), 0, 0);
        assertEquals(R.drawable.aaa_flower_1, flower());

        dragIntoTheGap(chip(true));
        // The filled gap shows the word followed by a space.
        assertEquals(missing + " ", gap().getText().toString());
        assertEquals(R.drawable.aaa_pergjigja_e_sakte, shadowOf(gap().getBackground()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.fjala_sakte), answer());
        AppRun.idle(3000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Answering the first test correctly passes on all the remaining tests, one fewer than
        // before.
        assertEquals(tests.length() - 1, new JSONArray(next.getStringExtra("Testet")).length());
    }

    @Test
    public void theLastFlowerGoneIsWrongAndCostsOneLifeOnly() throws Exception {
        // Three wrong drops take the flowers from 3 to 0.
        for (int i = 0; i < 3; i++) {
            dragIntoTheGap(chip(false));
        }
        // The icon reaches flower 0 and the result popup reads wrong.
        assertEquals(R.drawable.aaa_flower_0, flower());
        assertEquals(activity.getString(R.string.fjala_gabim), answer());
        assertEquals(2, lives());
        // 2300 ms after the last flower, a further wrong drop must leave the lives at 2.
        AppRun.idle(2300);
        dragIntoTheGap(chip(false));
        assertEquals(2, lives());
    }

    @Test
    public void theExitButtonAsksAndLeavesForTheMap() {
        activity.findViewById(R.id.dil).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Nivelet_Activity.class.getName(), map.getComponent().getClassName());
    }
}
