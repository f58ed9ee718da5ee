/*
 * Robolectric tests for the study screen, a ViewPager with one slide per test. Each slide shows an
 * explanation, a native word, an answer line, and an optional photo and play or record button.
 * study opens the screen with the same extras the level map sends. tap presses a button and lets
 * 500 ms pass so the page move settles. slide finds the child that is laid out at a page. With
 * these, the tests check the page count for each difficulty, how explanations and answers are put
 * together, sound playback and player release, speech recognition, the dots and the prev and next
 * buttons, finishing, and the counter behind the interstitial shown on every third opening. A last
 * test sweeps every page of every level file.
 */
package com.example.meso.Nivelet.Meso_Fjalet_E_Testit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.example.meso.AppRun;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The study screen: one slide per test of the level's difficulty and the easier ones. */
@RunWith(RobolectricTestRunner.class)
public class Meso_Fjalet_E_TestitTest {

    /**
     * Ordered from easiest up, because a difficulty also shows every easier one, so the counts add
     * up in this order.
     */
    private static final String[] DIFFICULTIES = {"fillestar", "mesatar", "avancuar"};

    @Before
    public void host() {
        AppRun.hostMedia();
    }

    /** Opens the screen with the extras Nivelet.goToMesoPage sends. */
    private static Meso_Fjalet_E_Testit study(String levelFile, String difficulty) {
        // niveli carries the difficulty and niveli_string the level file's asset name.
        Intent intent = new Intent(AppRun.context(), Meso_Fjalet_E_Testit.class)
                .putExtra("niveli", difficulty).putExtra("niveli_string", levelFile);
        return Robolectric.buildActivity(Meso_Fjalet_E_Testit.class, intent).setup().get();
    }

    private static ViewPager pager(Meso_Fjalet_E_Testit screen) {
        return screen.findViewById(R.id.slideViewPapaer);
    }

    /**
     * The 500 ms idle after each click lets the pager finish its move before the next click or the
     * slide lookup.
     */
    private static void tap(Meso_Fjalet_E_Testit screen, int button, int times) {
        for (int i = 0; i < times; i++) {
            screen.findViewById(button).performClick();
            AppRun.idle(500);
        }
    }

    /** The slide laid out at the given page (the pager places page i at i widths). */
    private static View slide(Meso_Fjalet_E_Testit screen, int page) {
        // The pager keeps only pages near the current one as children, each laid out at page times
        // the pager width, so a page far from the current one throws. This is why the tests tap to
        // a page before reading it.
        ViewPager pager = pager(screen);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == page * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("page " + page + " is not laid out");
    }

    private static String text(View slide, int id) {
        return ((TextView) slide.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return AppRun.context().getString(id);
    }

    /**
     * The interstitial counter in Adsatpopup, or -1 if it was never written.
     */
    private static int ads() {
        return AppRun.context().getSharedPreferences("Adsatpopup", Context.MODE_PRIVATE).getInt("ads_int", -1);
    }

    @Test
    public void itPagesThroughTheTestsOfTheDifficultyAndTheEasierOnes() throws Exception {
        JSONObject file = AppRun.asset("niveli_kafshet");
        int total = 0;
        for (String difficulty : DIFFICULTIES) {
            JSONArray tests = file.getJSONArray(difficulty);
            // total adds each difficulty to the ones before it. For example, mesatar shows the
            // fillestar tests plus its own.
            total += tests.length();
            Meso_Fjalet_E_Testit screen = study("niveli_kafshet", difficulty);
            assertEquals(total, pager(screen).getAdapter().getCount());
            // The last page holds the last test of this difficulty.
            tap(screen, R.id.nextBtn, total - 1);
            assertEquals(tests.getJSONObject(tests.length() - 1).getJSONArray("pyetja").getString(0),
                    text(slide(screen, total - 1), R.id.fjala_amtare));
        }
    }

    @Test
    public void aSlideShowsTheExplanationOfItsTypeTheAnswerAndWordLinesAndThePhoto() {
        // niveli_kafshet, third test: Qka_Shihni_Ne_Foto "kali" -> "das Pferd" with foto_kali and no sound.
        Meso_Fjalet_E_Testit screen = study("niveli_kafshet", "fillestar");
        tap(screen, R.id.nextBtn, 2);
        View slide = slide(screen, 2);
        // The explanation is p1, the quoted question, p2, the quoted answer and p3, joined by
        // spaces.
        assertEquals(str(R.string.Qka_Shihni_Ne_Foto_p1) + " \"kali\" " + str(R.string.Qka_Shihni_Ne_Foto_p2)
                + " \"das Pferd\" " + str(R.string.Qka_Shihni_Ne_Foto_p3), text(slide, R.id.shpjegimi));
        assertEquals("kali", text(slide, R.id.fjala_amtare));
        assertEquals("das Pferd", text(slide, R.id.pershkrimi));
        ImageView photo = slide.findViewById(R.id.test_image);
        // This test has a photo and no sound, so the photo shows foto_kali and the play button is
        // gone.
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals(R.drawable.foto_kali, shadowOf(photo.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, slide.findViewById(R.id.play_sound_image).getVisibility());
    }

    @Test
    public void answersOfSeveralWordsAreJoinedAndSkaHidesTheAnswerLine() {
        Meso_Fjalet_E_Testit screen = study("niveli_kafshet", "mesatar");
        // Selektoni_foton_e_duhur has the answer "ska": no answer line.
        assertEquals(View.GONE, slide(screen, 0).findViewById(R.id.pershkrimi).getVisibility());
        // Selekto_Parashtesen_e_Sakte pairs each article with its noun.
        tap(screen, R.id.nextBtn, 3);
        View slide = slide(screen, 3);
        // The answer's words are joined with ", ". The explanation pairs each article with its
        // noun without quotes, and quotes the joined native words.
        assertEquals("der, die, das", text(slide, R.id.pershkrimi));
        assertEquals("Hund (qen), Katze (mace), Pferd (kalë)", text(slide, R.id.fjala_amtare));
        assertEquals(str(R.string.Selekto_Parashtesen_e_Sakte_p1) + " der Hund (qen), die Katze (mace), das Pferd (kalë) "
                + str(R.string.Selekto_Parashtesen_e_Sakte_p2) + " \"qeni, macja, kali\"", text(slide, R.id.shpjegimi));
        assertEquals(View.GONE, slide.findViewById(R.id.test_image).getVisibility());
    }

    @Test
    public void pairsAndTrueFalseExplanationsDropTheQuotesOfTheirWords() {
        // niveli_pershendetjet fillestar: Selektoni_True_False first, Selekto_te_njejtat fourth.
        Meso_Fjalet_E_Testit screen = study("niveli_pershendetjet", "fillestar");
        assertEquals(str(R.string.Selektoni_True_False_p1) + " \"Mirëdita - Guten Tag\" " + str(R.string.Selektoni_True_False_p2),
                text(slide(screen, 0), R.id.shpjegimi));
        tap(screen, R.id.nextBtn, 3);
        // The pair explanation is p1, the number of pairs (4 here), p2, and then the German -
        // Albanian pairs joined by ", " without quotes.
        assertEquals(str(R.string.Selekto_te_njejtat_p1) + " 4 " + str(R.string.Selekto_te_njejtat_p2)
                        + " Hallo - Përshëndetje, Guten Tag - Mirëdita, Gute Nacht - Natën e mirë, Auf Wiedersehen - Mirupafshim",
                text(slide(screen, 3), R.id.shpjegimi));
    }

    @Test
    public void thePlayButtonPlaysTheSoundTheTestNamesAndEachNewPlayerReleasesTheLast() {
        // niveli_fjalite, second test: Perkthe_Fjaline with zeri_ich_bin_student.
        Intent intent = new Intent(AppRun.context(), Meso_Fjalet_E_Testit.class)
                .putExtra("niveli", "fillestar").putExtra("niveli_string", "niveli_fjalite");
        // The controller is kept so the screen can be destroyed at the end, and the last player
        // checked.
        ActivityController<Meso_Fjalet_E_Testit> controller = Robolectric.buildActivity(Meso_Fjalet_E_Testit.class, intent).setup();
        Meso_Fjalet_E_Testit screen = controller.get();
        tap(screen, R.id.nextBtn, 1);
        View slide = slide(screen, 1);
        assertEquals(View.GONE, slide.findViewById(R.id.test_image).getVisibility());
        View play = slide.findViewById(R.id.play_sound_image);
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        // The click creates a player in the adapter's sound field, on zeri_ich_bin_student, and
        // starts it.
        ShadowMediaPlayer player = shadowOf(((SliderAdapter) pager(screen).getAdapter()).sound);
        assertEquals(R.raw.zeri_ich_bin_student, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // A second click releases the first player (END) and puts a new, started player in sound.
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        player = shadowOf(((SliderAdapter) pager(screen).getAdapter()).sound);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Destroying the screen releases the current player as well.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void theRecordButtonOfAFolTestAsksForSpeechRecognition() {
        // niveli_pershendetjet, second test: sound_sakt "fol" and no photo.
        Meso_Fjalet_E_Testit screen = study("niveli_pershendetjet", "fillestar");
        tap(screen, R.id.nextBtn, 1);
        // On a "fol" slide, the button shows aaa_record_sound instead of a play icon. Tapping it
        // starts speech recognition for a result, with request code 100 and the language from
        // emri_gjuhes_speach_text.
        ImageView record = slide(screen, 1).findViewById(R.id.play_sound_image);
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(R.drawable.aaa_record_sound, shadowOf(record.getDrawable()).getCreatedFromResId());

        record.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals(100, asked.requestCode);
        assertEquals(str(R.string.emri_gjuhes_speach_text), asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test
    public void withoutASpeechRecognizerTheRecordButtonSaysSo() {
        // Set before the screen opens, so the recogniser Intent fails to resolve. The app shows
        // its toast and the screen stays open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Meso_Fjalet_E_Testit screen = study("niveli_pershendetjet", "fillestar");
        tap(screen, R.id.nextBtn, 1);
        slide(screen, 1).findViewById(R.id.play_sound_image).performClick();
        assertEquals(str(R.string.mevjenkeq_paisjajuaj_nukmbeshtetnjohjenezerit), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theDotsFollowThePageAndPreviousAndNextMove() {
        Meso_Fjalet_E_Testit screen = study("niveli_shtepia", "mesatar");
        LinearLayout dots = screen.findViewById(R.id.dotsLayout);
        View prev = screen.findViewById(R.id.prevBtn);
        // niveli_shtepia at mesatar gives 5 pages, one dot each. prev is hidden on page 0.
        assertEquals(5, dots.getChildCount());
        assertEquals(View.INVISIBLE, prev.getVisibility());

        tap(screen, R.id.nextBtn, 2);
        assertEquals(2, pager(screen).getCurrentItem());
        assertEquals(View.VISIBLE, prev.getVisibility());
        for (int i = 0; i < dots.getChildCount(); i++) {
            int colour = ((TextView) dots.getChildAt(i)).getCurrentTextColor();
            // The current page's dot is #FFB3B2B2, and every other dot is #FFF4B05D.
            assertEquals(i == 2 ? Color.parseColor("#FFB3B2B2") : Color.parseColor("#FFF4B05D"), colour);
        }

        // Going back two pages returns to page 0, where prev hides again and dot 0 takes the
        // current colour.
        tap(screen, R.id.prevBtn, 2);
        assertEquals(0, pager(screen).getCurrentItem());
        assertEquals(View.INVISIBLE, prev.getVisibility());
        assertEquals(Color.parseColor("#FFB3B2B2"), ((TextView) dots.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void onTheLastPageNextReadsFinishAndClosesTheScreen() {
        Meso_Fjalet_E_Testit screen = study("niveli_ushqimi", "fillestar");
        TextView next = screen.findViewById(R.id.nextBtn);
        // niveli_ushqimi at fillestar has three pages. On page 1 the button reads next_test. On
        // page 2, the last, it reads finish_test, and pressing it once more finishes the screen.
        tap(screen, R.id.nextBtn, 1);
        assertEquals(str(R.string.next_test), next.getText().toString());
        assertFalse(screen.isFinishing());

        tap(screen, R.id.nextBtn, 1);
        assertEquals(str(R.string.finish_test), next.getText().toString());
        assertFalse(screen.isFinishing());
        tap(screen, R.id.nextBtn, 1);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backClosesTheScreen() {
        Meso_Fjalet_E_Testit screen = study("niveli_shkolla", "avancuar");
        // Back alone finishes the screen, with no confirmation.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void everyThirdExitPassesTheInterstitialAndStillCloses() {
        // Each screen counts once as it opens: 1, 2, then the third is due and the count starts again.
        int[] counts = new int[3];
        // Exits alternate between Back and next past the last page, so both ways are shown to
        // finish the screen when the interstitial is due.
        for (int exit = 0; exit < 3; exit++) {
            Meso_Fjalet_E_Testit screen = study("niveli_ushqimi", "mesatar");
            counts[exit] = ads();
            assertEquals(exit == 2, screen.popUpCounter.isReadyToShow());
            if (exit == 1) {
                tap(screen, R.id.nextBtn, pager(screen).getAdapter().getCount());
            } else {
                screen.onBackPressed();
            }
            assertTrue(screen.isFinishing());
        }
        assertEquals("1 2 0", counts[0] + " " + counts[1] + " " + counts[2]);
        // The fourth opening counts 1 again, so it is not ready.
        assertFalse(study("niveli_ushqimi", "mesatar").popUpCounter.isReadyToShow());
    }

    @Test
    public void everyTestOfEveryLevelFileOpensInThePager() throws Exception {
        JSONArray levels = AppRun.asset("nivelet").getJSONArray("nivelet");
        for (int l = 0; l < levels.length(); l++) {
            String name = levels.getJSONObject(l).getString("json_file");
            JSONObject file = AppRun.asset(name);
            int total = 0;
            for (String difficulty : DIFFICULTIES) {
                total += file.getJSONArray(difficulty).length();
            }
            // avancuar includes every easier difficulty, so the pager must hold every test in the
            // file.
            Meso_Fjalet_E_Testit screen = study(name, "avancuar");
            assertEquals(name, total, pager(screen).getAdapter().getCount());
            for (int page = 0; page < total; page++) {
                View slide = slide(screen, page);
                // Every page must have a non-empty explanation.
                assertNotEquals(name + " " + page, "", text(slide, R.id.shpjegimi));
                View play = slide.findViewById(R.id.play_sound_image);
                if (play.getVisibility() == View.VISIBLE) {
                    play.performClick();
                    // Either it asked for speech ("fol") or it plays a raw sound that exists.
                    if (shadowOf(screen).getNextStartedActivityForResult() == null) {
                        // A nonzero source id means a raw resource was found for the test's sound
                        // name.
                        assertNotEquals(name + " " + page, 0,
                                shadowOf(((SliderAdapter) pager(screen).getAdapter()).sound).getSourceResId());
                    }
                }
                ImageView photo = slide.findViewById(R.id.test_image);
                if (photo.getVisibility() == View.VISIBLE) {
                    // A visible photo must have a drawable, so the named image resource exists.
                    assertNotNull(name + " " + page, photo.getDrawable());
                }
                tap(screen, R.id.nextBtn, 1);
            }
            // The last next, pressed after the final page, must close the screen.
            assertTrue(name, screen.isFinishing());
        }
    }
}
