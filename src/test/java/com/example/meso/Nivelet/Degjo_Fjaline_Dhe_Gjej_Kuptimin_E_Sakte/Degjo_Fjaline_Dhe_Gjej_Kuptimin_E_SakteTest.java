/*
 * Robolectric tests for the listening exercise: it shows a sentence, and the player picks, from
 * four image tiles, the one whose tag names the sentence's sound. Setup records every MediaPlayer
 * that is created, sets 3 lives, gathers every test of this type from all level files and starts
 * the first one. The tests check the flow. Tapping a tile plays its sound and selects it. The
 * check button warns while nothing is chosen. Once a tile is chosen, the result popup appears
 * within 1500 ms, and the next exercise starts 3000 ms later.
 */
package com.example.meso.Nivelet.Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte;

import static com.example.meso.Nivelet.ExerciseRun.lives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.example.meso.Nivelet.ExerciseRun;
import com.example.meso.AppRun;
import com.example.meso.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_SakteTest {

    /**
     * The klasa value that testsOf matches in every level file.
     */
    private static final String KLASA = "Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte";
    /**
     * Filled by the create listener in start, in creation order, so the last entry belongs to the
     * latest tile tapped.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private JSONArray tests;
    private Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte activity;

    @Before
    public void start() throws Exception {
        AppRun.hostMedia();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Starting at 3 lets a wrong answer be seen dropping lives to 2.
        ExerciseRun.prefs("diamonds_shared").edit().putInt("diamonds", 3).commit();
        tests = AppRun.testsOf(KLASA);
        activity = ExerciseRun.start(Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte.class, tests, 0);
    }

    /**
     * Returns the first tile, in order image1 to image4, whose tag equals the first sound_sakt of
     * test 0 (right) or differs from it (not right). Throws if no tile fits.
     */
    private View tile(boolean right) throws Exception {
        String sakte = tests.getJSONObject(0).getJSONArray("sound_sakt").getString(0);
        for (int id : new int[]{R.id.image1, R.id.image2, R.id.image3, R.id.image4}) {
            View tile = activity.findViewById(id);
            if (sakte.equals(tile.getTag()) == right) {
                return tile;
            }
        }
        throw new AssertionError("no such tile");
    }

    private String answer() {
        // The result text is read from the popup window shown last.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return ((TextView) popup.findViewById(R.id.saktPaSakte)).getText().toString();
    }

    @Test
    public void aTappedTilePlaysAndIsSelectedAndTheSentencesTileIsRight() throws Exception {
        assertEquals(tests.getJSONObject(0).getJSONArray("pyetja").getString(0),
                ((TextView) activity.findViewById(R.id.pergjigja)).getText().toString());
        View check = activity.findViewById(R.id.nextButton);
        // With no tile selected, the check only shows a toast and opens no popup.
        check.performClick();
        assertEquals(activity.getString(R.string.selektoni_nje_button), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        View wrong = tile(false);
        View right = tile(true);
        // Tapping the wrong tile and then the right one moves the selection to the right tile. The
        // newest player is loaded from the raw resource named by that tile's tag, and it is
        // playing.
        wrong.performClick();
        right.performClick();
        MediaPlayer played = players.get(players.size() - 1);
        assertEquals(activity.getResources().getIdentifier((String) right.getTag(), "raw", activity.getPackageName()),
                shadowOf(played).getSourceResId());
        assertTrue(played.isPlaying());
        assertTrue(right.isSelected());
        assertFalse(wrong.isSelected());

        check.performClick();
        AppRun.idle(1500);
        assertEquals(activity.getString(R.string.fjala_sakte), answer());
        // 3000 ms after the result, the next exercise starts with one test fewer. Its class name
        // is path_app_name, then the chosen test's klasa, a dot and the klasa again: klasa "X"
        // gives path_app_name + "X.X".
        AppRun.idle(3000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        JSONArray left = new JSONArray(next.getStringExtra("Testet"));
        assertEquals(tests.length() - 1, left.length());
        String klasa = left.getJSONObject(next.getIntExtra("randomIndex", -1)).getString("klasa");
        assertEquals(activity.getString(R.string.path_app_name) + klasa + "." + klasa, next.getComponent().getClassName());
        assertEquals(3, lives());
    }

    @Test
    public void aWrongTileCostsALifeAndKeepsTheTest() throws Exception {
        // A wrong tile costs one life, from 3 to 2. The next Intent still carries every test,
        // because the missed test stays in the list.
        tile(false).performClick();
        activity.findViewById(R.id.nextButton).performClick();
        AppRun.idle(1500);
        assertEquals(activity.getString(R.string.fjala_gabim), answer());
        assertEquals(2, lives());
        AppRun.idle(3000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(tests.length(), new JSONArray(next.getStringExtra("Testet")).length());
    }

    @Test
    public void leavingWhileTheAnswersStepsWaitOpensOnlyTheMap() throws Exception {
        tile(true).performClick();
        activity.findViewById(R.id.nextButton).performClick();
        // The first test reaches the next exercise at 1500 + 3000 = 4500 ms after the check, so at
        // 4000 ms the move is still pending when the player leaves.
        AppRun.idle(4000);
        ExerciseRun.leaveBeforeTheNextStep(activity, 1000);
    }
}
