/*
 * Robolectric tests drive the Selekto_te_njejtat pairing screen. Its buttons, spread over four
 * rows, show each word of "pyetja" and each word of "pergjigjja_e_pasakt", and the word at index i
 * pairs with the word at the same index. The host method loads the first entry and its two arrays,
 * which both tests share. A right pair hides both buttons and a wrong pair costs a flower. Losing
 * all flowers on the last life disables every button, and the popup's video button gives a life
 * back and restarts the test.
 */
package com.example.meso.Nivelet.Selekto_te_njejtat;

import static com.example.meso.Nivelet.ExerciseRun.image;
import static com.example.meso.Nivelet.ExerciseRun.lives;
import static com.example.meso.Nivelet.ExerciseRun.popup;
import static com.example.meso.Nivelet.ExerciseRun.saidRight;
import static com.example.meso.Nivelet.ExerciseRun.start;
import static com.example.meso.Nivelet.ExerciseRun.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.example.meso.AppRun;
import com.example.meso.Nivelet.Selektoni_foton_e_duhur.Selektoni_foton_e_duhur;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Selekto_te_njejtatTest {

    /**
     * Set again by host before each test, so neither test sees the other's changes.
     */
    private JSONObject test;
    private JSONArray words;
    private JSONArray german;

    @Before
    public void host() throws Exception {
        AppRun.hostMedia();
        state(3, "null", "Fillestar");
        test = AppRun.testsOf("Selekto_te_njejtat").getJSONObject(0);
        words = test.getJSONArray("pyetja");
        // Index-aligned with words: german.getString(i) is the right partner of
        // words.getString(i).
        german = test.getJSONArray("pergjigjja_e_pasakt");
    }

    private static List<Button> buttons(Selekto_te_njejtat screen) {
        List<Button> found = new ArrayList<>();
        // Children are taken row by row; each one must be a Button, or the cast throws a
        // ClassCastException.
        for (int row : new int[]{R.id.lineari1, R.id.lineari2, R.id.lineari3, R.id.lineari4}) {
            ViewGroup line = screen.findViewById(row);
            for (int i = 0; i < line.getChildCount(); i++) {
                found.add((Button) line.getChildAt(i));
            }
        }
        return found;
    }

    private static int flower(Selekto_te_njejtat screen) {
        return image((ImageView) screen.findViewById(R.id.flower_icon));
    }

    /** Taps the buttons showing these words, then lets the 400 ms check pass. */
    private static void tap(List<Button> all, String... texts) {
        // Every button whose text equals the word is clicked, so a word shown twice would be
        // clicked twice.
        for (String text : texts) {
            for (Button b : all) {
                if (b.getText().toString().equals(text)) {
                    b.performClick();
                }
            }
        }
        // One 400 ms wait follows the whole sequence, not each click.
        AppRun.idle(400);
    }

    @Test
    public void pairingEveryWordWithItsTranslationPassesAndGoesOnToTheNextTest() throws Exception {
        JSONArray tests = new JSONArray().put(test).put(AppRun.testsOf("Selektoni_foton_e_duhur").get(0));
        Selekto_te_njejtat screen = start(Selekto_te_njejtat.class, tests, 0);
        List<Button> all = buttons(screen);
        // n words give 2n buttons, one per word and one per partner.
        assertEquals(2 * words.length(), all.size());
        assertEquals(R.drawable.aaa_flower_3, flower(screen));

        // A second tap takes the chosen word back at no cost; a wrong pair costs a flower.
        tap(all, words.getString(0), words.getString(0));
        // words[0] with german[1] is a wrong pair and drops the icon to flower_2.
        tap(all, words.getString(0), german.getString(1));
        assertEquals(R.drawable.aaa_flower_2, flower(screen));
        for (int i = 0; i < words.length(); i++) {
            // Partners are tapped before their words here, while the earlier taps started with the
            // word, so both orders must form a pair.
            tap(all, german.getString(i), words.getString(i));
        }
        for (Button b : all) {
            assertEquals(View.INVISIBLE, b.getVisibility());
        }
        AppRun.idle(600);
        assertTrue(saidRight());
        AppRun.idle(3000);
        assertEquals(3, lives());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Selektoni_foton_e_duhur.class.getName(), next.getComponent().getClassName());
        assertEquals(1, new JSONArray(next.getStringExtra("Testet")).length());
        // Passing the test must carry a positive progresToAdd to the next screen.
        assertTrue(next.getIntExtra("progresToAdd", 0) > 0);
    }

    @Test
    public void wrongPairsUseUpTheFlowersAndWithTheLastLifeTheVideoGivesTheTestAgain() throws Exception {
        // One life only, so failing this test leaves zero lives.
        state(1, "null", "Fillestar");
        JSONArray tests = new JSONArray().put(test);
        Selekto_te_njejtat screen = start(Selekto_te_njejtat.class, tests, 0);
        List<Button> all = buttons(screen);
        // Pairs words[0] with german[1], german[2] and german[3], three wrong pairs, so german
        // needs at least four entries.
        for (int i = 1; i <= 3; i++) {
            tap(all, words.getString(0), german.getString(i));
        }
        assertEquals(R.drawable.aaa_flower_0, flower(screen));
        for (Button b : all) {
            assertFalse(b.isEnabled());
        }
        AppRun.idle(200);
        assertFalse(saidRight());
        assertEquals(0, lives());
        AppRun.idle(3000);
        // The video button in the popup shown after the failure grants the retry.
        popup().findViewById(R.id.video_button).performClick();
        // The video restores one life, from 0 to 1.
        assertEquals(1, lives());
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(Selekto_te_njejtat.class.getName(), again.getComponent().getClassName());
        assertEquals(tests.toString(), again.getStringExtra("Testet"));
    }
}
