/*
 * Checks the photo-choice exercise with the first of its tests. A right tap says right and moves
 * on to the next exercise in the list. A wrong tap costs one life and restarts the same test. A
 * photo is told apart by comparing each ImageView's drawable id with the id found for the test's
 * foto_sakt name; ShadowResourceNames makes that lookup accept "@"-prefixed names. Taps are sent
 * as real down/up touch events, so they go through the same path as a finger.
 */
package com.example.meso.Nivelet.Selektoni_foton_e_duhur;

import static com.example.meso.Nivelet.ExerciseRun.image;
import static com.example.meso.Nivelet.ExerciseRun.lives;
import static com.example.meso.Nivelet.ExerciseRun.saidRight;
import static com.example.meso.Nivelet.ExerciseRun.start;
import static com.example.meso.Nivelet.ExerciseRun.state;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.meso.AppRun;
import com.example.meso.Nivelet.ShadowResourceNames;
import com.example.meso.Nivelet.Selekto_te_njejtat.Selekto_te_njejtat;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowResourceNames.class)
public class Selektoni_foton_e_duhurTest {

    /**
     * CELLS and PHOTOS are parallel: index i of each is the same slot, so cell() finds an index
     * through PHOTOS and the tests tap CELLS at that index.
     */
    private static final int[] CELLS = {R.id.linear1, R.id.linear2, R.id.linear3, R.id.linear4};
    private static final int[] PHOTOS = {R.id.foto1, R.id.foto2, R.id.foto3, R.id.foto4};
    private JSONObject test;

    @Before
    public void host() throws Exception {
        AppRun.hostMedia();
        state(3, "null", "Fillestar");
        test = AppRun.testsOf("Selektoni_foton_e_duhur").getJSONObject(0);
    }

    /**
     * Resolves a drawable name to its id in the app's own package; an unknown name gives 0.
     */
    private static int drawable(String name) {
        return AppRun.context().getResources().getIdentifier(name, "drawable", AppRun.context().getPackageName());
    }

    /** The first cell whose photo is (right) or is not the test's foto_sakt. */
    private int cell(Selektoni_foton_e_duhur screen, boolean right) throws Exception {
        for (int i = 0; i < 4; i++) {
            // With right true this returns the cell showing foto_sakt; with right false it returns
            // the first cell showing any other photo.
            if ((image((ImageView) screen.findViewById(PHOTOS[i])) == drawable(test.getJSONArray("foto_sakt").getString(0))) == right) {
                return i;
            }
        }
        // Reached only when no cell matches, i.e. the screen does not show the expected photo.
        throw new AssertionError();
    }

    /** A finger's tap: down and up on the view, then the click it posts runs. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // (5, 5) lies inside the view. The up comes 50 ms after the down, and idle(10) runs the
        // click the view posts on release.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppRun.idle(10);
    }

    @Test
    public void tappingThePhotoOfTheWordIsRightAndGoesOnToTheNextTest() throws Exception {
        // A second test from another exercise is appended, so a right answer visibly moves on to
        // Selekto_te_njejtat instead of ending the list.
        JSONArray tests = new JSONArray().put(test).put(AppRun.testsOf("Selekto_te_njejtat").get(0));
        Selektoni_foton_e_duhur screen = start(Selektoni_foton_e_duhur.class, tests, 0);
        assertEquals(test.getJSONArray("pyetja").getString(0), ((TextView) screen.findViewById(R.id.fjala_kryesore)).getText());
        tap(screen.findViewById(CELLS[cell(screen, true)]));
        AppRun.idle(600);
        assertTrue(saidRight());
        // 600 ms plus 3000 ms covers the result popup and the delayed start of the next screen.
        AppRun.idle(3000);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Selekto_te_njejtat.class.getName(), next.getComponent().getClassName());
        // Two tests in, one finished, so the next screen receives the single remaining test.
        assertEquals(1, new JSONArray(next.getStringExtra("Testet")).length());
        assertEquals(3, lives());
    }

    @Test
    public void aWrongPhotoCostsOneLifeOnceAndTheTestComesAgain() throws Exception {
        JSONArray tests = new JSONArray().put(test);
        Selektoni_foton_e_duhur screen = start(Selektoni_foton_e_duhur.class, tests, 0);
        int wrong = cell(screen, false);
        tap(screen.findViewById(CELLS[wrong]));
        // Further taps before the result, on the right photo's cell or on a photo, are ignored.
        tap(screen.findViewById(CELLS[cell(screen, true)]));
        // (wrong + 1) % 4 picks a different slot and wraps from 3 back to 0. The tap goes on the
        // photo itself rather than its cell.
        tap(screen.findViewById(PHOTOS[(wrong + 1) % 4]));
        for (int id : CELLS) {
            assertFalse(screen.findViewById(id).isEnabled());
        }
        // Waits out the wrong result before reading the verdict; the lives are checked only after
        // the further 3000 ms.
        AppRun.idle(1600);
        assertFalse(saidRight());
        AppRun.idle(3000);
        assertEquals(2, lives());
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(Selektoni_foton_e_duhur.class.getName(), again.getComponent().getClassName());
        assertEquals(tests.toString(), again.getStringExtra("Testet"));
        // Only one restart was started, so the ignored taps did not queue a second one.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
