/*
 * Robolectric tests follow the launch path: Welcome is set up, 3000 ms of idle time covers the
 * splash, and the Intent it starts is checked for its target and its Activity_string extra. The
 * value saved in the shared_level preferences sets that extra. The map screen built from it is
 * then checked cell by cell against the nivelet asset.
 */
package com.example.meso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void host() {
        AppRun.hostMedia();
    }

    /**
     * Returns the Intent that Welcome starts after the 3000 ms wait; the splash must be finishing
     * by then, or the helper fails before it reads the Intent.
     */
    private Intent splashLeadsTo() {
        Activity welcome = Robolectric.setupActivity(Welcome.class);
        AppRun.idle(3000);
        assertTrue(welcome.isFinishing());
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void welcomeOpensTheMapAtTheSavedDifficulty() {
        Intent first = splashLeadsTo();
        assertEquals(Nivelet_Activity.class.getName(), first.getComponent().getClassName());
        assertEquals("Fillestar", first.getStringExtra("Activity_string"));

        // Saving Mesatar under the key the extra uses makes a fresh splash pass Mesatar on instead
        // of the Fillestar seen earlier in this test.
        AppRun.context().getSharedPreferences("shared_level", Context.MODE_PRIVATE).edit()
                .putString("Activity_string", "Mesatar").commit();
        assertEquals("Mesatar", splashLeadsTo().getStringExtra("Activity_string"));
    }

    @Test
    public void leavingTheSplashOpensNoMapUntilTheUserComesBack() {
        ActivityController<Welcome> splash = Robolectric.buildActivity(Welcome.class).create().start().resume();
        splash.pause().stop();
        AppRun.idle(3000);
        // A splash stopped before its delay runs out starts nothing; only after restart and resume
        // does a second wait yield the map.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        splash.restart().resume();
        AppRun.idle(3000);
        assertEquals(Nivelet_Activity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMapHasOneCellPerLevelWithOnlyTheFirstOpen() throws Exception {
        Nivelet_Activity map = AppRun.openMap("Fillestar");
        List<View> cells = AppRun.cells(map);
        assertEquals(AppRun.asset("nivelet").getJSONArray("nivelet").length(), cells.size());
        // Cell 0 carries a false tag and every later cell a true one, with one cell for each entry
        // of the nivelet array.
        assertFalse((Boolean) cells.get(0).getTag());
        for (int i = 1; i < cells.size(); i++) {
            assertTrue((Boolean) cells.get(i).getTag());
        }
    }
}
