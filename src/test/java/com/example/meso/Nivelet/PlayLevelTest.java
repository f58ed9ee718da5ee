/*
 * Robolectric tests of the level flow. A map popup opens an exercise with a pool of tests and
 * progress extras, and each answer updates the lives, the pool and the progress bar. The last
 * answer or the last life opens a closing popup that leads back to the map. ExerciseRun.state
 * seeds the starting point, and its first argument matches the lives each run begins with, as the
 * lives checks after it show. Each started screen is found by popping its intent from the starting
 * activity's shadow, and some tests build the next activity from that intent to check what it does
 * with the extras.
 */
package com.example.meso.Nivelet;

import static com.example.meso.Nivelet.ExerciseRun.background;
import static com.example.meso.Nivelet.ExerciseRun.choice;
import static com.example.meso.Nivelet.ExerciseRun.image;
import static com.example.meso.Nivelet.ExerciseRun.lives;
import static com.example.meso.Nivelet.ExerciseRun.popup;
import static com.example.meso.Nivelet.ExerciseRun.prefs;
import static com.example.meso.Nivelet.ExerciseRun.saidRight;
import static com.example.meso.Nivelet.ExerciseRun.shown;
import static com.example.meso.Nivelet.ExerciseRun.start;
import static com.example.meso.Nivelet.ExerciseRun.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.meso.AppRun;
import com.example.meso.Nivelet.Selektoni_True_False.Selektoni_True_False;
import com.example.meso.Nivelet.Selektoni_fjalen_nga_teksti.Selektoni_fjalen_nga_teksti;
import com.example.meso.Nivelet_Activity;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Starting a level from the map, and the flow every exercise shares (played in Selektoni_fjalen_nga_teksti). */
@RunWith(RobolectricTestRunner.class)
public class PlayLevelTest {

    /**
     * The three choice views of the exercise screen; choice picks the right one or a wrong one
     * among them.
     */
    private static final int[] WORDS = {R.id.fjala_par, R.id.fjala_dyt, R.id.fjala_tret};
    private static final String MAP = Nivelet_Activity.class.getName();
    /**
     * The first test of each fixture file, read fresh in host so that every test builds its pools
     * from the same two objects.
     */
    private JSONObject word;
    private JSONObject trueFalse;

    @Before
    public void host() throws Exception {
        AppRun.hostMedia();
        word = AppRun.testsOf("Selektoni_fjalen_nga_teksti").getJSONObject(0);
        trueFalse = AppRun.testsOf("Selektoni_True_False").getJSONObject(0);
    }

    /**
     * Unlike the popup helper in NiveletTest, this neither idles nor checks that the dialog is
     * showing; it returns whatever dialog Robolectric recorded last.
     */
    private static Dialog levelPopup(Activity map, int cell) {
        AppRun.cells(map).get(cell).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null once no started intent is left, which the tests use to prove that nothing was
     * started.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Rebuilds the class name the flow should have started: randomIndex picks the test in the
     * pool, and its klasa is joined as path_app_name + klasa + "." + klasa. A missing extra gives
     * -1, and getJSONObject then throws.
     */
    private static String classOf(JSONArray tests, Intent intent) throws Exception {
        String klasa = tests.getJSONObject(intent.getIntExtra("randomIndex", -1)).getString("klasa");
        return AppRun.context().getString(R.string.path_app_name) + klasa + "." + klasa;
    }

    /**
     * Converts dp to pixels with the display density, truncating; at density 1.5, px(20) is 30 and
     * px(83) is 124.
     */
    private static int px(int dp) {
        return (int) (dp * AppRun.context().getResources().getDisplayMetrics().density);
    }

    @Test
    public void aLockedLevelCostsOneHoneyAndIsStoredUnlockedWithNoneLeftOnlyTheToastShows() {
        Nivelet_Activity map = AppRun.openMap("Fillestar");
        levelPopup(map, 1).dismiss();
        levelPopup(map, 1).dismiss();
        Dialog third = levelPopup(map, 1);
        // The third ad opportunity: the start goes through the interstitial stand-in, which ends at once.
        assertEquals(0, prefs("Adsatpopup").getInt("ads_int", -1));
        assertEquals(View.VISIBLE, third.findViewById(R.id.relativi_mjalt).getVisibility());
        third.findViewById(R.id.startTestButton).performClick();
        assertFalse(third.isShowing());
        assertNotNull(next(map));
        // One honey is spent: the count, read with a default of 3, is now 2, and the unlocked
        // level is stored as niveli_id.
        assertEquals(2, prefs("toolbar_memory").getInt("mjalta_fillestar", 3));
        assertEquals("niveli_kafshet", prefs("shared_level").getString("niveli_id", ""));
        map = AppRun.openMap("Fillestar");
        // A reopened map tags cell 1 false, so the unlock survived in storage, and the counter
        // shows 2.
        assertFalse((Boolean) AppRun.cells(map).get(1).getTag());
        assertEquals("2", shown(map, R.id.mjalta_number));

        // With no honey left, the start button only shows the ske_mjalte toast, read from the
        // toast view's second child; nothing starts, and the lock check passes also if the key was
        // never written, since its default is true.
        prefs("toolbar_memory").edit().putInt("mjalta_fillestar", 0).commit();
        levelPopup(map, 2).findViewById(R.id.startTestButton).performClick();
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(map.getString(R.string.ske_mjalte), ((TextView) ((ViewGroup) toast).getChildAt(1)).getText().toString());
        assertNull(next(map));
        assertFalse(map.isFinishing());
        assertTrue(prefs("shared_level").getBoolean("isLocked_niveli_shtepiaFillestar", true));
    }

    @Test
    public void anOpenLevelStartsFreeARandomTestOfItsFileAndTheMapCloses() throws Exception {
        Nivelet_Activity map = AppRun.openMap("Mesatar");
        Dialog popup = levelPopup(map, 0);
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.relativi_mjalt).getVisibility());
        popup.findViewById(R.id.startTestButton).performClick();
        Intent started = next(map);
        assertTrue(map.isFinishing());
        // No honey key is written for an open level, and niveli_id is stored as the string "null".
        assertFalse(prefs("toolbar_memory").contains("mjalta_mesatar"));
        assertEquals("null", prefs("shared_level").getString("niveli_id", ""));

        JSONObject file = AppRun.asset("niveli_pershendetjet");
        JSONArray pool = new JSONArray();
        // The expected pool is the fillestar array followed by the mesatar one, so a Mesatar level
        // also draws from the earlier difficulty's tests.
        for (String difficulty : new String[]{"fillestar", "mesatar"}) {
            for (int t = 0; t < file.getJSONArray(difficulty).length(); t++) {
                pool.put(file.getJSONArray(difficulty).get(t));
            }
        }
        assertEquals(pool.toString(), started.getStringExtra("Testet"));
        assertEquals(classOf(pool, started), started.getComponent().getClassName());
        assertEquals(pool.length(), started.getIntExtra("totalTestet", 0));
        // The first screen starts with a 20 dp bar and nothing to add.
        assertEquals(px(20), started.getIntExtra("progressWidth", 0));
        assertEquals(0, started.getIntExtra("progresToAdd", -1));
    }

    /**
     * Builds a pool from the given tests in order; order matters because answered always works on
     * the test at index 0.
     */
    private static JSONArray pool(JSONObject... tests) {
        return new JSONArray(Arrays.asList(tests));
    }

    /**
     * Starts the exercise on test 0 of the pool, clicks the right or a wrong choice for it, and
     * advances 500 or 1500 ms before saidRight and lives are read; callers advance further to
     * reach the next screen.
     */
    private static Selektoni_fjalen_nga_teksti answered(JSONArray tests, boolean right) throws Exception {
        Selektoni_fjalen_nga_teksti exercise = start(Selektoni_fjalen_nga_teksti.class, tests, 0);
        choice(exercise, WORDS, tests.getJSONObject(0), right).performClick();
        AppRun.idle(right ? 500 : 1500);
        return exercise;
    }

    @Test
    public void aRightAnswerGrowsTheBarAndStartsAnotherTestOfThoseLeftInItsClass() throws Exception {
        state(3, "null", "Fillestar");
        Selektoni_fjalen_nga_teksti exercise = answered(pool(word, trueFalse), true);
        assertTrue(saidRight());
        AppRun.idle(3000);

        Intent next = next(exercise);
        assertTrue(exercise.isFinishing());
        assertEquals(Selektoni_True_False.class.getName(), next.getComponent().getClassName());
        assertEquals(pool(trueFalse).toString(), next.getStringExtra("Testet"));
        // totalTestet keeps the starting size 2 even though one test is left, and the share is the
        // screen width minus 83 dp, divided by that total: on a 320 px screen at density 1, (320 -
        // 83) / 2 = 118.
        assertEquals(2, next.getIntExtra("totalTestet", 0));
        int share = (exercise.getResources().getDisplayMetrics().widthPixels - px(83)) / 2;
        assertEquals(share, next.getIntExtra("progresToAdd", 0));
        assertEquals(3, lives());

        // Building the next activity from the intent shows that the bar grows to progressWidth
        // plus one share.
        Activity following = Robolectric.buildActivity(Selektoni_True_False.class, next).setup().get();
        AppRun.idle(1000);
        assertEquals(next.getIntExtra("progressWidth", 0) + share, following.findViewById(R.id.progressBar).getLayoutParams().width);
    }

    @Test
    public void aWrongAnswerCostsALifeAndKeepsTheTestInThePool() throws Exception {
        state(3, "null", "Fillestar");
        Selektoni_fjalen_nga_teksti exercise = answered(pool(word, trueFalse), false);
        assertFalse(saidRight());
        assertEquals(2, lives());
        assertEquals(R.drawable.aaa_life_used, image(exercise.findViewById(R.id.heart_1)));
        AppRun.idle(3000);
        Intent next = next(exercise);
        // A wrong answer keeps both tests, picks one again by randomIndex and adds no progress.
        assertEquals(pool(word, trueFalse).toString(), next.getStringExtra("Testet"));
        assertEquals(classOf(pool(word, trueFalse), next), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("progresToAdd", -1));

        // Lives are not seeded again here, so this second miss goes from 2 to 1; with one test
        // left, the same class starts again on the same pool.
        Selektoni_fjalen_nga_teksti last = answered(pool(word), false);
        AppRun.idle(3000);
        Intent again = next(last);
        assertEquals(Selektoni_fjalen_nga_teksti.class.getName(), again.getComponent().getClassName());
        assertEquals(pool(word).toString(), again.getStringExtra("Testet"));
        assertEquals(1, lives());
    }

    @Test
    public void theLastRightAnswerEndsTheLevelAndOnlyALevelUnlockedWithHoneyIsStoredDone() throws Exception {
        state(3, "null", "Fillestar");
        Selektoni_fjalen_nga_teksti exercise = answered(pool(word), true);
        AppRun.idle(3600);
        // With niveli_id "null" the closing popup hides the honey container, and finishing writes
        // neither the honey key nor the copeza key for Fillestar.
        assertEquals(View.INVISIBLE, popup().findViewById(R.id.mjaltaContainer).getVisibility());
        popup().findViewById(R.id.perfundoj).performClick();
        assertEquals(MAP, next(exercise).getComponent().getClassName());
        assertFalse(prefs("toolbar_memory").contains("mjalta_fillestar") || prefs("toolbar_memory").contains("copeza_fillestar"));

        // The second run starts with 2 lives on a level stored as unlocked at Mesatar, the case in
        // which the honey container shows.
        state(2, "niveli_kafshet", "Mesatar");
        prefs("shared_level").edit().putBoolean("isLocked_niveli_kafshetMesatar", false).commit();
        exercise = answered(pool(word), true);
        AppRun.idle(3600);
        assertEquals(View.VISIBLE, popup().findViewById(R.id.mjaltaContainer).getVisibility());
        popup().findViewById(R.id.perfundoj).performClick();
        Intent back = next(exercise);
        assertEquals("Mesatar", back.getStringExtra("Activity_string"));
        // isReady is read with a true default, so false proves it was written; the 2 lives left
        // are stored under hearts_finished_niveli_kafshet.
        assertFalse(prefs("shared_level").getBoolean("isReady_niveli_kafshetMesatar", true));
        assertEquals(2, prefs("diamonds_shared").getInt("hearts_finished_niveli_kafshet", 0));

        // The map built from the back intent shows the updated counters and gives cell 1, the
        // kafshet level, a new background and the aaa_2zemra image.
        Activity map = Robolectric.buildActivity(Nivelet_Activity.class, back).setup().get();
        AppRun.idle(3000);
        assertEquals("4", shown(map, R.id.mjalta_number));
        assertEquals("2", shown(map, R.id.copeza_number));
        ViewGroup cell = (ViewGroup) AppRun.cells(map).get(1);
        assertEquals(R.drawable.aaa_button_bg_v2, background(cell));
        assertEquals(R.drawable.aaa_2zemra, image((ImageView) ((ViewGroup) cell.getChildAt(1)).getChildAt(1)));
    }

    /**
     * Seeds one life, misses, and advances 3000 ms so the no-lives popup is up before a test
     * clicks it.
     */
    private Selektoni_fjalen_nga_teksti loseTheLastLife() throws Exception {
        state(1, "niveli_shtepia", "Fillestar");
        Selektoni_fjalen_nga_teksti exercise = answered(pool(word, trueFalse), false);
        assertEquals(0, lives());
        AppRun.idle(3000);
        return exercise;
    }

    @Test
    public void withNoLifeLeftTheVideoGivesOneLifeAndTheSameTestOrTheUserGoesBack() throws Exception {
        Selektoni_fjalen_nga_teksti exercise = loseTheLastLife();
        popup().findViewById(R.id.video_button).performClick();
        assertEquals(1, lives());
        Intent again = next(exercise);
        // filterEquals ignores extras, so the extras are compared separately to show that the very
        // same test restarts.
        assertTrue(again.filterEquals(exercise.getIntent()));
        assertEquals(exercise.getIntent().getExtras().toString(), again.getExtras().toString());
        assertTrue(exercise.isFinishing());

        Selektoni_fjalen_nga_teksti other = loseTheLastLife();
        popup().findViewById(R.id.back_button).performClick();
        Intent back = next(other);
        assertEquals(MAP, back.getComponent().getClassName());
        assertEquals("Fillestar", back.getStringExtra("Activity_string"));
        // Going back stores 0 for the level's hearts; the -1 default shows that a value was
        // written.
        assertEquals(0, prefs("diamonds_shared").getInt("hearts_finished_niveli_shtepia", -1));
    }

    @Test
    public void exitAndBackAskFirstNoStaysYesReturnsToTheMap() throws Exception {
        state(3, "null", "Avancuar");
        Selektoni_fjalen_nga_teksti exercise = start(Selektoni_fjalen_nga_teksti.class, pool(word), 0);
        ((ViewGroup) exercise.findViewById(R.id.koka)).getChildAt(0).performClick();
        // The first child of koka opened a dialog with yes and no buttons; no closes it and leaves
        // the exercise running with nothing started.
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.no).performClick();
        assertFalse(ask.isShowing());
        assertFalse(exercise.isFinishing());
        assertNull(next(exercise));

        // A seeded 2 makes this yes the third ad opportunity, so the counter returns to 0 on the
        // way back to the map.
        prefs("Adsatpopup").edit().putInt("ads_int", 2).commit();
        exercise.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(0, prefs("Adsatpopup").getInt("ads_int", -1));
        Intent back = next(exercise);
        assertEquals(MAP, back.getComponent().getClassName());
        assertEquals("Avancuar", back.getStringExtra("Activity_string"));
        assertTrue(exercise.isFinishing());
    }

    @Test
    @Config(shadows = ShadowResourceNames.class)
    public void everyExerciseReleasesItsPlayersWhenItIsDestroyed() throws Exception {
        String[] exercises = {"Cila_Fjale_Eshte_Vendosur_Gabim", "Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte", "Krahaso_zerin",
                "Krijo_Fjaline_Qe_e_Degjon", "Perkthe_Fjalen", "Perkthe_Fjaline", "Qka_Shihni_Ne_Foto", "Selekto_Fjalet_Eduhur",
                "Selekto_Parashtesen_e_Sakte", "Selekto_te_njejtat", "Selektoni_Karakteret_Qe_Mungojn", "Selektoni_True_False",
                "Selektoni_fjalen_nga_teksti", "Selektoni_foton_e_duhur", "Terhiq_Foton_Mbi_Fjale", "Vendos_Fjalen_Ne_Vendin_E_Duhur"};
        for (String klasa : exercises) {
            state(3, "null", "Fillestar");
            // Each class sits in a subpackage named like itself under this test's package, and
            // asSubclass fails at once if the class is not an Activity.
            Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + klasa + "." + klasa).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, AppRun.exercise(type, AppRun.testsOf(klasa), 0)).setup();
            // The full teardown runs before any field is inspected, so each player is checked in
            // its state after destroy.
            controller.pause().stop().destroy();
            int players = 0;
            // getDeclaredFields sees only fields of the class itself, so players held in a
            // superclass are not counted; setAccessible lets private fields be read.
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.getType() == MediaPlayer.class && field.get(controller.get()) != null) {
                    // END is the state a released MediaPlayer is in; the message names the class
                    // and the field, so a failure points at the player left open.
                    assertEquals(klasa + "." + field.getName(), ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) field.get(controller.get())).getState());
                    players++;
                }
            }
            // Null players are skipped, but each class must hold at least 3 non-null ones, so a
            // class that never creates its players still fails.
            assertTrue(klasa, players >= 3);
        }
    }
}
