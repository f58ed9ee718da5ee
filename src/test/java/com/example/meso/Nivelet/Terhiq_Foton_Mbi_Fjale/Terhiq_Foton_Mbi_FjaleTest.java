/*
 * Checks the drag-a-photo-onto-the-word exercise as the only, and so the last, test of level
 * niveli_kafshet at Fillestar. Each test drags a photo frame onto the word by sending real drag
 * events to the window. A right drop paints the frame's background as right, disables the other
 * frames and shows the result popup. It then shows a finish popup whose button returns to the map
 * and updates the level and honey preferences. A wrong drop paints the frame as wrong, costs a
 * life and restarts with the same one-test list.
 */
package com.example.meso.Nivelet.Terhiq_Foton_Mbi_Fjale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.meso.Nivelet.ExerciseRun;
import com.example.meso.AppRun;
import com.example.meso.Nivelet.ShadowResourceNames;
import com.example.meso.Nivelet_Activity;
import com.example.meso.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowResourceNames.class)
public class Terhiq_Foton_Mbi_FjaleTest {

    /**
     * Holds a single test, which makes it the last one; the restart Intent is expected to carry
     * exactly this list back.
     */
    private JSONArray lastTest;
    private Terhiq_Foton_Mbi_Fjale activity;

    @Before
    public void start() throws Exception {
        AppRun.hostMedia();
        ExerciseRun.state(3, "niveli_kafshet", "Fillestar");
        lastTest = new JSONArray().put(AppRun.testsOf("Terhiq_Foton_Mbi_Fjale").getJSONObject(0));
        activity = ExerciseRun.start(Terhiq_Foton_Mbi_Fjale.class, lastTest, 0);
        // Lets posted start-up work run before any view is read.
        AppRun.idle(100);
    }

    private View frame(boolean right) throws Exception {
        // Frames carry their photo's name as a tag. With right false, the first frame whose tag is
        // not foto_sakt is returned.
        String sakte = lastTest.getJSONObject(0).getJSONArray("foto_sakt").getString(0);
        for (int id : new int[]{R.id.foto_1_frame, R.id.foto_2_frame, R.id.foto_3_frame}) {
            View frame = activity.findViewById(id);
            if (sakte.equals(frame.getTag()) == right) {
                return frame;
            }
        }
        throw new AssertionError("no such photo");
    }

    /** Touches the photo, then delivers the drag to the window as the framework does, dropping on the word. */
    private void dragOntoTheWord(View photo) {
        long now = SystemClock.uptimeMillis();
        // The finger goes down on the photo first, as a user's would, before any drag event is
        // sent.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        View word = activity.findViewById(R.id.fjalaEsakteTerhiq);
        int[] at = new int[2];
        // The drop point is the word's centre in window coordinates. For example, a word at (100,
        // 400) that is 200 wide and 60 high gives (200, 430).
        word.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        // STARTED, DROP and ENDED go in that order to the decor view, which passes them down to
        // the view under the point. Each event carries the dragged photo as local state, as a real
        // drag would.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(photo)
                    .setX(at[0] + word.getWidth() / 2f).setY(at[1] + word.getHeight() / 2f).build());
        }
    }

    private String answer() {
        // Reads the verdict text from the most recent popup.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return ((TextView) popup.findViewById(R.id.saktPaSakte)).getText().toString();
    }

    @Test
    public void theWordsPhotoDroppedOnItIsRightAndEndsTheLevel() throws Exception {
        assertEquals(lastTest.getJSONObject(0).getJSONArray("pyetja").getString(0),
                ((TextView) activity.findViewById(R.id.terhiqfotonFjala)).getText().toString());
        View photo = frame(true);
        dragOntoTheWord(photo);
        // The dropped frame's background shows which verdict it got, checked by the resource it
        // was created from.
        assertEquals(R.drawable.aaa_pergjigja_e_sakte, shadowOf(photo.getBackground()).getCreatedFromResId());
        assertFalse(frame(false).isEnabled());
        AppRun.idle(500);
        assertEquals(activity.getString(R.string.fjala_sakte), answer());

        // After 3500 ms more, the latest popup is the finish popup, not the result popup.
        AppRun.idle(3500);
        View end = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        end.findViewById(R.id.perfundoj).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Nivelet_Activity.class.getName(), map.getComponent().getClassName());
        assertEquals("Fillestar", map.getStringExtra("Activity_string"));
        // Finishing the level clears its isReady flag for this level and difficulty, and the
        // Fillestar honey count reads 4.
        assertFalse(ExerciseRun.prefs("shared_level")
                .getBoolean("isReady_niveli_kafshetFillestar", true));
        assertEquals(4, ExerciseRun.prefs("toolbar_memory").getInt("mjalta_fillestar", 0));
    }

    @Test
    public void anotherPhotoIsWrongAndTheLastTestStartsAgain() throws Exception {
        View photo = frame(false);
        dragOntoTheWord(photo);
        assertEquals(R.drawable.aaa_pergjigja_e_pasakte, shadowOf(photo.getBackground()).getCreatedFromResId());
        AppRun.idle(500);
        assertEquals(activity.getString(R.string.fjala_gabim), answer());
        // Lives are kept as diamonds in diamonds_shared, so one wrong drop takes 3 down to 2.
        assertEquals(2, ExerciseRun.prefs("diamonds_shared").getInt("diamonds", 0));
        AppRun.idle(3000);
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(Terhiq_Foton_Mbi_Fjale.class.getName(), again.getComponent().getClassName());
        // The restart carries the identical test list, so the same last test comes again.
        assertEquals(lastTest.toString(), again.getStringExtra("Testet"));
    }
}
