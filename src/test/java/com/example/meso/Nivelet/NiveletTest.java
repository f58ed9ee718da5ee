/*
 * Robolectric tests of the level map's popup: a helper taps one map cell and returns the dialog
 * that opened, and each test then reads the popup's views or clicks its buttons. State is seeded
 * and read through named SharedPreferences files, so a test sets a lock or an ad counter before
 * tapping and then checks what the popup did with it. Which screen the see-words button opened,
 * and with which extras, is read from the intent popped off the map's shadow.
 */
package com.example.meso.Nivelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.meso.AppRun;
import com.example.meso.Nivelet.Meso_Fjalet_E_Testit.Meso_Fjalet_E_Testit;
import com.example.meso.Nivelet_Activity;
import com.example.meso.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The popup a tap on a level cell opens, and its way into the study screen. */
@RunWith(RobolectricTestRunner.class)
public class NiveletTest {

    @Before
    public void host() {
        AppRun.hostMedia();
    }

    /**
     * Clicks the given cell, lets AppRun.idle run, then takes the most recent dialog Robolectric
     * recorded; requiring it to be showing makes every caller fail at the tap itself if no popup
     * opened.
     */
    private static Dialog tap(Nivelet_Activity map, int cell) {
        AppRun.cells(map).get(cell).performClick();
        AppRun.idle(10);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        return popup;
    }

    /**
     * Opens a file of the app context in private mode, the store the screens read, so values put
     * here are what the popup meets.
     */
    private static SharedPreferences prefs(String name) {
        return AppRun.context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void tappingALevelShowsItsNameAndCloseDismissesThePopup() {
        Dialog popup = tap(AppRun.openMap("Fillestar"), 0);
        assertEquals(AppRun.context().getString(R.string.emri_niveli_pershendetjet),
                ((TextView) popup.findViewById(R.id.levelName)).getText().toString());

        popup.findViewById(R.id.close_infoapp_popup).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void theHoneyRowShowsOnlyForALevelLockedAtThisDifficulty() {
        // The lock is kept per level file and difficulty: unlocking kafshet on Fillestar leaves it locked on Mesatar.
        prefs("shared_level").edit().putBoolean("isLocked_niveli_kafshetFillestar", false).commit();

        // No lock is seeded for cell 0, yet its honey row stays hidden; cell 1 is hidden only
        // because of the key put above.
        assertEquals(View.INVISIBLE, tap(AppRun.openMap("Fillestar"), 0).findViewById(R.id.relativi_mjalt).getVisibility());
        assertEquals(View.INVISIBLE, tap(AppRun.openMap("Fillestar"), 1).findViewById(R.id.relativi_mjalt).getVisibility());
        // The same cell at Mesatar has no such key, so its row shows; the name check below ties
        // that key name to cell 1.
        Dialog locked = tap(AppRun.openMap("Mesatar"), 1);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.relativi_mjalt).getVisibility());
        AppRun.assertShownWhole(((ViewGroup) locked.findViewById(R.id.relativi_mjalt)).getChildAt(1));
        assertEquals(AppRun.context().getString(R.string.emri_niveli_kafshet),
                ((TextView) locked.findViewById(R.id.levelName)).getText().toString());
    }

    @Test
    public void seeTheWordsOpensTheStudyScreenOfThatLevelAndDifficulty() {
        Nivelet_Activity map = AppRun.openMap("Mesatar");
        Dialog popup = tap(map, 2);
        popup.findViewById(R.id.seeTestButton).performClick();

        // getNextStartedActivity pops the intent the map started, so each started screen can be
        // read only once.
        Intent study = shadowOf(map).getNextStartedActivity();
        assertEquals(Meso_Fjalet_E_Testit.class.getName(), study.getComponent().getClassName());
        assertEquals("mesatar", study.getStringExtra("niveli"));
        assertEquals("niveli_shtepia", study.getStringExtra("niveli_string"));
        // Unlike the start button in PlayLevelTest, see-words leaves the map running and only the
        // popup closes.
        assertFalse(popup.isShowing());
        assertFalse(map.isFinishing());
    }

    @Test
    public void whenTheAdCounterIsDueSeeTheWordsPassesTheInterstitialAndStillOpensTheScreen() {
        Nivelet_Activity map = AppRun.openMap("Avancuar");
        // The popup's own counter is the third one since the last ad.
        prefs("Adsatpopup").edit().putInt("ads_int", 2).commit();
        Dialog popup = tap(map, 0);
        // The tap alone turns the stored 2 into 0, before any button is pressed.
        assertEquals(0, prefs("Adsatpopup").getInt("ads_int", -1));

        popup.findViewById(R.id.seeTestButton).performClick();
        Intent study = shadowOf(map).getNextStartedActivity();
        assertEquals(Meso_Fjalet_E_Testit.class.getName(), study.getComponent().getClassName());
        assertEquals("avancuar", study.getStringExtra("niveli"));
        assertEquals("niveli_pershendetjet", study.getStringExtra("niveli_string"));
        assertFalse(popup.isShowing());
    }
}
