/*
 * Robolectric tests of the spell-the-word exercise, driven through TileRun: start opens the screen
 * on a pool of tests built from a class name and a word, and tap presses the tile with a given
 * letter. flowers, result and lives then read what each tap did. A wrong tile costs one flower,
 * the last flower ends the test as wrong and costs a life, and a complete spelling ends it as
 * right. next shows how the pool and the progress extras handed to the following test changed.
 */
package com.example.meso.Nivelet.Perkthe_Fjalen;

import static com.example.meso.Nivelet.ExerciseRun.lives;
import static com.example.meso.Nivelet.TileRun.flowers;
import static com.example.meso.Nivelet.TileRun.length;
import static com.example.meso.Nivelet.TileRun.next;
import static com.example.meso.Nivelet.TileRun.result;
import static com.example.meso.Nivelet.TileRun.start;
import static com.example.meso.Nivelet.TileRun.tap;
import static com.example.meso.Nivelet.TileRun.test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.meso.AppRun;
import com.example.meso.Nivelet.ExerciseRun;
import com.example.meso.Nivelet.Cila_Fjale_Eshte_Vendosur_Gabim.Cila_Fjale_Eshte_Vendosur_Gabim;
import com.example.meso.Nivelet.TileRun;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Perkthe_FjalenTest {

    @Before
    public void host() {
        AppRun.hostMedia();
    }

    @Test
    public void spellingTheWordLetterByLetterPassesAndGoesOnToTheNextTest() throws Exception {
        Perkthe_Fjalen screen = start(Perkthe_Fjalen.class, 3, test("Perkthe_Fjalen", "Hund"),
                test("Cila_Fjale_Eshte_Vendosur_Gabim", "bist"));
        assertEquals("qen", ((TextView) screen.findViewById(R.id.fjalia)).getText().toString());
        assertEquals(3, flowers(screen));

        // The first letter wanted is H, so U is a miss here and drops the flowers from 3 to 2
        // without ending the test.
        tap(screen, R.id.wordsContainer, "U");
        assertEquals(2, flowers(screen));
        for (String letter : new String[]{"H", "U", "N", "D"}) {
            tap(screen, R.id.wordsContainer, letter);
        }
        ViewGroup slots = screen.findViewById(R.id.fjaliaQeDoTeKrijohet);
        // Every slot of the built word ends in black text once the spelling is complete.
        for (int i = 0; i < slots.getChildCount(); i++) {
            assertEquals(Color.BLACK, ((TextView) slots.getChildAt(i)).getCurrentTextColor());
        }
        assertEquals(screen.getString(R.string.fjala_sakte), result());

        Intent next = next(screen);
        assertEquals(Cila_Fjale_Eshte_Vendosur_Gabim.class.getName(), next.getComponent().getClassName());
        // The passed test leaves the pool, so 2 tests become 1, and one wrong tile on the way
        // still keeps all 3 lives.
        assertEquals(1, length(next, "Testet"));
        assertTrue(next.getIntExtra("progresToAdd", 0) > 0);
        assertEquals(3, lives());
    }

    @Test
    public void wrongLettersCostFlowersAndTheLastFlowerFailsTheTest() throws Exception {
        Perkthe_Fjalen screen = start(Perkthe_Fjalen.class, 3, test("Perkthe_Fjalen", "Hund"),
                test("Perkthe_Fjalen", "Haus"));
        tap(screen, R.id.wordsContainer, "B");
        tap(screen, R.id.wordsContainer, "H");
        tap(screen, R.id.wordsContainer, "M");
        // B and M are misses and H is right, so two misses take 3 flowers to 1, and result stays
        // null while the test is still open.
        assertEquals(1, flowers(screen));
        assertNull(result());

        tap(screen, R.id.wordsContainer, "T");
        assertEquals(0, flowers(screen));
        assertEquals(screen.getString(R.string.fjala_gabim), result());
        assertEquals(2, lives());

        Intent next = next(screen);
        // The failed test stays in the pool, so both tests remain; since both are Perkthe_Fjalen,
        // the next screen is the same class, with no progress added.
        assertEquals(Perkthe_Fjalen.class.getName(), next.getComponent().getClassName());
        assertEquals(2, length(next, "Testet"));
        assertEquals(0, next.getIntExtra("progresToAdd", -1));
    }

    @Test
    public void theSoundButtonPlaysTheWordsSoundAndSkaHidesIt() throws Exception {
        Perkthe_Fjalen screen = start(Perkthe_Fjalen.class, 3, test("Perkthe_Fjalen", "Hund"));
        View button = screen.findViewById(R.id.soundContainerDegjoFjaline);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertTrue(TileRun.sound(screen).isPlaying());

        Perkthe_Fjalen silent = start(Perkthe_Fjalen.class, 3, test("Perkthe_Fjalen", "Brot"));
        // A test built from Brot gets its sound container removed from layout rather than shown.
        assertEquals(View.GONE, silent.findViewById(R.id.soundContainerDegjoFjaline).getVisibility());
    }

    @Test
    public void aOneLetterWordIsRightOnceItsLetterIsPlaced() throws Exception {
        // Replacing pergjigjja_e_sakte with the one-letter array ["a"] checks the shortest word,
        // while the tile is tapped as "A".
        JSONObject oneLetter = test("Perkthe_Fjalen", "Hund").put("pergjigjja_e_sakte", new JSONArray().put("a"));
        Perkthe_Fjalen screen = start(Perkthe_Fjalen.class, 3, oneLetter, test("Perkthe_Fjalen", "Haus"));
        tap(screen, R.id.wordsContainer, "A");
        assertEquals(screen.getString(R.string.fjala_sakte), result());
    }

    @Test
    public void leavingWhileTheAnswersStepsWaitOpensOnlyTheMap() throws Exception {
        Perkthe_Fjalen screen = start(Perkthe_Fjalen.class, 3, test("Perkthe_Fjalen", "Hund"),
                test("Perkthe_Fjalen", "Haus"));
        for (String letter : new String[]{"H", "U", "N", "D"}) {
            tap(screen, R.id.wordsContainer, letter);
        }
        // Advancing 2400 ms runs part of the delayed sequence after the right answer, so the leave
        // checked by ExerciseRun.leaveBeforeTheNextStep happens while later steps still wait.
        AppRun.idle(2400);
        ExerciseRun.leaveBeforeTheNextStep(screen, 1000);
    }
}
