/*
 * Runs the word-choice exercise once for every test it has, tapping the right word and then a
 * wrong one on separate passes. Each pass starts the exercise at that test's index and checks the
 * prompt shown. It clicks one of the three word buttons and expects all three to be disabled at
 * once. It then waits for the delayed result and checks the spoken verdict and the lives left.
 */
package com.example.meso.Nivelet.Selektoni_fjalen_nga_teksti;

import static com.example.meso.Nivelet.ExerciseRun.choice;
import static com.example.meso.Nivelet.ExerciseRun.first;
import static com.example.meso.Nivelet.ExerciseRun.lives;
import static com.example.meso.Nivelet.ExerciseRun.saidRight;
import static com.example.meso.Nivelet.ExerciseRun.shown;
import static com.example.meso.Nivelet.ExerciseRun.start;
import static com.example.meso.Nivelet.ExerciseRun.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.example.meso.AppRun;
import com.example.meso.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Selektoni_fjalen_nga_tekstiTest {

    private static final int[] WORDS = {R.id.fjala_par, R.id.fjala_dyt, R.id.fjala_tret};

    @Test
    public void theTappedWordIsRightOnlyWhenItIsTheTranslation() throws Exception {
        AppRun.hostMedia();
        JSONArray tests = AppRun.testsOf("Selektoni_fjalen_nga_teksti");
        for (int i = 0; i < tests.length(); i++) {
            for (boolean right : new boolean[]{true, false}) {
                // Called on every pass because the expected lives (3 after a right tap, 2 after a
                // wrong one) assume each run starts from the same state, not from what the
                // previous pass left.
                state(3, "null", "Fillestar");
                Selektoni_fjalen_nga_teksti exercise = start(Selektoni_fjalen_nga_teksti.class, tests, i);
                assertEquals(first(tests.getJSONObject(i), "pyetja"), shown(exercise, R.id.fjala_gjuha_amptare));
                choice(exercise, WORDS, tests.getJSONObject(i), right).performClick();
                // All three buttons are off straight after the click, so a second tap cannot be
                // scored while the result is pending.
                for (int id : WORDS) {
                    assertFalse(exercise.findViewById(id).isEnabled());
                }
                // 1500 ms lets the exercise's delayed result run before the verdict and lives are
                // read.
                AppRun.idle(1500);
                assertEquals(right, saidRight());
                assertEquals(right ? 3 : 2, lives());
            }
        }
    }
}
