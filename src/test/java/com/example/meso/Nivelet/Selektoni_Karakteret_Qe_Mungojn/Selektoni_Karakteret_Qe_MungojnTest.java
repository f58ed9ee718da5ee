/*
 * Robolectric tests drive the Selektoni_Karakteret_Qe_Mungojn screen. It shows the word of
 * "pyetja" in fjala_amtare and one cell per letter of the answer; empty cells are the gaps to fill
 * from a row of letter buttons. A letter outside the word, or the letter of a later gap tapped
 * before the first, costs a flower. Filling the gaps in order rebuilds the word and passes to the
 * next entry's activity. Three wrong letters fail the test and restart it; leaving through the
 * exit dialog opens the map and stores the lives left.
 */
package com.example.meso.Nivelet.Selektoni_Karakteret_Qe_Mungojn;

import static com.example.meso.Nivelet.ExerciseRun.image;
import static com.example.meso.Nivelet.ExerciseRun.lives;
import static com.example.meso.Nivelet.ExerciseRun.prefs;
import static com.example.meso.Nivelet.ExerciseRun.saidRight;
import static com.example.meso.Nivelet.ExerciseRun.start;
import static com.example.meso.Nivelet.ExerciseRun.state;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.meso.AppRun;
import com.example.meso.Nivelet.Selektoni_foton_e_duhur.Selektoni_foton_e_duhur;
import com.example.meso.Nivelet_Activity;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Selektoni_Karakteret_Qe_MungojnTest {

    private JSONObject test;

    @Before
    public void host() throws Exception {
        AppRun.hostMedia();
        state(3, "null", "Fillestar");
        test = AppRun.testsOf("Selektoni_Karakteret_Qe_Mungojn").getJSONObject(0);
    }

    /**
     * Every child of the group must be a TextView, or the cast throws a ClassCastException.
     */
    private static List<TextView> children(Selektoni_Karakteret_Qe_Mungojn screen, int id) {
        List<TextView> found = new ArrayList<>();
        ViewGroup group = screen.findViewById(id);
        for (int i = 0; i < group.getChildCount(); i++) {
            found.add((TextView) group.getChildAt(i));
        }
        return found;
    }

    private static int flower(Selektoni_Karakteret_Qe_Mungojn screen) {
        return image((ImageView) screen.findViewById(R.id.flower_icon));
    }

    /** Taps a shown letter button with this letter (any case), then lets the 500 ms lock pass. */
    private static void tap(Selektoni_Karakteret_Qe_Mungojn screen, char letter) {
        for (TextView b : children(screen, R.id.hapsira_karakterece_shtypur)) {
            // Buttons that are not VISIBLE are skipped; "" + letter makes a one-letter String, and
            // equalsIgnoreCase lets 'a' find a button showing "A".
            if (b.getVisibility() == View.VISIBLE && b.getText().toString().equalsIgnoreCase("" + letter)) {
                b.performClick();
                AppRun.idle(500);
                return;
            }
        }
        // Fails with the letter named when no visible button shows it.
        throw new AssertionError("no button " + letter);
    }

    @Test
    public void theMissingLettersFilledInOrderPassAndWrongOnesCostFlowers() throws Exception {
        JSONArray tests = new JSONArray().put(test).put(AppRun.testsOf("Selektoni_foton_e_duhur").get(0));
        Selektoni_Karakteret_Qe_Mungojn screen = start(Selektoni_Karakteret_Qe_Mungojn.class, tests, 0);
        String word = test.getJSONArray("pergjigjja_e_sakte").getString(0);
        assertEquals(test.getJSONArray("pyetja").getString(0), ((TextView) screen.findViewById(R.id.fjala_amtare)).getText());
        List<TextView> cells = children(screen, R.id.hapsira_karaktereve_duke_dalur);
        // One cell per letter: a five-letter word must give five cells.
        assertEquals(word.length(), cells.size());
        List<Character> gaps = new ArrayList<>();
        for (int i = 0; i < word.length(); i++) {
            // Empty cells are the gaps; for a word "abcd" with the second and fourth cells empty,
            // gaps becomes [b, d].
            if (cells.get(i).getText().length() == 0) {
                gaps.add(word.charAt(i));
            }
        }
        // At least two gaps are needed, so that a later gap exists for the out-of-order tap.
        assertTrue(gaps.size() >= 2);
        assertEquals(R.drawable.aaa_flower_3, flower(screen));

        // A letter not in the word, and the letter of a later gap before the first, cost a flower each.
        tap(screen, test.getJSONArray("pergjigjja_e_pasakt").getString(0).charAt(0));
        assertEquals(R.drawable.aaa_flower_2, flower(screen));
        for (char later : gaps) {
            // Compared in lower case so that a later gap with the same letter as the first is
            // skipped, since that tap would be accepted as the first gap.
            if (Character.toLowerCase(later) != Character.toLowerCase(gaps.get(0))) {
                tap(screen, later);
                break;
            }
        }
        // Two mistakes leave flower_1; if no later gap had a different letter, no tap was made and
        // this check fails at flower_2.
        assertEquals(R.drawable.aaa_flower_1, flower(screen));
        // Gaps are tapped in word order, each accepted one filling the next empty cell.
        for (char letter : gaps) {
            tap(screen, letter);
        }
        StringBuilder filled = new StringBuilder();
        for (TextView cell : cells) {
            filled.append(cell.getText());
        }
        // The filled cells must spell the answer exactly, case included.
        assertEquals(word, filled.toString());
        AppRun.idle(100);
        assertTrue(saidRight());
        AppRun.idle(3000);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Selektoni_foton_e_duhur.class.getName(), next.getComponent().getClassName());
        assertEquals(1, new JSONArray(next.getStringExtra("Testet")).length());
        assertEquals(3, lives());
    }

    @Test
    public void outOfFlowersTheTestFailsComesAgainAndTheExitLeadsToTheMap() throws Exception {
        // "Avancuar" is given here so that it can be checked again in the map intent's extra.
        state(3, "null", "Avancuar");
        JSONArray tests = new JSONArray().put(test);
        Selektoni_Karakteret_Qe_Mungojn screen = start(Selektoni_Karakteret_Qe_Mungojn.class, tests, 0);
        // The same wrong letter is tapped three times, which takes the icon from flower_3 to
        // flower_0.
        for (int i = 0; i < 3; i++) {
            tap(screen, test.getJSONArray("pergjigjja_e_pasakt").getString(0).charAt(0));
        }
        assertEquals(R.drawable.aaa_flower_0, flower(screen));
        assertFalse(saidRight());
        assertEquals(2, lives());
        AppRun.idle(3000);
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(Selektoni_Karakteret_Qe_Mungojn.class.getName(), again.getComponent().getClassName());
        assertEquals(tests.toString(), again.getStringExtra("Testet"));

        screen = Robolectric.buildActivity(Selektoni_Karakteret_Qe_Mungojn.class, again).setup().get();
        screen.findViewById(R.id.butoni_dil).performClick();
        // Confirms the exit through the yes button of the dialog that butoni_dil opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Nivelet_Activity.class.getName(), map.getComponent().getClassName());
        assertEquals("Avancuar", map.getStringExtra("Activity_string"));
        // The "null" suffix of the key is the level name that state was given above, and 2 is the
        // lives left.
        assertEquals(2, prefs("diamonds_shared").getInt("hearts_finished_null", 0));
    }
}
