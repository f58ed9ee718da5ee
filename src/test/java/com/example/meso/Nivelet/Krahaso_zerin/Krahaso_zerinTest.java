/*
 * Robolectric tests for the speaking exercise: it shows the phrase and can play it, and the
 * microphone asks a German speech recogniser what was said. The heard text goes under the
 * microphone, green when it counts as right and red when not. Each wrong phrase drops a flower,
 * and the third wrong phrase uses up the flowers. Each test calls start first with its own life
 * count. The helpers then tap the microphone and feed back a result, as a device would, and read
 * the popup and the flower icon.
 */
package com.example.meso.Nivelet.Krahaso_zerin;

import static com.example.meso.Nivelet.ExerciseRun.lives;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.meso.Nivelet.ExerciseRun;
import com.example.meso.AppRun;
import com.example.meso.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Krahaso_zerinTest {

    /**
     * Gets every MediaPlayer that is created, through the listener set in start; the play button's
     * player is the first entry.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private JSONArray tests;
    private Krahaso_zerin activity;

    private void start(int lives) throws Exception {
        AppRun.hostMedia();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ExerciseRun.prefs("diamonds_shared").edit().putInt("diamonds", lives).commit();
        tests = AppRun.testsOf("Krahaso_zerin");
        activity = ExerciseRun.start(Krahaso_zerin.class, tests, 0);
    }

    /** Taps the microphone and hands back what a German recogniser heard, as a device would. */
    private TextView say(String heard) {
        // The tap must start a speech recognition Intent for "de-DE". receiveResult then hands the
        // heard text back as the only entry of EXTRA_RESULTS.
        activity.findViewById(R.id.record_sound).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("de-DE", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(heard))));
        TextView shown = activity.findViewById(R.id.record_sound_text);
        assertEquals(heard, shown.getText().toString());
        return shown;
    }

    private String answer() {
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return ((TextView) popup.findViewById(R.id.saktPaSakte)).getText().toString();
    }

    /**
     * The resource id of the flower icon's drawable, which counts down from aaa_flower_3 to
     * aaa_flower_0.
     */
    private int flower() {
        return shadowOf(((ImageView) activity.findViewById(R.id.flower_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void thePhrasePlaysAndSayingItIsRight() throws Exception {
        start(3);
        // The phrase is the test's first pergjigjja_e_sakte, shown on the play button's label.
        String phrase = tests.getJSONObject(0).getJSONArray("pergjigjja_e_sakte").getString(0);
        assertEquals(phrase, ((TextView) activity.findViewById(R.id.play_sound_text)).getText().toString());
        // The play button creates the first player, on the raw resource named by the first
        // sound_sakt, and starts it.
        activity.findViewById(R.id.play_sound).performClick();
        MediaPlayer sound = players.get(0);
        assertEquals(activity.getResources().getIdentifier(tests.getJSONObject(0).getJSONArray("sound_sakt").getString(0),
                "raw", activity.getPackageName()), shadowOf(sound).getSourceResId());
        assertTrue(sound.isPlaying());

        // The phrase in lower case still counts as right: the text turns green #248f24 and the
        // microphone is disabled, so there are no more tries.
        TextView heard = say(phrase.toLowerCase());
        assertEquals(Color.parseColor("#248f24"), heard.getCurrentTextColor());
        assertFalse(activity.findViewById(R.id.record_sound).isEnabled());
        // The result popup appears 500 ms after the answer. 3000 ms after that, the next exercise
        // starts with one test fewer.
        AppRun.idle(500);
        assertEquals(activity.getString(R.string.fjala_sakte), answer());
        AppRun.idle(3000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(tests.length() - 1, new JSONArray(next.getStringExtra("Testet")).length());
    }

    @Test
    public void wrongPhrasesCostFlowersThenTheLastLifeAndOfferTheVideo() throws Exception {
        // With one life, the flowers start at 3. Each wrong phrase colours the text red #b30000
        // and takes a flower. After two misses the microphone still works. The third miss leaves
        // aaa_flower_0 and disables it.
        start(1);
        assertEquals(R.drawable.aaa_flower_3, flower());
        TextView heard = say("Guten Abend");
        assertEquals(Color.parseColor("#b30000"), heard.getCurrentTextColor());
        assertEquals(R.drawable.aaa_flower_2, flower());
        say("Gute Nacht");
        assertTrue(activity.findViewById(R.id.record_sound).isEnabled());
        say("Hallo");
        assertEquals(R.drawable.aaa_flower_0, flower());
        assertFalse(activity.findViewById(R.id.record_sound).isEnabled());
        AppRun.idle(500);
        assertEquals(activity.getString(R.string.fjala_gabim), answer());
        // Spending the last flowers also spends the last life, from 1 to 0.
        assertEquals(0, lives());

        AppRun.idle(3000);
        // With no life left, nothing opens next. The video button restores one life and restarts
        // the exercise with the same Testet.
        assertNull(shadowOf(activity).getNextStartedActivity());
        View offer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        offer.findViewById(R.id.video_button).performClick();
        assertEquals(1, lives());
        assertEquals(activity.getIntent().getStringExtra("Testet"), shadowOf(activity).getNextStartedActivity().getStringExtra("Testet"));
    }

    @Test
    public void withoutARecogniserTheAppSaysSo() throws Exception {
        start(3);
        // Set before the tap, so Robolectric refuses to start the recogniser Intent, which no
        // activity handles, and the app shows its toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.record_sound).performClick();
        assertEquals(activity.getString(R.string.mevjenkeq_paisjajuaj_nukmbeshtetnjohjenezerit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileTheAnswersStepsWaitOpensOnlyTheMap() throws Exception {
        start(3);
        say(tests.getJSONObject(0).getJSONArray("pergjigjja_e_sakte").getString(0));
        // A right answer moves on at 500 + 3000 = 3500 ms. Leaving at 2900 ms and letting 1000 ms
        // more pass must start the map only.
        AppRun.idle(2900);
        ExerciseRun.leaveBeforeTheNextStep(activity, 1000);
    }
}
