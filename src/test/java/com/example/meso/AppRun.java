package com.example.meso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the tests share: the host's part under Robolectric, and ways into the app's screens. */
public final class AppRun {

    private AppRun() {
    }

    /** The host's part: MediaPlayer.create needs to know its sources under Robolectric. */
    public static void hostMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the map as Welcome does, with the difficulty in Activity_string, and lets its delays pass. */
    public static Nivelet_Activity openMap(String difficulty) {
        Intent intent = new Intent(context(), Nivelet_Activity.class).putExtra("Activity_string", difficulty);
        Nivelet_Activity map = Robolectric.buildActivity(Nivelet_Activity.class, intent).setup().get();
        idle(3000);
        return map;
    }

    /** Fails unless the laid-out view has a size and shows whole across the window it was opened in. */
    public static void assertShownWhole(View view) {
        Rect shown = new Rect();
        Assert.assertTrue(view + " is cut or has no width",
                view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth());
    }

    /** The map's level cells, in order: the views that carry their lock state as a Boolean tag. */
    public static List<View> cells(Activity map) {
        List<View> found = new ArrayList<>();
        collect(map.findViewById(R.id.horizontalScroll), found);
        return found;
    }

    private static void collect(View view, List<View> found) {
        if (view.getTag() instanceof Boolean) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    public static JSONObject asset(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("src/main/assets/" + name + ".json").toPath()),
                StandardCharsets.UTF_8));
    }

    /** Every test object of every level file whose klasa is the given one. */
    public static JSONArray testsOf(String klasa) throws Exception {
        JSONArray found = new JSONArray();
        JSONArray levels = asset("nivelet").getJSONArray("nivelet");
        for (int l = 0; l < levels.length(); l++) {
            JSONObject file = asset(levels.getJSONObject(l).getString("json_file"));
            for (String difficulty : new String[]{"fillestar", "mesatar", "avancuar"}) {
                JSONArray tests = file.getJSONArray(difficulty);
                for (int t = 0; t < tests.length(); t++) {
                    if (tests.getJSONObject(t).getString("klasa").equals(klasa)) {
                        found.put(tests.getJSONObject(t));
                    }
                }
            }
        }
        return found;
    }

    /** The Intent that Nivelet.startTest sends for the test at index of tests. */
    public static Intent exercise(Class<? extends Activity> type, JSONArray tests, int index) {
        return new Intent(context(), type)
                .putExtra("Testet", tests.toString())
                .putExtra("randomIndex", index)
                .putExtra("progressWidth", 40)
                .putExtra("totalTestet", tests.length())
                .putExtra("progresToAdd", 0);
    }
}
