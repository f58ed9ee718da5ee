/*
 * Robolectric tests for the exercise where the player hears a sentence and builds it by tapping
 * words in wordsContainer. Each test starts the screen with 3 lives and test objects through
 * TileRun. It taps words by their text, then reads the flowers, the result text and the next
 * Intent. Together they cover playing the sound, a word out of order costing a flower, a one-word
 * sentence, and leaving while the answer's delayed steps wait.
 */
package com.example.meso.Nivelet.Krijo_Fjaline_Qe_e_Degjon;

import static com.example.meso.Nivelet.TileRun.flowers;
import static com.example.meso.Nivelet.TileRun.length;
import static com.example.meso.Nivelet.TileRun.next;
import static com.example.meso.Nivelet.TileRun.result;
import static com.example.meso.Nivelet.TileRun.sound;
import static com.example.meso.Nivelet.TileRun.start;
import static com.example.meso.Nivelet.TileRun.tap;
import static com.example.meso.Nivelet.TileRun.test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.example.meso.AppRun;
import com.example.meso.Nivelet.ExerciseRun;
import com.example.meso.Nivelet.Perkthe_Fjaline.Perkthe_Fjaline;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Krijo_Fjaline_Qe_e_DegjonTest {

    @Before
    public void host() {
        // Needed before any screen here starts, since the sound container plays through a
        // MediaPlayer.
        AppRun.hostMedia();
    }

    @Test
    public void hearingTheSentenceAndBuildingItWordByWordPasses() throws Exception {
        // The Perkthe_Fjaline test is there so the right answer opens it next, with Testet down
        // from 2 to 1.
        Krijo_Fjaline_Qe_e_Degjon screen = start(Krijo_Fjaline_Qe_e_Degjon.class, 3,
                test("Krijo_Fjaline_Qe_e_Degjon", "Ich trinke Wasser"), test("Perkthe_Fjaline", "Ich bin Student"));
        screen.findViewById(R.id.soundContainerDegjoFjaline).performClick();
        assertTrue(sound(screen).isPlaying());

        // "Wasser" is the last word of "Ich trinke Wasser", so tapping it first costs one flower,
        // from 3 to 2. Tapping the three words in order afterwards still passes.
        tap(screen, R.id.wordsContainer, "Wasser");
        assertEquals(2, flowers(screen));
        for (String word : "Ich trinke Wasser".split(" ")) {
            tap(screen, R.id.wordsContainer, word);
        }
        assertEquals(screen.getString(R.string.fjala_sakte), result());

        Intent next = next(screen);
        assertEquals(Perkthe_Fjaline.class.getName(), next.getComponent().getClassName());
        assertEquals(1, length(next, "Testet"));
    }

    @Test
    public void aOneWordSentenceIsRightOnceItsWordIsPlaced() throws Exception {
        // Replacing pergjigjja_e_sakte with the single word "Wasser" makes that one tap the whole
        // sentence, and it is judged right at once.
        JSONObject oneWord = test("Krijo_Fjaline_Qe_e_Degjon", "Ich trinke Wasser")
                .put("pergjigjja_e_sakte", new JSONArray().put("Wasser"));
        Krijo_Fjaline_Qe_e_Degjon screen = start(Krijo_Fjaline_Qe_e_Degjon.class, 3, oneWord, test("Perkthe_Fjaline", "Ich bin Student"));
        tap(screen, R.id.wordsContainer, "Wasser");
        assertEquals(screen.getString(R.string.fjala_sakte), result());
    }

    @Test
    public void leavingWhileTheAnswersStepsWaitOpensOnlyTheMap() throws Exception {
        Krijo_Fjaline_Qe_e_Degjon screen = start(Krijo_Fjaline_Qe_e_Degjon.class, 3,
                test("Krijo_Fjaline_Qe_e_Degjon", "Ich trinke Wasser"), test("Perkthe_Fjaline", "Ich bin Student"));
        for (String word : "Ich trinke Wasser".split(" ")) {
            tap(screen, R.id.wordsContainer, word);
        }
        // After the last word is placed, 2400 ms of the delayed steps pass. Leaving then and
        // waiting 1000 ms more must start the map only.
        AppRun.idle(2400);
        ExerciseRun.leaveBeforeTheNextStep(screen, 1000);
    }
}
