/*
 * Robolectric tests drive the Selekto_Parashtesen_e_Sakte screen, where three nouns each carry
 * their article as a view tag. Each noun has its own group of three checkboxes. The tick helper
 * maps noun w to boxes 3w to 3w+2 and ticks one box whose text does or does not match the tag. The
 * first test checks three things: the boxes of a noun act as one choice, checking with a noun
 * unticked only shows a toast, and a full right answer starts the activity of the next entry. The
 * second test covers a wrong article, which colours that box red, costs a life and restarts the
 * same test; a right retry of the only test opens the map and writes progress to shared
 * preferences.
 */
package com.example.meso.Nivelet.Selekto_Parashtesen_e_Sakte;

import static com.example.meso.Nivelet.ExerciseRun.lives;
import static com.example.meso.Nivelet.ExerciseRun.popup;
import static com.example.meso.Nivelet.ExerciseRun.prefs;
import static com.example.meso.Nivelet.ExerciseRun.saidRight;
import static com.example.meso.Nivelet.ExerciseRun.start;
import static com.example.meso.Nivelet.ExerciseRun.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

import com.example.meso.AppRun;
import com.example.meso.Nivelet.Selektoni_Karakteret_Qe_Mungojn.Selektoni_Karakteret_Qe_Mungojn;
import com.example.meso.Nivelet_Activity;
import com.example.meso.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Selekto_Parashtesen_e_SakteTest {

    /**
     * Noun buttons in order; their index w selects the group of boxes in BOXES.
     */
    private static final int[] WORDS = {R.id.fjala_1, R.id.fjala_2, R.id.fjala_3};
    /**
     * Nine boxes in groups of three, one group per noun: opsioni_1 to opsioni_3 belong to fjala_1,
     * and so on.
     */
    private static final int[] BOXES = {R.id.opsioni_1, R.id.opsioni_2, R.id.opsioni_3, R.id.opsioni_4,
            R.id.opsioni_5, R.id.opsioni_6, R.id.opsioni_7, R.id.opsioni_8, R.id.opsioni_9};

    @Before
    public void host() {
        AppRun.hostMedia();
        state(3, "null", "Fillestar");
    }

    /** Ticks, under noun w (0-2), the box whose article is (right) or is not the noun's. */
    private static CheckBox tick(Selekto_Parashtesen_e_Sakte screen, int w, boolean right) {
        Object article = screen.findViewById(WORDS[w]).getTag();
        // For w = 1, b runs from 3 to 5, which are opsioni_4 to opsioni_6.
        for (int b = 3 * w; b < 3 * w + 3; b++) {
            CheckBox box = screen.findViewById(BOXES[b]);
            if (box.getText().equals(article) == right) {
                box.performClick();
                return box;
            }
        }
        // No box in the noun's group gave the wanted match, so the screen's boxes do not fit the
        // tag.
        throw new AssertionError();
    }

    @Test
    public void everyNounWithItsArticleIsRightAndAnUntickedOneIsAskedFor() throws Exception {
        // The second entry is of another exercise type, so finishing the first should hand over to
        // Selektoni_Karakteret_Qe_Mungojn.
        JSONArray tests = new JSONArray().put(AppRun.testsOf("Selekto_Parashtesen_e_Sakte").get(0))
                .put(AppRun.testsOf("Selektoni_Karakteret_Qe_Mungojn").get(0));
        Selekto_Parashtesen_e_Sakte screen = start(Selekto_Parashtesen_e_Sakte.class, tests, 0);
        View check = screen.findViewById(R.id.butoni_kontrollo);
        // The boxes of a noun are one choice: the last one ticked stays.
        CheckBox first = tick(screen, 0, false);
        assertTrue(tick(screen, 0, true).isChecked());
        assertFalse(first.isChecked());
        tick(screen, 1, true);
        check.performClick();
        // The third noun has no ticked box yet, so the check answers with this toast.
        assertEquals(screen.getString(R.string.selekto_tegjitha_checkboksat), ShadowToast.getTextOfLatestToast());
        AppRun.idle(4000);
        // Even after 4000 ms there is no popup and the check button is still enabled, so the
        // unanswered check ends nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertTrue(check.isEnabled());

        tick(screen, 2, true);
        check.performClick();
        AppRun.idle(600);
        assertTrue(saidRight());
        AppRun.idle(3000);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Selektoni_Karakteret_Qe_Mungojn.class.getName(), next.getComponent().getClassName());
        // Only the one remaining entry is passed on in "Testet".
        assertEquals(1, new JSONArray(next.getStringExtra("Testet")).length());
        assertEquals(3, lives());
    }

    @Test
    public void aWrongArticleCostsALifeAndTheTestComesAgainUntilRightThenTheLevelEnds() throws Exception {
        // The level key "niveli_kafshet" and the difficulty "Mesatar" given here reappear in the
        // extra and the preference keys checked at the end.
        state(3, "niveli_kafshet", "Mesatar");
        JSONArray tests = new JSONArray().put(AppRun.testsOf("Selekto_Parashtesen_e_Sakte").get(0));
        Selekto_Parashtesen_e_Sakte screen = start(Selekto_Parashtesen_e_Sakte.class, tests, 0);
        tick(screen, 0, true);
        CheckBox wrong = tick(screen, 1, false);
        tick(screen, 2, true);
        screen.findViewById(R.id.butoni_kontrollo).performClick();
        // The colour is read straight after the click, before any idle time.
        assertEquals(Color.parseColor("#B40000"), wrong.getCurrentTextColor());
        AppRun.idle(600);
        assertFalse(saidRight());
        assertEquals(2, lives());
        AppRun.idle(3000);
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(Selekto_Parashtesen_e_Sakte.class.getName(), again.getComponent().getClassName());
        // The restarted screen gets exactly the same test array, not a shortened one.
        assertEquals(tests.toString(), again.getStringExtra("Testet"));

        // The retry is built from the captured intent, so it runs with the same extras the screen
        // sent.
        screen = Robolectric.buildActivity(Selekto_Parashtesen_e_Sakte.class, again).setup().get();
        for (int w = 0; w < 3; w++) {
            tick(screen, w, true);
        }
        screen.findViewById(R.id.butoni_kontrollo).performClick();
        AppRun.idle(4000);
        // Finishing the last test shows a popup; its perfundoj button leads to the map.
        popup().findViewById(R.id.perfundoj).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Nivelet_Activity.class.getName(), map.getComponent().getClassName());
        assertEquals("Mesatar", map.getStringExtra("Activity_string"));
        assertFalse(prefs("shared_level").getBoolean("isReady_niveli_kafshetMesatar", true));
        assertEquals(4, prefs("toolbar_memory").getInt("mjalta_mesatar", 0));
        assertEquals(2, prefs("toolbar_memory").getInt("copeza_mesatar", 0));
        // The stored 2 is the same number as the lives left after the earlier wrong answer.
        assertEquals(2, prefs("diamonds_shared").getInt("hearts_finished_niveli_kafshet", 0));
    }
}
