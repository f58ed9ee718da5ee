/*
 * Checks the level map activity. The toolbar shows the difficulty name, honey (mjalta) and cups
 * (copeza) from toolbar_memory, and the daily streak from flaka_data and flaka_num. The drawer
 * switches difficulty only when the easier difficulty has enough cups, and it also opens
 * statistics and info dialogs, sharing, a link to the other-language app, and weekly reminders per
 * weekday. Back asks before closing. Most tests write preferences first and then open a fresh map
 * with AppRun.openMap, so the values are in place when the map is built.
 */
package com.example.meso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Nivelet_ActivityTest {

    /**
     * The preferences the tests seed before opening a map; values written here show up on the next
     * map opened.
     */
    private SharedPreferences toolbar;

    @Before
    public void host() {
        AppRun.hostMedia();
        toolbar = AppRun.context().getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);
    }

    /** Taps a drawer item as the drawer does: it checks the item, then tells the activity. */
    private void tapDrawer(Nivelet_Activity map, int id) {
        // Mirrors the drawer's own order: the item is checked before the activity hears of it. A
        // refused switch can then be seen by whether the activity puts the check back.
        NavigationView drawer = map.findViewById(R.id.nav_view);
        MenuItem item = drawer.getMenu().findItem(id);
        if (item.isCheckable()) {
            item.setChecked(true);
        }
        map.onNavigationItemSelected(item);
        // 3000 ms lets any delayed popup or rebuild finish before the test looks.
        AppRun.idle(3000);
    }

    private String text(Object holder, int id) {
        // Dialogs and views both provide findViewById, so either kind of holder can be read.
        View view = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((View) holder).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private String daysAgo(int days) {
        // Gives the day N days before today in dd/MM/yyyy form, the form written to flaka_data.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        return new SimpleDateFormat("dd/MM/yyyy").format(day.getTime());
    }

    private String streakAfter(String lastDay, int streak) {
        // With null nothing is written, so the map sees whatever streak is already stored.
        if (lastDay != null) {
            toolbar.edit().putString("flaka_data", lastDay).putInt("flaka_num", streak).commit();
        }
        return text(AppRun.openMap("Fillestar").getWindow().getDecorView(), R.id.flaka_number);
    }

    @Test
    public void toolbarShowsTheDifficultyWithItsHoneyAndCups() {
        Nivelet_Activity map = AppRun.openMap("Fillestar");
        View screen = map.getWindow().getDecorView();
        assertEquals(map.getString(R.string.niveli_fillestar), text(screen, R.id.niveli_emri));
        // With nothing written for Fillestar, the toolbar shows 3 honey and 1 cup.
        assertEquals("3", text(screen, R.id.mjalta_number));
        assertEquals("1", text(screen, R.id.copeza_number));

        // The counts are kept per difficulty, under keys with its suffix.
        toolbar.edit().putInt("mjalta_mesatar", 5).putInt("copeza_mesatar", 4).commit();
        screen = AppRun.openMap("Mesatar").getWindow().getDecorView();
        assertEquals("5", text(screen, R.id.mjalta_number));
        assertEquals("4", text(screen, R.id.copeza_number));
    }

    @Test
    public void dailyStreakGrowsOnTheNextDayOnly() {
        // Trace: no stored day shows 1; today with 4 stays 4 with no toast; yesterday with 4
        // becomes 5 and shows the flaka_design toast; three days ago with 5 falls back to 1.
        assertEquals("1", streakAfter(null, 0));
        assertNull(ShadowToast.getLatestToast());

        assertEquals("4", streakAfter(daysAgo(0), 4));
        assertNull(ShadowToast.getLatestToast());

        assertEquals("5", streakAfter(daysAgo(1), 4));
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(R.id.flaka_design, toast.getView().getId());

        assertEquals("1", streakAfter(daysAgo(3), 5));
    }

    @Test
    public void goingUpNeedsHalfTheLevelsInCups() {
        Nivelet_Activity map = AppRun.openMap("Fillestar");
        NavigationView drawer = map.findViewById(R.id.nav_view);
        tapDrawer(map, R.id.niveli_mesatar);

        // Six levels make getNumberOfLevels() 4, so 2 cups are needed and 1 is missing.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The missing-cups count is shown with a trailing space.
        assertEquals("1 ", text(popup, R.id.copeza_count));
        assertTrue(text(popup, R.id.info).contains("fillestar"));
        // The refused switch leaves Fillestar checked and its name in the toolbar.
        assertTrue(drawer.getMenu().getItem(0).isChecked());
        assertFalse(drawer.getMenu().getItem(1).isChecked());
        assertEquals(map.getString(R.string.niveli_fillestar), text(map.getWindow().getDecorView(), R.id.niveli_emri));
    }

    @Test
    public void theThirdDifficultyIsGatedByTheCupsOfTheMiddleOne() {
        // 9 Fillestar cups clear the first gate, but 1 Mesatar cup does not, so the popup names
        // mesatar.
        toolbar.edit().putInt("copeza_fillestar", 9).putInt("copeza_mesatar", 1).commit();
        tapDrawer(AppRun.openMap("Fillestar"), R.id.niveli_avancuar);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(text(popup, R.id.info).contains("mesatar"));
    }

    @Test
    public void switchingRebuildsTheMapForTheNewDifficulty() throws Exception {
        toolbar.edit().putInt("copeza_fillestar", 2).putInt("mjalta_mesatar", 7).commit();
        // The lock key joins "isLocked_", the second level's json_file from the nivelet asset and
        // the difficulty. Only the Mesatar key is written, so the second cell's tag differs
        // between the two difficulties.
        String second = AppRun.asset("nivelet").getJSONArray("nivelet").getJSONObject(1).getString("json_file");
        AppRun.context().getSharedPreferences("shared_level", Context.MODE_PRIVATE).edit()
                .putBoolean("isLocked_" + second + "Mesatar", false).commit();
        Nivelet_Activity map = AppRun.openMap("Fillestar");
        // 2 Fillestar cups are the 2 the comment above says Mesatar needs, so the switch goes
        // through.
        assertTrue((Boolean) AppRun.cells(map).get(1).getTag());

        tapDrawer(map, R.id.niveli_mesatar);
        List<View> cells = AppRun.cells(map);
        assertFalse((Boolean) cells.get(1).getTag());
        // After the rebuild, the first cell has the aaa_button_bg_v2 background.
        assertEquals(R.drawable.aaa_button_bg_v2, shadowOf(cells.get(0).getBackground()).getCreatedFromResId());
        View screen = map.getWindow().getDecorView();
        assertEquals(map.getString(R.string.niveli_mesatar), text(screen, R.id.niveli_emri));
        assertEquals("7", text(screen, R.id.mjalta_number));
        NavigationView drawer = map.findViewById(R.id.nav_view);
        android.widget.ImageView header = drawer.getHeaderView(0).findViewById(R.id.fotoLevel);
        assertEquals(R.drawable.aaa_niveli_mesatar_icon, shadowOf(header.getDrawable()).getCreatedFromResId());

        // Going back to an easier difficulty needs no cups.
        tapDrawer(map, R.id.niveli_fillestar);
        assertEquals(map.getString(R.string.niveli_fillestar), text(screen, R.id.niveli_emri));
        // Each switch replaces the banner's ad view.
        assertEquals(1, ((ViewGroup) map.findViewById(R.id.banner)).getChildCount());
    }

    @Test
    public void statisticsShowEachDifficultyAndClose() {
        toolbar.edit().putInt("mjalta_avancuar", 6).putInt("copeza_mesatar", 2).commit();
        Nivelet_Activity map = AppRun.openMap("Fillestar");
        tapDrawer(map, R.id.statistic_app);
        Dialog stats = ShadowDialog.getLatestDialog();
        // Unwritten counts show the same defaults as the toolbar (3 honey, 1 cup); written ones
        // show their stored values.
        assertEquals("3", text(stats, R.id.niveli_fillestar_mjalta_textView));
        assertEquals("1", text(stats, R.id.niveli_fillestar_kupeza_textView));
        assertEquals("2", text(stats, R.id.niveli_mesatar_kupeza_textView));
        assertEquals("6", text(stats, R.id.niveli_avancuar_mjalta_textView));
        for (int id : new int[]{R.id.niveli_fillestar_mjalta_textView, R.id.niveli_avancuar_kupeza_textView, R.id.close_statistic_popup}) {
            AppRun.assertShownWhole(stats.findViewById(id));
        }
        // The close button dismisses the statistics dialog; the info dialog is checked the same
        // way below.
        stats.findViewById(R.id.close_statistic_popup).performClick();
        assertFalse(stats.isShowing());

        tapDrawer(map, R.id.info_app);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        info.findViewById(R.id.close_infoapp_popup).performClick();
        assertFalse(info.isShowing());
    }

    @Test
    public void shareAndTheOtherLanguageOpenTheirIntents() {
        Nivelet_Activity map = AppRun.openMap("Fillestar");
        tapDrawer(map, R.id.share_app);
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(map.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(map.getString(R.string.share_body_url), send.getStringExtra(Intent.EXTRA_TEXT));

        tapDrawer(map, R.id.meso_gjuhen_ndryshe);
        Intent view = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(map.getString(R.string.linki_apittjeter), view.getDataString());
    }

    /**
     * Checking a weekday's switch opens a time picker. It is set to hour and minute and confirmed
     * with its positive button.
     */
    private void pickTime(Dialog reminders, int switchId, int hour, int minute) {
        ((Switch) reminders.findViewById(switchId)).setChecked(true);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void eachWeekdayHasItsOwnReminder() throws Exception {
        Nivelet_Activity map = AppRun.openMap("Fillestar");
        tapDrawer(map, R.id.notification_app);
        Dialog reminders = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.switch_id_monday, R.id.switch_id_tuesday, R.id.monday_time}) {
            AppRun.assertShownWhole(reminders.findViewById(id));
        }
        pickTime(reminders, R.id.switch_id_monday, 9, 7);
        pickTime(reminders, R.id.switch_id_tuesday, 18, 30);
        // Hours are not padded but minutes are: 9 and 7 show as "9:07".
        assertEquals("9:07", text(reminders, R.id.monday_time));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) map.getSystemService(Context.ALARM_SERVICE));
        // One alarm per checked weekday, each repeating every 7 days at its own day and hour.
        assertEquals(2, alarms.getScheduledAlarms().size());
        Calendar when = Calendar.getInstance();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
            when.setTimeInMillis(alarm.getTriggerAtMs());
            int day = when.get(Calendar.DAY_OF_WEEK);
            assertEquals(day == Calendar.MONDAY ? 9 : 18, when.get(Calendar.HOUR_OF_DAY));
            assertTrue(day == Calendar.MONDAY || day == Calendar.TUESDAY);
        }

        ((Switch) reminders.findViewById(R.id.switch_id_monday)).setChecked(false);
        // Unchecking Monday clears its time text and cancels its alarm, leaving only Tuesday's.
        assertEquals("", text(reminders, R.id.monday_time));
        assertEquals(1, alarms.getScheduledAlarms().size());
        when.setTimeInMillis(alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        assertEquals(Calendar.TUESDAY, when.get(Calendar.DAY_OF_WEEK));

        // The saved times come back when the popup opens again; the alarm that is left fires.
        tapDrawer(map, R.id.notification_app);
        // The switches and times read back as saved: Tuesday on at 18:30, Monday off.
        assertTrue(((Switch) reminders.findViewById(R.id.switch_id_tuesday)).isChecked());
        assertFalse(((Switch) reminders.findViewById(R.id.switch_id_monday)).isChecked());
        assertEquals("18:30", text(reminders, R.id.tuesday_time));

        // Sending the alarm's PendingIntent, then idling, runs what it targets and posts one
        // notification.
        alarms.getScheduledAlarms().get(0).operation.send();
        AppRun.idle(10);
        NotificationManager notifications = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification reminder = posted.get(0);
        // The notification's content intent opens Welcome.
        assertEquals(Welcome.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeClosingTheApp() {
        Nivelet_Activity map = AppRun.openMap("Fillestar");
        // Back shows a confirm dialog first. "No" dismisses it and keeps the map open.
        map.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(map.getString(R.string.mbylle_aplikacionin), text(ask, R.id.txt_dia));
        ask.findViewById(R.id.no).performClick();
        assertFalse(ask.isShowing());
        assertFalse(map.isFinishing());

        // "Yes" in a second dialog finishes the activity.
        map.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(map.isFinishing());
    }
}
