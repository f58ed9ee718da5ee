/*
 * Robolectric tests drive the Qka_Shihni_Ne_Foto screen through each entry that AppRun.testsOf
 * returns for it. Each entry runs twice, once tapping the word that names the photo and once
 * tapping another. Each run checks that the photo comes from the entry's "foto_sakt" drawable,
 * that one tap disables all three word buttons, and that the tapped button's background, saidRight
 * and lives() follow the answer. A second test answers right, waits, and then hands the screen to
 * ExerciseRun.leaveBeforeTheNextStep.
 */
package com.example.meso.Nivelet.Qka_Shihni_Ne_Foto;

import static com.example.meso.Nivelet.ExerciseRun.background;
import static com.example.meso.Nivelet.ExerciseRun.choice;
import static com.example.meso.Nivelet.ExerciseRun.first;
import static com.example.meso.Nivelet.ExerciseRun.image;
import static com.example.meso.Nivelet.ExerciseRun.lives;
import static com.example.meso.Nivelet.ExerciseRun.saidRight;
import static com.example.meso.Nivelet.ExerciseRun.start;
import static com.example.meso.Nivelet.ExerciseRun.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.example.meso.AppRun;
import com.example.meso.Nivelet.ExerciseRun;
import com.example.meso.Nivelet.ShadowResourceNames;
import com.example.meso.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowResourceNames.class)
public class Qka_Shihni_Ne_FotoTest {

    /**
     * The three word buttons; choice picks the one to tap from these ids, using the entry and the
     * wanted outcome.
     */
    private static final int[] WORDS = {R.id.qka_gjendet_ne_foto_button1, R.id.qka_gjendet_ne_foto_button2, R.id.qka_gjendet_ne_foto_button3};

    @Test
    public void theTappedWordIsRightOnlyWhenItNamesThePhoto() throws Exception {
        AppRun.hostMedia();
        JSONArray tests = AppRun.testsOf("Qka_Shihni_Ne_Foto");
        for (int i = 0; i < tests.length(); i++) {
            for (boolean right : new boolean[]{true, false}) {
                // State is reset before every run, so a life lost in the wrong run does not carry
                // into the next run's assertion of 3 or 2.
                state(3, "null", "Fillestar");
                Qka_Shihni_Ne_Foto exercise = start(Qka_Shihni_Ne_Foto.class, tests, i);
                String photo = first(tests.getJSONObject(i), "foto_sakt");
                // getIdentifier turns the "foto_sakt" name into a drawable id and returns 0 when
                // no drawable has that name, so the shown image must be exactly that drawable.
                assertEquals(exercise.getResources().getIdentifier(photo, "drawable", exercise.getPackageName()),
                        image(exercise.findViewById(R.id.qka_gjendet_ne_foto_img)));
                View tapped = choice(exercise, WORDS, tests.getJSONObject(i), right);
                tapped.performClick();
                // Every button is disabled right after the first tap, so no second answer can be
                // given while the feedback is pending.
                for (int id : WORDS) {
                    assertFalse(exercise.findViewById(id).isEnabled());
                }
                // The background is read after 700 ms and the result after a further 500 ms, 1200
                // ms after the tap in all.
                AppRun.idle(700);
                assertEquals(right ? R.drawable.aaa_pergjigja_e_sakte : R.drawable.aaa_pergjigja_e_pasakte, background(tapped));
                AppRun.idle(500);
                assertEquals(right, saidRight());
                // A right answer keeps all three lives; a wrong one costs exactly one.
                assertEquals(right ? 3 : 2, lives());
            }
        }
    }

    @Test
    public void leavingWhileTheAnswersStepsWaitOpensOnlyTheMap() throws Exception {
        AppRun.hostMedia();
        JSONArray tests = AppRun.testsOf("Qka_Shihni_Ne_Foto");
        state(3, "null", "Fillestar");
        Qka_Shihni_Ne_Foto exercise = start(Qka_Shihni_Ne_Foto.class, tests, 0);
        choice(exercise, WORDS, tests.getJSONObject(0), true).performClick();
        // The right answer is tapped and 3600 ms are let pass before the screen is left; the
        // helper then gets 1000 ms of its own.
        AppRun.idle(3600);
        ExerciseRun.leaveBeforeTheNextStep(exercise, 1000);
    }
}
