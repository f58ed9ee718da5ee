/*
 * Robolectric tests drive the Selekto_Fjalet_Eduhur screen, where a prompt from "pyetja" sits
 * above eight word buttons. The buttons show the words of "pergjigjja_e_sakte" together with those
 * of "pergjigjja_e_pasakt". The buttons helper finds the buttons through their text views and
 * sorts them by whether the word is in the category. A wrong tap moves the flower icon down one
 * drawable, from aaa_flower_3 towards aaa_flower_0. Tapping every category word hides each one and
 * passes with three lives; three wrong taps use up the flowers and fail with two lives.
 */
package com.example.meso.Nivelet.Selekto_Fjalet_Eduhur;

import static com.example.meso.Nivelet.ExerciseRun.first;
import static com.example.meso.Nivelet.ExerciseRun.image;
import static com.example.meso.Nivelet.ExerciseRun.lives;
import static com.example.meso.Nivelet.ExerciseRun.saidRight;
import static com.example.meso.Nivelet.ExerciseRun.shown;
import static com.example.meso.Nivelet.ExerciseRun.start;
import static com.example.meso.Nivelet.ExerciseRun.state;
import static com.example.meso.Nivelet.ExerciseRun.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.example.meso.AppRun;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Selekto_Fjalet_EduhurTest {

    /** The word buttons whose word is (or is not) of the category; checks that the eight show the test's words. */
    private static List<View> buttons(Selekto_Fjalet_Eduhur exercise, JSONObject test, boolean ofCategory) throws Exception {
        List<View> found = new ArrayList<>();
        Set<String> texts = new HashSet<>();
        for (int n = 1; n <= 8; n++) {
            // Ids are resolved by name, so n = 3 looks up "selekto_fjalet_text3"; all eight must
            // exist or the lookup yields 0.
            int text = exercise.getResources().getIdentifier("selekto_fjalet_text" + n, "id", exercise.getPackageName());
            texts.add(shown(exercise, text));
            // A word is kept when its membership in the right-answer list equals ofCategory, so
            // false collects the words that are not of the category.
            if (words(test, "pergjigjja_e_sakte").contains(shown(exercise, text)) == ofCategory) {
                // The parent of the text view is the view that is clicked and whose visibility is
                // checked.
                found.add((View) exercise.findViewById(text).getParent());
            }
        }
        // The sets are compared, so order and duplicates are ignored: every shown word must come
        // from the two lists, and every listed word must be shown.
        assertEquals(words(test, "pergjigjja_e_sakte", "pergjigjja_e_pasakt"), texts);
        return found;
    }

    private static void tap(View button) {
        button.performClick();
        // 800 ms after every tap let the screen's delayed reaction finish before the next
        // assertion or tap.
        AppRun.idle(800);
    }

    @Test
    public void tappingEveryWordOfTheCategoryPassesEvenAfterAWrongTap() throws Exception {
        AppRun.hostMedia();
        JSONArray tests = AppRun.testsOf("Selekto_Fjalet_Eduhur");
        for (int i = 0; i < tests.length(); i++) {
            state(3, "null", "Fillestar");
            Selekto_Fjalet_Eduhur exercise = start(Selekto_Fjalet_Eduhur.class, tests, i);
            assertEquals(first(tests.getJSONObject(i), "pyetja"), shown(exercise, R.id.kategoria_text));
            // One word outside the category is tapped first, so the run must pass despite a lost
            // flower.
            tap(buttons(exercise, tests.getJSONObject(i), false).get(0));
            assertEquals(R.drawable.aaa_flower_2, image(exercise.findViewById(R.id.flower_icon)));
            // The list is built again after the wrong tap, from the texts as they stand now.
            for (View word : buttons(exercise, tests.getJSONObject(i), true)) {
                tap(word);
                // Each right word is made INVISIBLE, not GONE, so the layout keeps its place.
                assertEquals(View.INVISIBLE, word.getVisibility());
            }
            AppRun.idle(500);
            assertTrue(saidRight());
            // The flower lost to the wrong tap does not cost a life.
            assertEquals(3, lives());
        }
    }

    @Test
    public void runningOutOfFlowersFailsTheTest() throws Exception {
        AppRun.hostMedia();
        JSONArray tests = AppRun.testsOf("Selekto_Fjalet_Eduhur");
        state(3, "null", "Fillestar");
        Selekto_Fjalet_Eduhur exercise = start(Selekto_Fjalet_Eduhur.class, tests, 0);
        ImageView flowers = exercise.findViewById(R.id.flower_icon);
        assertEquals(R.drawable.aaa_flower_3, image(flowers));
        // The list is built once and needs at least three words outside the category.
        List<View> others = buttons(exercise, tests.getJSONObject(0), false);
        tap(others.get(0));
        tap(others.get(1));
        // Two wrong taps take the icon from flower_3 to flower_1; the third reaches flower_0 and
        // fails the test.
        assertEquals(R.drawable.aaa_flower_1, image(flowers));
        tap(others.get(2));
        assertEquals(R.drawable.aaa_flower_0, image(flowers));
        AppRun.idle(500);
        assertFalse(saidRight());
        assertEquals(2, lives());
    }
}
