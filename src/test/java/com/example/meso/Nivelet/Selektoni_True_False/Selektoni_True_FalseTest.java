/*
 * Robolectric tests run every entry of the Selektoni_True_False exercise twice, once answering
 * right and once answering wrong. The screen shows the entry's "pyetja" word and a foreign word
 * taken from either answer list. The test decides whether that word is the translation and presses
 * the button that gives the wanted outcome. The test then checks that both buttons are disabled,
 * and after 500 ms checks saidRight and lives().
 */
package com.example.meso.Nivelet.Selektoni_True_False;

import static com.example.meso.Nivelet.ExerciseRun.first;
import static com.example.meso.Nivelet.ExerciseRun.lives;
import static com.example.meso.Nivelet.ExerciseRun.saidRight;
import static com.example.meso.Nivelet.ExerciseRun.shown;
import static com.example.meso.Nivelet.ExerciseRun.start;
import static com.example.meso.Nivelet.ExerciseRun.state;
import static com.example.meso.Nivelet.ExerciseRun.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.meso.AppRun;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Selektoni_True_FalseTest {

    @Test
    public void theChoiceIsRightWhenItMatchesWhetherTheWordIsTheTranslation() throws Exception {
        AppRun.hostMedia();
        JSONArray tests = AppRun.testsOf("Selektoni_True_False");
        for (int i = 0; i < tests.length(); i++) {
            JSONObject test = tests.getJSONObject(i);
            for (boolean right : new boolean[]{true, false}) {
                state(3, "null", "Fillestar");
                Selektoni_True_False exercise = start(Selektoni_True_False.class, tests, i);
                assertEquals(first(test, "pyetja"), shown(exercise, R.id.fjala_amtare));
                String word = shown(exercise, R.id.fjala_huaj);
                // The shown foreign word may come from either list, so any run may show a
                // translation or not.
                assertTrue(words(test, "pergjigjja_e_sakte", "pergjigjja_e_pasakt").contains(word));

                // Compared without case against the first right answer only.
                boolean translation = word.equalsIgnoreCase(first(test, "pergjigjja_e_sakte"));
                // The answer is right when the pressed button agrees with the truth: a shown
                // translation with right = false gives false == true, so butoni_pasakt is pressed
                // and the answer is wrong.
                exercise.findViewById(translation == right ? R.id.butoni_sakt : R.id.butoni_pasakt).performClick();
                // After one press neither button may stay enabled, so a second answer cannot be
                // given.
                assertFalse(exercise.findViewById(R.id.butoni_sakt).isEnabled() || exercise.findViewById(R.id.butoni_pasakt).isEnabled());
                AppRun.idle(500);
                assertEquals(right, saidRight());
                // A right answer keeps three lives and a wrong one leaves two, since state resets
                // to three before each run.
                assertEquals(right ? 3 : 2, lives());
            }
        }
    }
}
