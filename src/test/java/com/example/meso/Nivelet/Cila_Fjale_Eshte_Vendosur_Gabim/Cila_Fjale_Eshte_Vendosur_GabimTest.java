/*
 * Robolectric tests for the exercise where the player taps the one misplaced word in a sentence
 * shown in fjaliaContainer. Each test starts the screen with a life count and one or two test
 * objects, then taps word views by their text. It then checks the flower count, the result popup's
 * text and the Intent that opens the next exercise. Together the tests cover a right tap that
 * moves on with one test fewer, wrong taps that cost flowers until the last life is gone and a
 * video brings the same test back, the last test ending the level, and leaving by Back while the
 * answer's delayed steps are still pending.
 */
package com.example.meso.Nivelet.Cila_Fjale_Eshte_Vendosur_Gabim;

import static com.example.meso.Nivelet.ExerciseRun.lives;
import static com.example.meso.Nivelet.TileRun.flowers;
import static com.example.meso.Nivelet.TileRun.length;
import static com.example.meso.Nivelet.TileRun.next;
import static com.example.meso.Nivelet.TileRun.popup;
import static com.example.meso.Nivelet.TileRun.result;
import static com.example.meso.Nivelet.TileRun.start;
import static com.example.meso.Nivelet.TileRun.tap;
import static com.example.meso.Nivelet.TileRun.test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.example.meso.AppRun;
import com.example.meso.Nivelet.ExerciseRun;
import com.example.meso.Nivelet.Krijo_Fjaline_Qe_e_Degjon.Krijo_Fjaline_Qe_e_Degjon;
import com.example.meso.Nivelet_Activity;
import com.example.meso.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cila_Fjale_Eshte_Vendosur_GabimTest {

    /**
     * The test object from host; the assertions below treat "sind" as its misplaced word.
     */
    private JSONObject test;

    @Before
    public void host() throws Exception {
        // Must come before any exercise starts, since the screens create MediaPlayers and
        // Robolectric needs media info for their sources.
        AppRun.hostMedia();
        test = test("Cila_Fjale_Eshte_Vendosur_Gabim", "sind");
    }

    @Test
    public void tappingTheWrongWordPassesAndOtherTapsCostFlowers() throws Exception {
        // Three lives and a second test of another type, so a right answer has a next exercise to
        // open.
        Cila_Fjale_Eshte_Vendosur_Gabim screen = start(Cila_Fjale_Eshte_Vendosur_Gabim.class, 3, test,
                test("Krijo_Fjaline_Qe_e_Degjon", "Ich gehe zur Schule"));
        // "Haus" is not the misplaced word, so one of the three flowers goes, leaving 2, and no
        // result popup appears yet.
        tap(screen, R.id.fjaliaContainer, "Haus");
        assertEquals(2, flowers(screen));
        assertNull(result());

        tap(screen, R.id.fjaliaContainer, "sind");
        assertEquals(screen.getString(R.string.fjala_sakte), result());
        // Two tests went in and the right one is done, so the next Intent opens the
        // Krijo_Fjaline_Qe_e_Degjon test with Testet down from 2 to 1.
        Intent next = next(screen);
        assertEquals(Krijo_Fjaline_Qe_e_Degjon.class.getName(), next.getComponent().getClassName());
        assertEquals(1, length(next, "Testet"));
    }

    @Test
    public void runningOutOfFlowersOnTheLastLifeOffersTheVideoThatGivesTheTestAgain() throws Exception {
        // One life and one test: three wrong taps use up all three flowers, show the wrong result
        // and drop lives from 1 to 0.
        Cila_Fjale_Eshte_Vendosur_Gabim screen = start(Cila_Fjale_Eshte_Vendosur_Gabim.class, 1, test);
        for (String word : new String[]{"Das", "Haus", "klein"}) {
            tap(screen, R.id.fjaliaContainer, word);
        }
        assertEquals(screen.getString(R.string.fjala_gabim), result());
        assertEquals(0, lives());

        // With no life left, no next exercise starts. The video button in the popup puts one life
        // back and restarts this screen's own Intent, so the same test is played again.
        assertNull(next(screen));
        popup().findViewById(R.id.video_button).performClick();
        assertEquals(1, lives());
        assertEquals(screen.getIntent(), shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theLastTestAnsweredRightEndsTheLevel() throws Exception {
        // This is the only test, so a right tap opens nothing next. The perfundoj button in the
        // popup goes back to the map.
        Cila_Fjale_Eshte_Vendosur_Gabim screen = start(Cila_Fjale_Eshte_Vendosur_Gabim.class, 3, test);
        tap(screen, R.id.fjaliaContainer, "sind");
        assertNull(next(screen));

        popup().findViewById(R.id.perfundoj).performClick();
        assertEquals(Nivelet_Activity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingWhileTheAnswersStepsWaitOpensOnlyTheMap() throws Exception {
        Cila_Fjale_Eshte_Vendosur_Gabim screen = start(Cila_Fjale_Eshte_Vendosur_Gabim.class, 3, test,
                test("Krijo_Fjaline_Qe_e_Degjon", "Ich gehe zur Schule"));
        tap(screen, R.id.fjaliaContainer, "sind");
        // The right tap starts delayed steps. After 2400 ms, leaving by Back and yes and letting
        // 1000 ms more pass must start the map only, never the next exercise.
        AppRun.idle(2400);
        ExerciseRun.leaveBeforeTheNextStep(screen, 1000);
    }
}
