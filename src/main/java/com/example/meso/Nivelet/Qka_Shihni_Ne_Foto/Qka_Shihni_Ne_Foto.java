/*
 * Runs one picture question of a level: it shows a photo with three shuffled answers, reacts to
 * the tap, and then moves on. onCreate reads the remaining tests and progress values from the
 * launching Intent, builds the question from the JSON entry at randomIndex, and draws the hearts
 * from the "diamonds" preference. A tap disables the buttons and reveals the result after delays
 * on the shared handler. A result popup follows, and then one of three things happens: the next
 * test activity starts with the shortened test list, a finishing popup appears, or a rewarded
 * video is offered when no lives remain. Leaving through the exit dialog, the video popup's back
 * button or the finishing popup writes the heart count and returns to Nivelet_Activity.
 */
package com.example.meso.Nivelet.Qka_Shihni_Ne_Foto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.meso.AnimateProgress;
import com.example.meso.BannerAd;
import com.example.meso.Nivelet_Activity;
import com.example.meso.PopUpCounter;
import com.example.meso.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Qka_Shihni_Ne_Foto extends AppCompatActivity {

    /**
     * Remaining tests of the level as a JSON array; it travels between test activities as the
     * "Testet" extra and loses an entry each time a test is answered right.
     */
    private JSONArray testet;
    /**
     * Position in testet of the question on this screen; the same value is passed on when the
     * screen restarts after a wrong answer.
     */
    private int randomIndex;
    private ImageView foto;
    private Button pergjigja1;
    private Button pergjigja2;
    private Button pergjigja3;
    private ArrayList<String> pergjigjet;
    private String pergjigjaSakte;
    private FrameLayout progresBar;
    private int width = 0;
    private float px;
    /**
     * Width in pixels the progress bar starts at, taken from the previous screen's measured bar.
     */
    private int progressWidth;
    /**
     * Pixels the bar grows on this screen; 0 after a wrong answer, so the bar stays put.
     */
    private int progresToAdd;
    private JSONObject testi;
    private Class className;
    /**
     * Number of tests the level started with, used to split the bar's free width into equal steps.
     */
    private int totalTestet;
    /**
     * Set once the result popup is shown, after which testoNeseEshteEsakte ignores further taps.
     */
    Boolean finish_test = false;
    private RelativeLayout banner;
    private FrameLayout foto1;
    private ImageView heartOne, heartTwo, heartThree;
    Animation slide_from_top, anim_sound_icon;
    RelativeLayout relativi_kryesor;

    /**
     * Mirrors the lives count last passed to setUpLives; written to "hearts_finished_" plus the
     * level id whenever the user leaves.
     */
    private int numberOfHeartsFinished = 0;
    private Button video;
    PopupWindow videoPopUp;

    private InterstitialAd mInterstitialAd;

    /**
     * shared_level holds the current level id and "Activity_string"; diamonds_shared holds the
     * lives count under "diamonds".
     */
    private SharedPreferences shared_level, diamonds_shared;


    MediaPlayer click_inapp, correct_inapp, incorrect_inapp;
    // Carries the answer's delayed steps, so that leaving the screen can cancel them.
    private final Handler handler = new Handler();

    private RewardedAd rewardedVideoAd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: getIntentVariables fills progressWidth and testet before setProgres and
        // get_data_from_json read them, and get_data_from_json fills the answer list that
        // krijoButonatDheFoton puts on the buttons.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_qka_shihni_ne_foto);
        shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE);

        createBanner();
        getIntentVariables();
        setProgres();
        getScreenWidth();
        get_data_from_json();
        krijoButonatDheFoton();

        relativi_kryesor = findViewById(R.id.relativi_kryesor);

        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        slide_from_top = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        relativi_kryesor.startAnimation(slide_from_top);

        anim_sound_icon = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);

        diamonds_shared = getSharedPreferences("diamonds_shared", Context.MODE_PRIVATE);
        // The stored lives decide how many hearts are drawn; with nothing stored the count is 0.
        int lives = diamonds_shared.getInt("diamonds", 0);
        setUpLives(lives);

        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        // Both ads are requested now so they may be ready when the video or finishing popup
        // appears.
        loadRewardedVideoAd();
        loadPopUpAds();


    }

    /**
     * Keeps the latest loaded interstitial in mInterstitialAd, or null when loading fails; callers
     * check for null before showing it.
     */
    private void loadPopUpAds() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.popup_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * The AdView is placed in the banner container first, then BannerAd loads it using the default
     * display.
     */
    private void createBanner() {
        banner = findViewById(R.id.banner);
        AdView adView = new AdView(this);
        BannerAd bannerAd = new BannerAd(this, adView);
        Display display = getWindowManager().getDefaultDisplay();
        banner.addView(adView);
        bannerAd.loadBanner(display);
    }

    /**
     * Draws the hearts for a lives count of 0 to 3, filling from the right: 2 gives one used heart
     * and two full ones. It also stores the count in numberOfHeartsFinished, while any other value
     * leaves both the images and the count unchanged.
     */
    private void setUpLives(int lives) {
        switch (lives) {
            case 0:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life_used);
                numberOfHeartsFinished = 0;
                break;
            case 1:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 1;
                break;
            case 2:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 2;
                break;
            case 3:
                heartOne.setImageResource(R.drawable.aaa_life);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 3;
                break;
        }
    }

    /**
     * Converts density-independent pixels to whole pixels for this display; at density 2.0, 83 dp
     * becomes 166 px, and the cast drops any fraction.
     */
    public int convertDpToPx(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Sets the bar to progressWidth pixels at once, so it appears where the previous test left it,
     * then 200 ms later has AnimateProgress move it from that width to progressWidth +
     * progresToAdd.
     */
    public void setProgres() {

        progresBar = findViewById(R.id.progressBar);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.width = progressWidth;
        progresBar.setLayoutParams(params);


        AnimateProgress anim = new AnimateProgress(progresBar);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                anim.setProgres(progressWidth, progressWidth + progresToAdd);
            }
        }, 200);
    }

    /**
     * Reads the values the previous test put in the Intent; missing ints default to 0, and if the
     * "Testet" string cannot be parsed the error is only printed and testet stays unset.
     */
    public void getIntentVariables(){
        Intent intent = getIntent();
        try {
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        randomIndex = intent.getIntExtra("randomIndex", 0);
        progressWidth = intent.getIntExtra("progressWidth", 0);
        progresToAdd = intent.getIntExtra("progresToAdd", 0);
        totalTestet = intent.getIntExtra("totalTestet", 0);
    }


    /**
     * width is the display's pixel width, later the base for progress steps; px holds 20 dp in
     * pixels.
     */
    public  void getScreenWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;

        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
    }

    /**
     * Needs pergjigjet to hold at least three entries. Each button is tagged "sakte" when its text
     * equals the correct answer and "pasakte" otherwise; testoNeseEshteEsakte checks only this
     * tag, so the shuffled order does not matter.
     */
    public void krijoButonatDheFoton(){
        pergjigja1 = findViewById(R.id.qka_gjendet_ne_foto_button1);
        pergjigja2 = findViewById(R.id.qka_gjendet_ne_foto_button2);
        pergjigja3 = findViewById(R.id.qka_gjendet_ne_foto_button3);

        pergjigja1.setText(pergjigjet.get(0));
        pergjigja2.setText(pergjigjet.get(1));
        pergjigja3.setText(pergjigjet.get(2));
        pergjigja1.setTag(pergjigjet.get(0).equals(pergjigjaSakte)? "sakte" : "pasakte" );
        pergjigja2.setTag(pergjigjet.get(1).equals(pergjigjaSakte)? "sakte" : "pasakte" );
        pergjigja3.setTag(pergjigjet.get(2).equals(pergjigjaSakte)? "sakte" : "pasakte" );
    }

    /**
     * The three click handlers, wired from the layout, all route to the same check.
     */
    public void butoni1Click(View v){
        testoNeseEshteEsakte(v);
    }

    public void butoni2Click(View v){
        testoNeseEshteEsakte(v);
    }


    public void butoni3Click(View v){
        testoNeseEshteEsakte(v);
    }

    /**
     * Works in three timed steps on the shared handler. At once the tapped button takes the
     * waiting style and all three are disabled, so no second answer can be given. After 700 ms it
     * turns to the right or wrong style with the matching sound, and 500 ms later showPopup runs
     * with the result, about 1.2 s after the tap.
     */
    public void testoNeseEshteEsakte(final View view){

        if(finish_test){
            return;
        }else{
            final Button button = (Button) view;

            button.startAnimation(anim_sound_icon);

            button.setBackgroundResource(R.drawable.aaa_pergjigja_waiting);
            button.setTextColor(Color.WHITE);
            pergjigja1.setEnabled(false);
            pergjigja2.setEnabled(false);
            pergjigja3.setEnabled(false);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(button.getTag().equals("sakte")){
                        correct_inapp.start();
                        button.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                showPopup(true);

                                // Set after the popup opens, so from here on any tap returns at
                                // once.
                                finish_test = true;
                            }
                        }, 500);
                    }else {
                        incorrect_inapp.start();
                        button.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                showPopup(false);

                                finish_test = true;
                            }
                        }, 500);
                    }
                }
            }, 700);
        }
    }

    /**
     * Builds the answer list from the test at randomIndex: the first string of
     * "pergjigjja_e_sakte" goes first, then every entry of "pergjigjja_e_pasakt". The list is
     * shuffled at the end, so the correct answer lands on a random button.
     */
    public void get_data_from_json(){
        pergjigjet = new ArrayList<String>();
        foto = findViewById(R.id.qka_gjendet_ne_foto_img);

        try {
            JSONObject json = testet.getJSONObject(randomIndex);
            String pergjigja_e_sakte = json.getJSONArray("pergjigjja_e_sakte").getString(0);
            JSONArray pergjigjet_e_pasakta = json.getJSONArray("pergjigjja_e_pasakt");

            // The single-element array's string, read as it is
            pergjigjet.add(pergjigja_e_sakte);

            for(int i = 0; i < pergjigjet_e_pasakta.length(); i++){
                pergjigjet.add(pergjigjet_e_pasakta.get(i).toString());
            }

            // The photo name arrives as the whole array text, such as ["name"]; substring(2,
            // length - 2) drops the bracket and quote at each end to leave name, which is looked
            // up as a drawable of this package.
            String foto_sakte = json.getJSONArray("foto_sakt").toString();

            // The same string as the list entry, so the equality test in krijoButonatDheFoton
            // finds it. Wrong answers are taken whole through toString.
            pergjigjaSakte = pergjigja_e_sakte;
            int resId = getResources().getIdentifier("@drawable/" + foto_sakte.substring(2, foto_sakte.length()-2), null, getPackageName());

            foto.setImageDrawable(getResources().getDrawable(resId));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when the JSON read stopped part way, shuffling whatever entries were added.
        Collections.shuffle(pergjigjet);
    }



    /**
     * Decides where to go after the result popup. With one test left, a right answer grows the bar
     * one step and shows the finishing popup after 500 ms, while a wrong one restarts this screen
     * with the same list and index. With more left, a right answer removes the test, a new index
     * is drawn from what remains, and the activity named by that test's "klasa" field starts with
     * the updated extras.
     */
    public void goToNextTest(boolean pa_gaboim){
        if(testet.length() == 1) {
            if (pa_gaboim){
                progressWidth = progresBar.getMeasuredWidth();
                // One step is the screen width less 83 dp, split across all tests: 1080 px wide at
                // density 3 gives (1080 - 249) / 10 = 83 px per test for ten tests.
                progresToAdd = (width-convertDpToPx(83))/totalTestet;
                setProgres();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();
                    }
                }, 500);
            }else {
                progresToAdd = 0;
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                // The bar's current measured width becomes the next screen's starting width, so
                // the growth adds up across tests.
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(intent);
            }
        }else {
            if (pa_gaboim){
                testet.remove(randomIndex);
                progresToAdd = (width-convertDpToPx(83))/totalTestet;
            }else {
                progresToAdd = 0;
            }

            Random r = new Random();
            randomIndex = 0;

            int length = testet.length();
            // nextInt(length) draws from 0 to length - 1; with one entry left the index stays 0.
            // After a wrong answer the test was not removed, so it can be drawn again.
            if (length > 1) { randomIndex = r.nextInt(length);}

            try {
                testi = testet.getJSONObject(randomIndex);
                // The class name is the string resource path_app_name, then the "klasa" value, a
                // dot and the "klasa" value again, so each test type sits in a package named after
                // its class.
                className = Class.forName(getString(R.string.path_app_name) + testi.getString("klasa") + "." + testi.getString("klasa"));
                Intent intent = new Intent(getApplicationContext(), className);
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());

                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                // finish comes before startActivity so this screen leaves the back stack.
                finish();
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Finishing popup for the level; the honey container is hidden when no level id is stored.
     * Pressing perfundoj first disables it so it acts once. If PopUpCounter says an ad is due and
     * one is loaded, the interstitial shows and closing it ends the test. Otherwise the test ends
     * at once, and the counter is reset when an ad was due but none had loaded.
     */
    private void perfundoiPopUp() {

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int height = displayMetrics.heightPixels;
        final int width = displayMetrics.widthPixels;

        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE).edit();
        SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", Context.MODE_PRIVATE).edit();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.fundi_i_nivelit_popup,
                findViewById(R.id.container));

        RelativeLayout container = layout.findViewById(R.id.mjaltaContainer);

        Button perfundoj = layout.findViewById(R.id.perfundoj);



        final PopupWindow popUp = new PopupWindow(layout, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        if(shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){
            container.setVisibility(View.INVISIBLE);
        }


        final PopUpCounter popUpCounter = new PopUpCounter(this);
        // Attaches the end step to an ad that is already loaded when the popup opens.
        if(mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                }

            });
        }

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                perfundoj.setEnabled(false);


                if (popUpCounter.isReadyToShow()){
                    if(mInterstitialAd != null) {
                        // An ad that loaded after the popup opened has no callback yet.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                            }
                        });
                        mInterstitialAd.show(Qka_Shihni_Ne_Foto.this);
                    } else {
                        popUpCounter.resetCounter();
                        endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                    }
                }else {
                    endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                }
            }
        });
    }

    /**
     * Stores the heart count for the level. When a level id exists, it also sets the "isReady_"
     * flag for that level and Activity_string to false and adds one to the "mjalta_" and "copeza_"
     * counters for the lower-case Activity_string. Absent counters start from 3 and 1, so the
     * first finish stores 4 and 2; both editors are then applied and Nivelet_Activity opens with
     * the same Activity_string.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor editor, SharedPreferences shared_level) {
        popUp.dismiss();

        // The key uses the literal "null" when no level id is stored.
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null") , numberOfHeartsFinished).apply();

        if(!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){
            editor.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(),
                    shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(),
                    shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);
        }

        editor.apply();
        shared_toolbar_edit.apply();

        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));

        startActivity(intent);
        finish();
    }



    /**
     * Shows the result full-screen: it fades in, starts fading out at 2000 ms and closes at 2300
     * ms, and a wrong answer also takes one life from "diamonds" and redraws the hearts. At 3000
     * ms the stored count is checked whatever the answer: below 1 it opens the video popup,
     * otherwise it goes on to goToNextTest.
     */
    private void showPopup(final boolean pa_gaboim) {

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);


        final int width = displayMetrics.widthPixels;
        final int height = displayMetrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.correct_incorrect_popup,
                findViewById(R.id.correctImg));

        final RelativeLayout container = layout.findViewById(R.id.correctImg);

        ImageView img = layout.findViewById(R.id.img);

        TextView saktPaSakte = layout.findViewById(R.id.saktPaSakte);

        final PopupWindow popUp = new PopupWindow(layout, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);



        int lives = diamonds_shared.getInt("diamonds", 0);

        if(!pa_gaboim){

            img.setImageResource(R.drawable.aaa_incorrect_icon);
            container.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);

            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));

            // Example: 1 life and a wrong answer leave 0, which is saved and drawn before the
            // check below.
            lives--;
            diamonds_shared.edit().putInt("diamonds", lives).apply();
            setUpLives(lives);

        }

        container.startAnimation(fadeIn);

        final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.startAnimation(fadeOut);
            }
        }, 2000);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        }, 2300);


        if(lives <1){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVideoPopup();
                }
            }, 3000);
        }else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextTest(pa_gaboim);
                }
            }, 3000);
        }
    }



    /**
     * Offers a rewarded video to regain a life, or a back button to leave. video is kept in a
     * field so the load callbacks can enable or disable it while the popup is open; if no ad is
     * ready the button starts disabled and a load is requested.
     */
    private void showVideoPopup(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final int width = displayMetrics.widthPixels;
        final int height = displayMetrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.play_rewarded_popup,
                findViewById(R.id.relativi));

        video = layout.findViewById(R.id.video_button);
        final Button back = layout.findViewById(R.id.back_button);

        if(rewardedVideoAd == null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }else {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);

            video.startAnimation(anim);
            video.setAlpha(1f);
            video.setEnabled(true);
        }



        videoPopUp = new PopupWindow(layout, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);




        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                // When no ad is ready, a message shows and a new load starts;
                // onRewardedVideoAdLoaded enables the button again once it arrives.
                if (!showAd()){
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the heart count under the level key before returning to the level list.
                diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null") , numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();

                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Cancels any pending delayed steps so none runs on a destroyed screen, and frees the three
     * sound players.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
    }

    /**
     * Back asks for confirmation through the same dialog as the exit button.
     */
    @Override
    public void onBackPressed() {
        exit_test();
    }

    public void exit_test_onclick(View view){
        click_inapp.start();
        exit_test();
    }

    /**
     * Confirmation dialog for quitting. Yes may show the interstitial when PopUpCounter says one
     * is due; closing that ad requests a new interstitial and then leaves. With no ad shown,
     * goBack runs at once, and No only closes the dialog.
     */
    public void exit_test(){
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.close_level, null);
        final AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
        deleteDialog.setView(dialogView);

        Button yesButton = dialogView.findViewById(R.id.yes);
        Button noButton = dialogView.findViewById(R.id.no);


        yesButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The answer's pending steps must not open the next test once the user has left.
                handler.removeCallbacksAndMessages(null);
                click_inapp.start();

                PopUpCounter popUpCounter = new PopUpCounter(Qka_Shihni_Ne_Foto.this);

                if(mInterstitialAd != null) {
                    // The callback is attached before the counter check, so it is in place when
                    // show is called below.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            loadPopUpAds();
                            goBack(deleteDialog);
                        }

                    });
                }

                if (popUpCounter.isReadyToShow()){
                    if(mInterstitialAd != null) {
                        mInterstitialAd.show(Qka_Shihni_Ne_Foto.this);
                    } else {
                        popUpCounter.resetCounter();
                        goBack(deleteDialog);
                    }
                }else {
                    goBack(deleteDialog);
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                click_inapp.start();
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    /**
     * Saves the heart count under the level key, closes the dialog and opens Nivelet_Activity with
     * the stored Activity_string.
     */
    private void goBack(AlertDialog deleteDialog) {
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
        deleteDialog.dismiss();

        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }


    /**
     * Stores a loaded rewarded ad and enables the video button. On failure it clears the ad and
     * calls onRewardedVideoAdClosed, which disables that button and requests again once the video
     * popup has created it, so loading repeats while failures continue.
     */
    public void loadRewardedVideoAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(this, getApplicationContext().getString(R.string.ad_rewarded_id),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewarded) {
                        rewardedVideoAd = rewarded;
                        onRewardedVideoAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        rewardedVideoAd = null;
                        onRewardedVideoAdClosed();
                    }
                });
    }

    /**
     * Returns whether an ad was shown; the reward callback restores a life and requests the next
     * ad.
     */
    public boolean showAd() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    onRewarded();
                    loadRewardedVideoAd();
                }
            });


            // An ad shows only once: a later tap finds none and loads another.
            rewardedVideoAd = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets lives to exactly 1, closes the video popup and restarts this screen with its original
     * Intent, so the same question and progress values come back.
     */
    private void onRewarded() {
        diamonds_shared.edit().putInt("diamonds", 1).apply();
        setUpLives(1);

        videoPopUp.dismiss();
        startActivity(getIntent());
        finish();

    }

    /**
     * Does nothing before the video popup has created its button, so the retry runs only while
     * that popup exists.
     */
    private void onRewardedVideoAdClosed() {
        if(video != null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }
    }

    /**
     * Makes the video button usable and bouncing once an ad is ready; like the method above, it
     * waits for the popup to create the button.
     */
    private void onRewardedVideoAdLoaded() {
        if(video != null){
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);

            video.startAnimation(anim);
            video.setAlpha(1f);
            video.setEnabled(true);
        }
    }
}
