/*
 * Shows the level strip for one of three levels, "Fillestar", "Mesatar" or "Avancuar", picked by
 * the "Activity_string" extra. Around the strip sit a toolbar with counters, a navigation drawer,
 * a daily streak and weekly reminder alarms. onCreate wires the drawer, dialogs and preference
 * files. playAnimation then builds the strip through Nivelet and posts delayed steps on the shared
 * handler that restore the scroll position, update the streak and replace the banner ad. A drawer
 * switch goes through goToLevel's unlock check, and runThread hands the switch to
 * ChangeLevelThread after 300 ms. Counters live in "toolbar_memory" under lower-case level keys,
 * and reminder times live in "notification".
 */
package com.example.meso;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.example.meso.Nivelet.Nivelet;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the drawer listener so onCreate can register the activity itself, and every drawer
 * tap lands in onNavigationItemSelected.
 */
public class Nivelet_Activity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Anchor view for the popup that showInfoPopup opens when a level is still locked.
     */
    private RelativeLayout relativi_kryesor;

    private Animation kosherja;
    /**
     * Played on the toolbar streak number and on the text of the streak toast.
     */
    private Animation bounce;

    TextView niveli_emri;
    TextView mjalta_number;

    TextView copeza_number;
    TextView copeza_number_header;

    /**
     * Level name as it arrived in the extra, then as changeLevel sets it; toolbar_settings gets
     * its lower-case form because the preference keys are lower-case.
     */
    String Activity_string;
    /**
     * Name of the level on screen. goToLevel compares it case-insensitively so that tapping the
     * shown level does nothing, and runThread passes it to ChangeLevelThread as the level being
     * left.
     */
    String currentLevel;

    /**
     * ScrollView made in code that wraps the level buttons inside horizontalScroll; playAnimation
     * empties it and re-adds it on every rebuild instead of making a new one.
     */
    private ScrollView content;

    TextView flaka_number;

    private RelativeLayout banner;

    private TimePickerDialog picker;

    /**
     * alarm and alarmIntent are rewritten by each switch toggle in pickup_metoda, so the cancel in
     * the off branch uses the PendingIntent built in that same callback.
     */
    private AlarmManager alarm;
    private PendingIntent alarmIntent;

    /**
     * The three popups are made once in onCreate and reused; each drawer tap sets their content
     * view again, which also rebinds the views they show.
     */
    private Dialog statisitc_layout;
    private Dialog infoapp_layout;
    private Dialog notification_layout;

    //Toolbar values
    private SharedPreferences shared_toolbar;
    /**
     * The editor and the reader point at the same file, so values written through apply() are read
     * back at once through shared_toolbar.
     */
    private SharedPreferences.Editor shared_toolbar_edit;

    //Notification variables
    private SharedPreferences shared_notification;
    private SharedPreferences.Editor shared_notification_editor;

    //Levels context variables
    private SharedPreferences shared_level;
    private SharedPreferences.Editor shared_level_edit;

    private FrameLayout.LayoutParams contentParams;
    private FrameLayout.LayoutParams imgParams;

    private ImageView fotoLevel;
    private ImageView bleta;

    private Intent intent;

    /**
     * Shared calendar that each reminder pick moves to the alarm's trigger time.
     */
    private final Calendar cldr = Calendar.getInstance();
    /**
     * Read once when the activity is constructed, so the time picker always opens at that hour and
     * minute, not at the time of the tap.
     */
    private int hour = cldr.get(Calendar.HOUR_OF_DAY);
    private int minutes = cldr.get(Calendar.MINUTE);

    /**
     * Level count taken from Nivelet in onCreate only; half of it, rounded down by integer
     * division, is the counter needed to open the next level.
     */
    private int numriNiveleve;

    MediaPlayer click_inapp;
    MediaPlayer correct_inapp;
    MediaPlayer incorrect_inapp;

    // The delayed steps of the level strip are posted here, so onDestroy can drop them.
    private final Handler handler = new Handler();
    // The banner's ad view; a level switch takes it down before adding the next one.
    private AdView adView;

    View header_main;
    private NavigationView navigationView;

    Boolean set_anim;


    //Flaka
    Date today = new Date();
    /**
     * today is fixed when the activity is made; formatting with dd/MM/yyyy and parsing back cuts
     * it to the start of that day for set_flakat's comparisons.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");


    public HorizontalScrollView horizontalScroll;

    /**
     * The shown level's "copeza_" counter, set by toolbar_settings with a default of 1; goToLevel
     * uses it as the previous level's counter when moving up one level.
     */
    private int numriCopzave = 0;
    /**
     * Shown level as 1 to 3; showInfoPopup uses levelNumber - 1 as the drawer item index, so the
     * drawer's first three items must stay in level order.
     */
    private int levelNumber = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.niveli_fillestar_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        //Vendoset sound button
        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        //Cakto nivelin qe hap aplikacioni
        Intent intent_nivelet = getIntent();
        // The extra is required: the level branches below call equalsIgnoreCase on it. A name that
        // matches none of the three builds no strip and leaves levelNumber at 1.
        Activity_string = intent_nivelet.getStringExtra("Activity_string");


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Only the open event is handled, and all it does is log; the toggle added below
                // is the listener that drives the toolbar icon.
                System.out.println("menu opened");
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        header_main = navigationView.inflateHeaderView(R.layout.niveli_fillestar_header_main);
        // The drawer header holds a second counter view that toolbar_settings fills with the same
        // "copeza_" value as the toolbar.
        copeza_number_header = header_main.findViewById(R.id.copeza_number_header);
        relativi_kryesor = findViewById(R.id.relativi_kryesor);


        kosherja = AnimationUtils.loadAnimation(this, R.anim.kosherja_animation);
        bounce = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState draws the toolbar icon to match the drawer's current open or closed state.
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        /*
        Mark the first level as selected
         */
        MenuItem item = navigationView.getMenu().getItem(0);
        item.setChecked(true);

        horizontalScroll = findViewById(R.id.horizontalScroll);

        statisitc_layout = new Dialog(this);
        infoapp_layout = new Dialog(this);
        notification_layout = new Dialog(this);

        statisitc_layout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoapp_layout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notification_layout.requestWindowFeature(Window.FEATURE_NO_TITLE);

        shared_toolbar_edit = getSharedPreferences("toolbar_memory", MODE_PRIVATE).edit();
        shared_toolbar = getSharedPreferences("toolbar_memory", MODE_PRIVATE);
        shared_notification_editor = getSharedPreferences("notification", MODE_PRIVATE).edit();
        shared_notification = getSharedPreferences("notification", MODE_PRIVATE);

        //Save levels context
        shared_level_edit = getSharedPreferences("shared_level", MODE_PRIVATE).edit();
        shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);

        // playAnimation sets the level on this Nivelet and takes its buttons. numriNiveleve is
        // read from the same object afterwards, once it has been given its level.
        Nivelet nivel = new Nivelet(this, horizontalScroll);


        // Wrap-content size, centred vertically, so the strip of buttons sits in the middle of the
        // horizontal scroller's height.
        contentParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        content = new ScrollView(this);
        contentParams.gravity = Gravity.CENTER_VERTICAL;
        content.setLayoutParams(contentParams);


        bleta = findViewById(R.id.bleta);
        fotoLevel = findViewById(R.id.fotoLevel);

        int image = 0;

        // Each branch sets levelNumber and the header image for the level, builds the strip, and
        // checks the matching drawer item. content must already exist here, since playAnimation
        // adds it to the scroller.
        if (Activity_string.equalsIgnoreCase("Fillestar")) {

            levelNumber = 1;
            image = R.drawable.aaa_niveli_fillestar_icon;

            playAnimation(nivel, Activity_string, image);
            MenuItem firstLevel = navigationView.getMenu().getItem(0);

            firstLevel.setChecked(true);

        } else if (Activity_string.equalsIgnoreCase("Mesatar")) {

            levelNumber = 2;
            image = R.drawable.aaa_niveli_mesatar_icon;
            playAnimation(nivel, Activity_string, image);

            MenuItem secondLevel = navigationView.getMenu().getItem(1);

            secondLevel.setChecked(true);

        } else if (Activity_string.equalsIgnoreCase("Avancuar")) {

            image = R.drawable.aaa_niveli_avancuar_icon;
            levelNumber = 3;
            playAnimation(nivel, Activity_string, image);


            MenuItem thirdLevel = navigationView.getMenu().getItem(2);

            thirdLevel.setChecked(true);
        }


        // Lower-casing gives the key suffix, e.g. "Mesatar" reads "mjalta_mesatar" and
        // "copeza_mesatar".
        toolbar_settings(Activity_string.toLowerCase());


        currentLevel = Activity_string;

        // Read only here, not in changeLevel, so the unlock threshold stays the start level's
        // count after a switch.
        numriNiveleve = nivel.getNumberOfLevels();


        // Raises the bar above the strip views that were added to the layout after it.
        findViewById(R.id.bar).bringToFront();

        horizontalScroll.smoothScrollBy(0, horizontalScroll.getWidth());

    }


    //Updates the toolbar counters and the level name
    public void toolbar_settings(String Activity_string) {

        niveli_emri = findViewById(R.id.niveli_emri);
        mjalta_number = findViewById(R.id.mjalta_number);
        copeza_number = findViewById(R.id.copeza_number);

        // Kept in a field so goToLevel can check the unlock rule without reading the preferences
        // again.
        numriCopzave = shared_toolbar.getInt("copeza_" + Activity_string, 1);

        mjalta_number.setText(String.valueOf(shared_toolbar.getInt("mjalta_" + Activity_string, 3)));
        copeza_number.setText(String.valueOf(shared_toolbar.getInt("copeza_" + Activity_string, 1)));
        copeza_number_header.setText(String.valueOf(shared_toolbar.getInt("copeza_" + Activity_string, 1)));

        if (Activity_string.equalsIgnoreCase("fillestar")) {

            niveli_emri.setText(getString(R.string.niveli_fillestar));

        } else if (Activity_string.equalsIgnoreCase("mesatar")) {

            niveli_emri.setText(getString(R.string.niveli_mesatar));

        } else if (Activity_string.equalsIgnoreCase("avancuar")) {

            niveli_emri.setText(getString(R.string.niveli_avancuar));

        }
    }

    /**
     * Back does not finish at once: a confirm dialog asks first. Yes finishes the activity, and No
     * only closes the dialog.
     */
    @Override
    public void onBackPressed() {

        View dialogView = LayoutInflater.from(this).inflate(R.layout.close_level, null);
        final AlertDialog closeDialog = new AlertDialog.Builder(this).create();
        closeDialog.setView(dialogView);
        final TextView dialogText = dialogView.findViewById(R.id.txt_dia);
        final Button yesButton = dialogView.findViewById(R.id.yes);
        final Button noButton = dialogView.findViewById(R.id.no);

        dialogText.setText(getString(R.string.mbylle_aplikacionin));

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Nivelet_Activity.this.finish();

            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closeDialog.dismiss();
            }
        });

        closeDialog.show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();


        // Every item goes to the superclass, which handles the menu from onCreateOptionsMenu in
        // the default way.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();


        // The three level items go through goToLevel. The other items open a reused dialog or
        // start an intent, and after every branch the drawer closes and true is returned.
        if (id == R.id.niveli_fillestar) {

            //Ndrysho yicin

            goToLevel(R.drawable.aaa_niveli_fillestar_icon, "Fillestar", 1);

        } else if (id == R.id.niveli_mesatar) {

            //Ndrysho yicin
            goToLevel(R.drawable.aaa_niveli_mesatar_icon, "Mesatar", 2);

        } else if (id == R.id.niveli_avancuar) {

            //        Ndrysho yicin

            goToLevel(R.drawable.aaa_niveli_avancuar_icon, "Avancuar", 3);

        } else if (id == R.id.statistic_app) {

            // Shows all three levels' counters side by side, with the same keys and defaults as
            // toolbar_settings.
            statisitc_layout.setContentView(R.layout.popup_statistic);

            final TextView close_statistic = statisitc_layout.findViewById(R.id.close_statistic_popup);

            final TextView niveli_fillestar_mjalta = statisitc_layout.findViewById(R.id.niveli_fillestar_mjalta_textView);
            final TextView niveli_fillestar_kupeza = statisitc_layout.findViewById(R.id.niveli_fillestar_kupeza_textView);

            final TextView niveli_mesatar_mjalta = statisitc_layout.findViewById(R.id.niveli_mesatar_mjalta_textView);
            final TextView niveli_mesatar_kupeza = statisitc_layout.findViewById(R.id.niveli_mesatar_kupeza_textView);

            final TextView niveli_avancuar_mjalta = statisitc_layout.findViewById(R.id.niveli_avancuar_mjalta_textView);
            final TextView niveli_avancuar_kupeza = statisitc_layout.findViewById(R.id.niveli_avancuar_kupeza_textView);


            niveli_fillestar_mjalta.setText(String.valueOf(shared_toolbar.getInt("mjalta_fillestar", 3)));
            niveli_fillestar_kupeza.setText(String.valueOf(shared_toolbar.getInt("copeza_fillestar", 1)));

            niveli_mesatar_mjalta.setText(String.valueOf(shared_toolbar.getInt("mjalta_mesatar", 3)));
            niveli_mesatar_kupeza.setText(String.valueOf(shared_toolbar.getInt("copeza_mesatar", 1)));

            niveli_avancuar_mjalta.setText(String.valueOf(shared_toolbar.getInt("mjalta_avancuar", 3)));
            niveli_avancuar_kupeza.setText(String.valueOf(shared_toolbar.getInt("copeza_avancuar", 1)));


            close_statistic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    statisitc_layout.dismiss();

                }
            });

            statisitc_layout.show();

        } else if (id == R.id.share_app) {

            //<-- Fillimi per Share Intent -->
            Intent sendIntent = new Intent();
            // Plain-text share of the app link through the system chooser.
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            String text = getString(R.string.share_body_url);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            //Text that will be sent
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            //Chooser title for the share targets
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_content)));
            //<-- Mbarim per Share Intent -->

        } else if (id == R.id.info_app) {

            infoapp_layout.setContentView(R.layout.popup_infoapp);


            final TextView close_infoapp = infoapp_layout.findViewById(R.id.close_infoapp_popup);

            close_infoapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    infoapp_layout.dismiss();

                }
            });

            infoapp_layout.show();

        } else if (id == R.id.notification_app) {

            // The intent and alarm fields are set here before pickup_metoda attaches listeners
            // that read them. Each opening of the popup replaces them.
            intent = new Intent(this, AlarmReceiver.class);

            alarm = (AlarmManager) getSystemService(ALARM_SERVICE);


            notification_layout.setContentView(R.layout.popup_notification);


            final TextView close_notification = notification_layout.findViewById(R.id.close_notification_popup);


            final EditText monday = notification_layout.findViewById(R.id.monday_time);
            final EditText tuesday = notification_layout.findViewById(R.id.tuesday_time);
            final EditText wednesday = notification_layout.findViewById(R.id.wednesday_time);
            final EditText thursday = notification_layout.findViewById(R.id.thursday_time);
            final EditText friday = notification_layout.findViewById(R.id.friday_time);
            final EditText saturday = notification_layout.findViewById(R.id.saturday_time);
            final EditText sunday = notification_layout.findViewById(R.id.sunday_time);


            Switch switch_monday = notification_layout.findViewById(R.id.switch_id_monday);
            Switch switch_tuesday = notification_layout.findViewById(R.id.switch_id_tuesday);
            Switch switch_wednesday = notification_layout.findViewById(R.id.switch_id_wednesday);
            Switch switch_thursday = notification_layout.findViewById(R.id.switch_id_thursday);
            Switch switch_friday = notification_layout.findViewById(R.id.switch_id_friday);
            Switch switch_saturday = notification_layout.findViewById(R.id.switch_id_saturday);
            Switch switch_sunday = notification_layout.findViewById(R.id.switch_id_sunday);


            // The number 1 to 7 is both the day's PendingIntent request code and its notification
            // id, and the key stores that day's chosen time.
            pickup_metoda(switch_monday, monday, 1, "monday_notification", Calendar.MONDAY);
            pickup_metoda(switch_tuesday, tuesday, 2, "tuesday_notification", Calendar.TUESDAY);
            pickup_metoda(switch_wednesday, wednesday, 3, "wednesday_notification", Calendar.WEDNESDAY);
            pickup_metoda(switch_thursday, thursday, 4, "thursday_notification", Calendar.THURSDAY);
            pickup_metoda(switch_friday, friday, 5, "friday_notification", Calendar.FRIDAY);
            pickup_metoda(switch_saturday, saturday, 6, "saturday_notification", Calendar.SATURDAY);
            pickup_metoda(switch_sunday, sunday, 7, "sunday_notification", Calendar.SUNDAY);


            close_notification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    notification_layout.dismiss();

                }
            });

            notification_layout.show();

        } else if (id == R.id.meso_gjuhen_ndryshe) {

            try {
                // Opens the link stored in the string resource.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.linki_apittjeter)));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.linki_apittjeter)));
                // The system's chooser is always there and tells the user that no app opens the link.
                startActivity(Intent.createChooser(i, null));
            }

        }


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void goToLevel(int image, String level, int levelNr) {

        // Tapping the shown level does nothing. Moving down is always allowed, while moving up
        // needs the previous level's counter to reach numriNiveleve / 2.
        if (currentLevel.equalsIgnoreCase(level)) {
            return;
        }
        /* Lejohet shkimi ne nivelin para ose mbrapa, se qenka plotesuar */
        if (levelNr < levelNumber) {
            // The strip is hidden and scrolled back before the delayed switch; changeLevel and
            // showInfoPopup make it visible again.
            horizontalScroll.setVisibility(View.INVISIBLE);
            horizontalScroll.scrollTo(0, 0);

            runThread(image, level, levelNr);
        } else if (levelNr > levelNumber) {

            // When moving from level 1 to 2, numriCopzave already holds the fillestar counter. A
            // move to level 3 always uses the stored mesatar counter, even when starting from
            // level 1.
            int numriCopezaveTheFundit = numriCopzave;

            //If level is advanced we take mesatar for copezaTheFundit
            if (levelNr == 3) {
                numriCopezaveTheFundit = shared_toolbar.getInt("copeza_mesatar", 1);
            }

            // Example: with 20 levels the threshold is 10, so a counter of 7 opens the popup
            // reporting 3 still missing. With 21 levels the threshold is still 10.
            if (numriCopezaveTheFundit >= numriNiveleve / 2) {
                horizontalScroll.setVisibility(View.INVISIBLE);
                horizontalScroll.scrollTo(0, 0);
                runThread(image, level, levelNr);
            } else {
                showInfoPopup(level, numriCopezaveTheFundit);
            }
        }
    }

    /**
     * Posting on handler lets onDestroy drop a switch that is still pending. run() is called
     * directly, so ChangeLevelThread runs on the main thread inside this runnable and starts no
     * new thread.
     */
    private void runThread(final int image, final String level, final int levelNr) {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                ChangeLevelThread changeLevelThread = new ChangeLevelThread(Nivelet_Activity.this, image, level, levelNr, currentLevel);
                changeLevelThread.run();

            }
        }, 300);

    }

    protected void changeLevel(int image, final String level, final int levelNr) {

        // State is updated first, so a later goToLevel compares against the new level.
        currentLevel = level;
        levelNumber = levelNr;

        //eleminon kur ben trasnion levelit
        shared_level_edit.putInt("pozicioni_fundit", 0);
        shared_level_edit.apply();



        //Change navigation header image
        fotoLevel.setImageResource(image);

        Activity_string = level;

        // Each switch builds a fresh Nivelet for the new level.
        Nivelet currentNivelet = new Nivelet(this, horizontalScroll);
        playAnimation(currentNivelet, Activity_string, image);


        toolbar_settings(Activity_string.toLowerCase());

        horizontalScroll.setVisibility(View.VISIBLE);

        PlayAnimationThread playAnimationThread = new PlayAnimationThread(this, horizontalScroll);
        // Called directly, like ChangeLevelThread, so it runs on the calling thread.
        playAnimationThread.run();


    }


    /**
     * Tapping a locked level has already checked its drawer item, so all three items are unchecked
     * and the shown level's item is checked again.
     */
    protected void showInfoPopup(String level, int numriCopezave) {


        horizontalScroll.setVisibility(View.VISIBLE);

        MenuItem firstLevel = navigationView.getMenu().getItem(0);
        MenuItem secondLevel = navigationView.getMenu().getItem(1);
        MenuItem thirdLevel = navigationView.getMenu().getItem(2);

        firstLevel.setChecked(false);
        secondLevel.setChecked(false);
        thirdLevel.setChecked(false);

        navigationView.getMenu().getItem(levelNumber - 1).setChecked(true);


        // The message names the level whose counter falls short. For example, a locked "avancuar"
        // tells the user about "mesatar".
        if (level.equalsIgnoreCase("avancuar")) {
            level = "mesatar";
        } else if (level.equalsIgnoreCase("mesatar")) {
            level = "fillestar";
        }

        //Dimensioni per popup window
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);


        //Dimensione e faqes
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.nivele_te_pamjaftueshme_popup, findViewById(R.id.correctImg));


        final Button btnChange = popupView.findViewById(R.id.mbylle);
        final TextView copeza_count = popupView.findViewById(R.id.copeza_count);
        final TextView info = popupView.findViewById(R.id.info);


        // Example: 20 levels and a counter of 7 show "3 ". The same number replaces
        // "(numberoflevels)" in the info text.
        copeza_count.setText((numriNiveleve / 2) - numriCopezave + " ");

        info.setText(getString(R.string.nuk_keni_nivele_mjaftueshem)
                .replace("(numberoflevels)", numriNiveleve / 2 - numriCopezave + "")
                .replace("(emrinivelit)", level));


        // Sized to the full display metrics and made focusable, so it covers the screen and takes
        // key input until the button closes it.
        final PopupWindow popUp = new PopupWindow(popupView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                popUp.dismiss();
            }
        });


    }


    /**
     * Fills one weekday row from its stored time and connects its switch to a weekly alarm. A
     * stored time is a non-empty string under key, and an empty string means no reminder.
     */
    public void pickup_metoda(final Switch daySwitch, final TextView ndrrysho, final int idPendingIntent, final String key, final int dayOfWeek) {


        //Set text in notification Time
        ndrrysho.setText(shared_notification.getString(key, ""));

        // The switch is set before its listener is attached, so restoring the saved state opens no
        // picker and sets no alarm.
        daySwitch.setChecked(!shared_notification.getString(key, "").equalsIgnoreCase(""));


        daySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The extra goes on the shared intent. FLAG_UPDATE_CURRENT then writes it into the
                // day's existing PendingIntent with the same request code.
                intent.putExtra("notificationId", idPendingIntent);
                // Each weekday has its own alarm: the request code is the day's id, 1 to 7.
                alarmIntent = PendingIntent.getBroadcast(Nivelet_Activity.this, idPendingIntent, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // On opens the picker and sets the alarm once a time is chosen. Off clears the
                // text and the stored time, then cancels that day's alarm.
                if (b) {
                    picker = new TimePickerDialog(Nivelet_Activity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker tp, int hourOfDay, int minuts) {

                            // Only the minutes are padded, e.g. 7 and 5 become "7:05", while 14
                            // and 30 stay "14:30".
                            String fix_nr = String.valueOf(minuts);

                            if (fix_nr.length() == 1) {
                                fix_nr = "0" + fix_nr;
                            }

                            ndrrysho.setText(hourOfDay + ":" + fix_nr);

                            // The stored text is what pickup_metoda reads back to restore the row
                            // and the switch the next time the popup opens.
                            shared_notification_editor.putString(key, String.valueOf(ndrrysho.getText()));
                            shared_notification_editor.apply();

                            //CLDR SETTINGS
                            // Each pick starts from now, so an earlier pick's week is not reused.
                            cldr.setTimeInMillis(System.currentTimeMillis());
                            cldr.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            cldr.set(Calendar.MINUTE, minuts);
                            cldr.set(Calendar.SECOND, 0);
                            // Reading the time makes the calendar compute all its fields, so the
                            // DAY_OF_WEEK set below moves within the current week. Example: a
                            // Wednesday 10:00 pick of Monday 08:00 lands on a Monday already past,
                            // so it moves 7 days ahead to next Monday.
                            cldr.getTimeInMillis();
                            // dayOfWeek is a Calendar.DAY_OF_WEEK value, such as Calendar.MONDAY.
                            cldr.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                            // A weekday and time already past in this week start next week, so
                            // the alarm does not fire at once.
                            if (cldr.getTimeInMillis() < System.currentTimeMillis()) {
                                cldr.add(Calendar.DATE, 7);
                            }

                            // Wakes the device at the first trigger and repeats every 7 days with
                            // this day's PendingIntent.
                            alarm.setRepeating(AlarmManager.RTC_WAKEUP, cldr.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, alarmIntent);
                        }
                    }, hour, minutes, true);

                    picker.show();
                } else {

                    ndrrysho.setText("");

                    shared_notification_editor.putString(key, "");
                    shared_notification_editor.apply();

                    // alarmIntent was built in this same callback with the day's request code, so
                    // the cancel matches that day's alarm only.
                    alarm.cancel(alarmIntent);

                }
            }
        });


    }
    /**
     * Rebuilds the strip for currentlevel. It updates the header image, has Nivelet build the
     * buttons, puts them in content inside horizontalScroll, and posts the delayed steps.
     */
    public void playAnimation(Nivelet nivelet, String currentlevel, int image) {


        horizontalScroll.removeAllViews();


        View header = navigationView.getHeaderView(0);
        // fotoLevel is re-read from the drawer header, so the header image changes and not a view
        // elsewhere in the layout.
        fotoLevel = header.findViewById(R.id.fotoLevel);
        fotoLevel.setImageResource(image);


        nivelet.setLevel(currentlevel);
        nivelet.createLevels();
        LinearLayout level = nivelet.createButtons();



        // content is detached and emptied before being re-added, because a view can belong to only
        // one parent at a time.
        horizontalScroll.removeAllViews();
        content.removeAllViews();
        horizontalScroll.addView(content);
        content.addView(level);


        level.setGravity(Gravity.CENTER_VERTICAL);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Restores the horizontal offset saved in shared_level under "pozicioni_fundit",
                // or the start when none is saved.
                horizontalScroll.scrollTo(shared_level.getInt("pozicioni_fundit", 0), 0);
            }
        }, 600);


        // The streak check and the banner run two seconds after the levels are built. Each call
        // replaces the banner's AdView with a new one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                set_flakat();

                banner = findViewById(R.id.banner);


                // The old banner view is removed and destroyed before its replacement is made, so
                // repeated level switches do not stack banners.
                if (adView != null) {
                    banner.removeView(adView);
                    adView.destroy();
                }
                adView = new AdView(getApplicationContext());

                // The new AdView is added to the banner before loadBanner is called with the
                // display.
                BannerAd bannerAd = new BannerAd(getApplicationContext(), adView);

                Display display = getWindowManager().getDefaultDisplay();

                banner.addView(adView);

                bannerAd.loadBanner(display);

            }
        }, 2000);


    }


    @Override
    protected void onDestroy() {
        // The posted steps go first, so none of them plays a released player.
        handler.removeCallbacksAndMessages(null);
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
        super.onDestroy();
    }

    /**
     * Updates the daily streak. With no stored day it starts at 1, and on the same day it shows
     * the count. When the stored day is yesterday the count rises by one with a sound and a toast;
     * any older day resets it to 1 with the other sound.
     */
    public void set_flakat() {

        flaka_number = findViewById(R.id.flaka_number);

        Date date = null;
        Date toDate = null;

        try {
            toDate = df.parse(df.format(today));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The string "null" is the default returned when no day has been stored yet.
        if (shared_toolbar.getString("flaka_data", "null").equalsIgnoreCase("null")) {

            shared_toolbar_edit.putString("flaka_data", df.format(today));
            shared_toolbar_edit.putInt("flaka_num", 1);
            shared_toolbar_edit.apply();
            flaka_number.setText(String.valueOf(shared_toolbar.getInt("flaka_num", 1)));

        } else {

            try {
                date = df.parse(shared_toolbar.getString("flaka_data", "null"));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (date.compareTo(toDate) == 0) {

                flaka_number.setText(String.valueOf(shared_toolbar.getInt("flaka_num", 1)));
                //same date

            } else if (date.compareTo(toDate) < 0) {

                Calendar c = Calendar.getInstance();
                // Yesterday comes from the current clock, and it is compared with the stored day
                // as dd/MM/yyyy strings, so only the day counts. Example: a stored day of
                // yesterday with a count of 4 becomes today with 5.
                c.add(Calendar.DATE, -1);
                Date yesterday = c.getTime();

                if (df.format(date).equalsIgnoreCase(df.format(yesterday))) {

                    correct_inapp.start();

                    shared_toolbar_edit.putString("flaka_data", df.format(today));
                    shared_toolbar_edit.putInt("flaka_num", shared_toolbar.getInt("flaka_num", 1) + 1);


                    // Custom streak toast at the bottom, stretched across the width, showing the
                    // bouncing flaka_design layout.
                    LayoutInflater inflater_flaka = getLayoutInflater();
                    View layout_flaka = inflater_flaka.inflate(R.layout.flaka_design, findViewById(R.id.flaka_design));

                    TextView flaka_teksti = layout_flaka.findViewById(R.id.num_flaka);
                    flaka_teksti.startAnimation(bounce);
                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout_flaka);
                    toast.show();



                } else {

                    incorrect_inapp.start();
                    shared_toolbar_edit.putString("flaka_data", df.format(today));
                    shared_toolbar_edit.putInt("flaka_num", 1);

                }

                // Written once for both branches; apply() updates memory at once, so the number
                // shown next is the new count.
                shared_toolbar_edit.apply();
                flaka_number.setText(String.valueOf(shared_toolbar.getInt("flaka_num", 1)));
                flaka_number.startAnimation(bounce);
            }
        }
    }

    /**
     * Builds the same bottom streak toast as the increment branch of set_flakat.
     */
    private void showFlakaToast() {

        LayoutInflater inflater_flaka = getLayoutInflater();
        View layout_flaka = inflater_flaka.inflate(R.layout.flaka_design, findViewById(R.id.flaka_design));

        TextView flaka_teksti = layout_flaka.findViewById(R.id.num_flaka);
        flaka_teksti.startAnimation(bounce);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout_flaka);
        toast.show();

    }


}
