/*
 * Robolectric tests of the build-the-sentence exercise, using the same TileRun helpers as the word
 * exercise but with whole words as tiles. A word tapped out of order costs a flower, the complete
 * order is right, and next shows the pool shrinking. The sound test also sets the system music
 * volume to check when a toast asks for it to be raised.
 */
package com.example.meso.Nivelet.Perkthe_Fjaline;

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

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.example.meso.AppRun;
import com.example.meso.Nivelet.ExerciseRun;
import com.example.meso.Nivelet.Perkthe_Fjalen.Perkthe_Fjalen;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Perkthe_FjalineTest {

    @Before
    public void host() {
        AppRun.hostMedia();
    }

    @Test
    public void buildingTheSentenceWordByWordPassesAndGoesOnToTheNextTest() throws Exception {
        Perkthe_Fjaline screen = start(Perkthe_Fjaline.class, 3, test("Perkthe_Fjaline", "Mein Name ist Ana"),
                test("Perkthe_Fjalen", "Haus"));
        assertEquals("Emri im është Ana", ((TextView) screen.findViewById(R.id.fjalia)).getText().toString());

        // The sentence must start with Mein, so tapping Name first is a miss and 3 flowers become
        // 2.
        tap(screen, R.id.wordsContainer, "Name");
        assertEquals(2, flowers(screen));
        for (String word : "Mein Name ist Ana".split(" ")) {
            tap(screen, R.id.wordsContainer, word);
        }
        assertEquals(screen.getString(R.string.fjala_sakte), result());

        Intent next = next(screen);
        assertEquals(Perkthe_Fjalen.class.getName(), next.getComponent().getClassName());
        assertEquals(1, length(next, "Testet"));
    }

    @Test
    public void theSoundButtonPlaysTheSentenceAndAsksForMoreVolumeWhenItIsLow() throws Exception {
        AudioManager audio = (AudioManager) AppRun.context().getSystemService(Context.AUDIO_SERVICE);
        // Volume 1 on STREAM_MUSIC is set before the screen starts, so the first click meets a low
        // volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        Perkthe_Fjaline screen = start(Perkthe_Fjaline.class, 3, test("Perkthe_Fjaline", "Mein Name ist Ana"));
        View button = screen.findViewById(R.id.soundContainerDegjoFjaline);

        button.performClick();
        assertTrue(sound(screen).isPlaying());
        assertEquals(1, ShadowToast.shownToastCount());
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText walks the toast's own view for the rrit_zerin text; exactly one match
        // proves that toast was the one shown.
        ShadowToast.getLatestToast().getView().findViewsWithText(found, screen.getString(R.string.rrit_zerin),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        button.performClick();
        // After the volume is raised to 8 the count is still 1, so the second click plays without
        // a new toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aOneWordSentenceIsRightOnceItsWordIsPlaced() throws Exception {
        // A one-element pergjigjja_e_sakte makes the answer a single word, the smallest sentence.
        JSONObject oneWord = test("Perkthe_Fjaline", "Mein Name ist Ana").put("pergjigjja_e_sakte", new JSONArray().put("Ana"));
        Perkthe_Fjaline screen = start(Perkthe_Fjaline.class, 3, oneWord, test("Perkthe_Fjalen", "Haus"));
        tap(screen, R.id.wordsContainer, "Ana");
        assertEquals(screen.getString(R.string.fjala_sakte), result());
    }

    @Test
    public void leavingWhileTheAnswersStepsWaitOpensOnlyTheMap() throws Exception {
        Perkthe_Fjaline screen = start(Perkthe_Fjaline.class, 3, test("Perkthe_Fjaline", "Mein Name ist Ana"),
                test("Perkthe_Fjalen", "Haus"));
        for (String word : "Mein Name ist Ana".split(" ")) {
            tap(screen, R.id.wordsContainer, word);
        }
        // As in the word exercise, 2400 ms moves partway through the steps after the right answer
        // before leaving.
        AppRun.idle(2400);
        ExerciseRun.leaveBeforeTheNextStep(screen, 1000);
    }
}
