/*
 * Runs one matching exercise in a chain of tests. Three words, taken in shuffled order from the
 * current JSON test, each get a row of three checkboxes offering that test's first three answers,
 * and the user must tick one box per row before pressing next. onCreate reads the test pool, the
 * index and the progress values from the launching Intent, builds words and options, draws lives
 * from the stored "diamonds" count and starts loading a rewarded ad and an interstitial ad. A
 * check colours each row, counts mistakes and shows a timed result popup that costs one diamond on
 * any mistake. If diamonds run out, a rewarded-video offer follows; otherwise goToNextTest
 * launches the next test's class, repeats this one, or shows the completion popup that updates
 * level preferences and returns to Nivelet_Activity.
 */
package com.example.meso.Nivelet.Selekto_Parashtesen_e_Sakte;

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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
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

public class Selekto_Parashtesen_e_Sakte extends AppCompatActivity {

    /**
     * Created in onCreate and released in onDestroy; click_inapp plays on taps and the other two
     * on the verdict.
     */
    MediaPlayer click_inapp,correct_inapp,incorrect_inapp;

    /** Banner */
    private RelativeLayout banner;

    /**
     * Positions 0..n-1 of the current test's word/answer pairs, shuffled so that the first three
     * decide which words appear and in what order.
     */
    private ArrayList<Integer> indekast;

    /* Progress */
    private FrameLayout progressBar;
    /**
     * Starting width of the progress bar in pixels, read from the Intent; the bar's measured width
     * is passed on the same way to the next screen.
     */
    private int progressWidth;
    /**
     * Pixels to add to the bar on this screen; it is 0 after a wrong answer, so the bar does not
     * grow.
     */
    private int progresToAdd;

    /* Fjalet */
    private ArrayList<String> fjalet;
    /**
     * Answers in JSON order, index-aligned with fjalet; only entries 0 to 2 become checkbox
     * labels.
     */
    private ArrayList<String> pergjigjet;
    /**
     * Each word view also carries its correct answer as its tag, which the row check compares with
     * the ticked label.
     */
    private TextView fjala_1;
    private TextView fjala_2;
    private TextView fjala_3;

    /* CheckBoxat */
    private CheckBox opsioni_1;
    private CheckBox opsioni_2;
    private CheckBox opsioni_3;
    private CheckBox opsioni_4;
    private CheckBox opsioni_5;
    private CheckBox opsioni_6;
    private CheckBox opsioni_7;
    private CheckBox opsioni_8;
    private CheckBox opsioni_9;

    /* Frames */
    private FrameLayout frame_1;
    private FrameLayout frame_2;
    private FrameLayout frame_3;

    /* Liet */
    private ImageView heartOne, heartTwo, heartThree;

    /**
     * The view whose width is set and animated; its measured width is forwarded as the next
     * screen's starting width.
     */
    private FrameLayout progresBar;

    /* Testet */
    private JSONArray testet;
    /**
     * Filled only in goToNextTest, with the test chosen to run next.
     */
    private JSONObject testi;
    /**
     * Position of the current test inside testet; after a correct answer it is also the element
     * removed from the pool.
     */
    private int randomIndex;
    /**
     * Number of tests in the whole chain; it divides the bar's free width into equal steps, so it
     * must be above zero wherever a step is computed.
     */
    private int totalTestet;
    private Class className;

    /**
     * Holds niveli_id and Activity_string; the default string "null" marks a missing value in
     * every lookup below.
     */
    private SharedPreferences shared_level;
    /**
     * Screen width in pixels, used to size progress steps.
     */
    private int width = 0;
    private float px = 0;
    /**
     * Holds the global "diamonds" count shown as hearts, plus one hearts_finished_ entry per
     * level.
     */
    private SharedPreferences diamonds_shared;
    /**
     * Number of rows answered wrongly in this check; starts at 0 for each screen because every
     * test runs in a fresh activity.
     */
    private int gabimet = 0;


    RelativeLayout relativi_kryesor;

    Animation slide_from_top;
    Animation anim_sound_icon;

    /**
     * Set once the verdict popup is due, after which option taps and the next button are ignored.
     */
    Boolean finish_test = false;
    /**
     * Mirrors the diamond count after setUpLives has handled it, and is saved per level when
     * leaving.
     */
    private int numberOfHeartsFinished = 0;

    /** Ads */
    private Button video;
    private InterstitialAd mInterstitialAd;
    /**
     * Shared by the delayed steps, so onDestroy and the exit dialog can cancel them all at once.
     */
    private final Handler handler = new Handler();
    /**
     * Kept as a field so that onRewarded can close the offer after the reward.
     */
    PopupWindow videoPopUp;
    /**
     * Null while no ad is loaded and again right after one is shown.
     */
    private RewardedAd rewardedVideoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_selekto_parashtesen);

        shared_level = getSharedPreferences("shared_level",MODE_PRIVATE);

        /* MobileAds Banner widget */
        createBanner();

        // Must run before setProgres, which uses progressWidth and progresToAdd, and before
        // get_data_from_json, which indexes testet.
        getIntentVariables();

        setProgres();

        setUpFrames();

        getScreenWidth();

        // Parsing must come before krijoFjalet, which indexes the lists filled here.
        get_data_from_json();
        krijoFjalet();

        relativi_kryesor = findViewById(R.id.relativi_kryesor);

        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        slide_from_top = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        anim_sound_icon = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);
        relativi_kryesor.startAnimation(slide_from_top);

        diamonds_shared = getSharedPreferences("diamonds_shared",MODE_PRIVATE);
        int diamonds = diamonds_shared.getInt("diamonds",0);

        // Hearts come from the stored diamond count rather than from the Intent, so lives carry
        // over from one test screen to the next.
        setUpLives(diamonds);

        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        /* Videot */
        loadRewardedVideoAd();
        /* PopUpAdsi */
        loadPopUpAds();
    }


    /**
     *  Ads
     * */
    private void loadPopUpAds(){
        AdRequest adRequest = new AdRequest.Builder().build();
        // Stores the loaded interstitial in mInterstitialAd, or null on failure; the finishing and
        // exit flows check that field before showing anything.
        InterstitialAd.load(this,getString(R.string.popup_id), adRequest, new InterstitialAdLoadCallback() {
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

    /* MobileAds Banner widget */
    private void createBanner(){
        banner = findViewById(R.id.banner);
        // The new AdView is added to the layout's banner container, and BannerAd is then asked to
        // load it with the default display.
        AdView adView = new AdView(this);
        BannerAd bannerAd = new BannerAd(this,adView);

        Display display = this.getWindowManager().getDefaultDisplay();
        banner.addView(adView);
        bannerAd.loadBanner(display);
    }

    /**
     * Maps the count onto the three hearts, using up hearts from the left. Example: 2 shows the
     * first heart as used and the other two as full, and sets numberOfHeartsFinished to 2. A value
     * outside 0..3 changes neither the images nor the field.
     */
    private void setUpLives(int diamonds){
        if(diamonds == 3){
            heartOne.setImageResource(R.drawable.aaa_life);
            heartTwo.setImageResource(R.drawable.aaa_life);
            heartThree.setImageResource(R.drawable.aaa_life);
            numberOfHeartsFinished = 3;
        }
        else if(diamonds == 2){
            heartOne.setImageResource(R.drawable.aaa_life_used);
            heartTwo.setImageResource(R.drawable.aaa_life);
            heartThree.setImageResource(R.drawable.aaa_life);
            numberOfHeartsFinished = 2;
        }
        else if(diamonds == 1){
            heartOne.setImageResource(R.drawable.aaa_life_used);
            heartTwo.setImageResource(R.drawable.aaa_life_used);
            heartThree.setImageResource(R.drawable.aaa_life);
            numberOfHeartsFinished = 1;
        }
        else if(diamonds == 0){
            heartOne.setImageResource(R.drawable.aaa_life_used);
            heartTwo.setImageResource(R.drawable.aaa_life_used);
            heartThree.setImageResource(R.drawable.aaa_life_used);
            numberOfHeartsFinished = 0;
        }
    }

    public int convertDpToPx(int sizeInDp) {
        // Example: with a density factor of 3, 83 dp gives 249 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, this.getResources().getDisplayMetrics());
    }

    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);
        // Fixes the bar at its starting width first, so the delayed animation grows it from where
        // the previous screen left it. Example: progressWidth 300 and progresToAdd 166 hand
        // AnimateProgress a start of 300 and an end of 466.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        layoutParams.width = progressWidth;
        progresBar.setLayoutParams(layoutParams);

        AnimateProgress animateProgress = new AnimateProgress(progresBar);

        // Uses its own Handler rather than the shared field, so onDestroy and the exit dialog do
        // not cancel this step.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateProgress.setProgres(progressWidth, progressWidth+progresToAdd);
            }
        },200);
    }

    public void getIntentVariables(){
        /* Testet dhe fillimi random  */
        Intent intent = getIntent();
        try {
            // If the extra is not valid JSON, the exception is only printed and testet stays null.
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Missing extras default to 0, which picks the first test and starts the bar at zero
        // width.
        randomIndex = intent.getIntExtra("randomIndex",0);
        progressWidth = intent.getIntExtra("progressWidth",0);
        progresToAdd = intent.getIntExtra("progresToAdd",0);
        totalTestet = intent.getIntExtra("totalTestet",0);
    }

    public void setUpFrames(){
        frame_1 = findViewById(R.id.frame_1);
        frame_2 = findViewById(R.id.frame_2);
        frame_3 = findViewById(R.id.frame_3);
    }

    public void getScreenWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
    }

    public void get_data_from_json(){
        fjalet = new ArrayList<>();
        pergjigjet = new ArrayList<>();
        indekast = new ArrayList<>();
        try {
            // Words come from "pyetja" and answers from "pergjigjja_e_sakte". The loop length
            // follows the answers, so "pyetja" needs at least as many entries; otherwise a
            // JSONException stops filling partway, keeping what was already added.
            JSONObject objekti = testet.getJSONObject(randomIndex);
            JSONArray fjaletArray = objekti.getJSONArray("pyetja");
            JSONArray pergjigjetArray = objekti.getJSONArray("pergjigjja_e_sakte");
            for(int x=0; x<pergjigjetArray.length(); x++){
                fjalet.add(fjaletArray.get(x).toString());
                pergjigjet.add(pergjigjetArray.get(x).toString());
                indekast.add(x);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shuffling positions instead of the lists keeps each word paired with its answer.
        // Example: indekast [2,0,1] shows word 2 first and tags it with answer 2.
        Collections.shuffle(indekast);
    }

    /**
     * Needs at least three entries. Each word's tag holds its correct answer, which
     * checkFjalaOptions compares against.
     */
    public void krijoFjalet(){

        fjala_1 = findViewById(R.id.fjala_1);
        fjala_2 = findViewById(R.id.fjala_2);
        fjala_3 = findViewById(R.id.fjala_3);

        // The same indekast position selects both text and tag, so each word view and its tag
        // always come from one pair.
        fjala_1.setText(fjalet.get(indekast.get(0)));
        fjala_2.setText(fjalet.get(indekast.get(1)));
        fjala_3.setText(fjalet.get(indekast.get(2)));

        fjala_1.setTag(pergjigjet.get(indekast.get(0)));
        fjala_2.setTag(pergjigjet.get(indekast.get(1)));
        fjala_3.setTag(pergjigjet.get(indekast.get(2)));

        krijoCheckboksat();
    }

    public void krijoCheckboksat(){

        opsioni_1 = findViewById(R.id.opsioni_1);
        opsioni_2 = findViewById(R.id.opsioni_2);
        opsioni_3 = findViewById(R.id.opsioni_3);
        opsioni_4 = findViewById(R.id.opsioni_4);
        opsioni_5 = findViewById(R.id.opsioni_5);
        opsioni_6 = findViewById(R.id.opsioni_6);
        opsioni_7 = findViewById(R.id.opsioni_7);
        opsioni_8 = findViewById(R.id.opsioni_8);
        opsioni_9 = findViewById(R.id.opsioni_9);

        // Labels use pergjigjet unshuffled, so every row lists answers 0, 1 and 2 in the same
        // order, and the right box in a row depends on which word the shuffle put there. Example:
        // if fjala_2 shows word 0, its right box is opsioni_4.
        opsioni_1.setText(pergjigjet.get(0));
        opsioni_2.setText(pergjigjet.get(1));
        opsioni_3.setText(pergjigjet.get(2));
        opsioni_4.setText(pergjigjet.get(0));
        opsioni_5.setText(pergjigjet.get(1));
        opsioni_6.setText(pergjigjet.get(2));
        opsioni_7.setText(pergjigjet.get(0));
        opsioni_8.setText(pergjigjet.get(1));
        opsioni_9.setText(pergjigjet.get(2));

    }

    public void opsioni1Click(View view) {
        // Each handler passes the three boxes of its own row, so a tap in row one clears only
        // boxes 1 to 3.
        setCheckbox(view, opsioni_1, opsioni_2, opsioni_3);
    }

    public void opsioni2Click(View view) {
        setCheckbox(view, opsioni_1, opsioni_2, opsioni_3);
    }

    public void opsioni3Click(View view) {
        setCheckbox(view, opsioni_1, opsioni_2, opsioni_3);
    }

    public void opsioni4Click(View view) {
        setCheckbox(view, opsioni_4, opsioni_5, opsioni_6);
    }

    public void opsioni5Click(View view) {
        setCheckbox(view, opsioni_4, opsioni_5, opsioni_6);
    }

    public void opsioni6Click(View view) {
        setCheckbox(view, opsioni_4, opsioni_5, opsioni_6);
    }

    public void opsioni7Click(View view) {
        setCheckbox(view, opsioni_7, opsioni_8, opsioni_9);
    }

    public void opsioni8Click(View view) {
        setCheckbox(view, opsioni_7, opsioni_8, opsioni_9);
    }

    public void opsioni9Click(View view) {
        setCheckbox(view, opsioni_7, opsioni_8, opsioni_9);
    }

    public void setCheckbox(View view, CheckBox checkBox_1, CheckBox checkBox_2, CheckBox checkBox_3){
        // Once the verdict is scheduled, taps are ignored, so the marked colours and choices stay
        // as judged.
        if(finish_test){
            return;
        }
        else{
            click_inapp.start();
            CheckBox checkBox = (CheckBox) view;

            checkBox.startAnimation(anim_sound_icon);
            // Clearing all three boxes before ticking the tapped one makes each row act as a
            // single-choice group, which the row check relies on.
            checkBox_1.setChecked(false);
            checkBox_2.setChecked(false);
            checkBox_3.setChecked(false);
            checkBox.setChecked(true);
        }
    }

    public void nextButtonClick(View view) {
        if(finish_test){
            return;
        }
        else{
            view.startAnimation(anim_sound_icon);
            // The nested checks require a ticked box in each of the three rows; failing any of
            // them falls through to the toast at the end.
            if (opsioni_1.isChecked()||opsioni_2.isChecked()||opsioni_3.isChecked()) {
                if(opsioni_4.isChecked()||opsioni_5.isChecked()||opsioni_6.isChecked()) {
                    if(opsioni_7.isChecked()||opsioni_8.isChecked()||opsioni_9.isChecked()) {
                        // Disabling the button keeps a second press from judging again and raising
                        // gabimet further.
                        view.setEnabled(false);
                        checkFjalaOptions(fjala_1, opsioni_1, opsioni_2, opsioni_3);
                        checkFjalaOptions(fjala_2, opsioni_4, opsioni_5, opsioni_6);
                        checkFjalaOptions(fjala_3, opsioni_7, opsioni_8, opsioni_9);
                        // A miss in any row makes the whole answer wrong.
                        if(gabimet>0){
                            /* Pergjigjje e gabuar */
                            incorrect_inapp.start();
                            // The verdict popup waits 500 ms after the sound starts; finish_test
                            // is set only when it appears.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showPopup(false);
                                    finish_test = true;
                                }
                            }, 500);
                        }
                        else{
                            /* Pergjigjje e sakte */
                            correct_inapp.start();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showPopup(true);
                                    finish_test = true;
                                }
                            }, 500);
                        }
                        // Returning here skips the toast that is meant for incomplete rows.
                        return;
                    }
                }
            }
            Toast.makeText(Selekto_Parashtesen_e_Sakte.this,getString(R.string.selekto_tegjitha_checkboksat),Toast.LENGTH_SHORT).show();
        }
    }

    public void checkFjalaOptions(TextView fjala, CheckBox opsioni_1,CheckBox opsioni_2,CheckBox opsioni_3) {

        // Only the first ticked box in the order 1, 2, 3 is judged; a row with nothing ticked is
        // left as is and adds no error. A match gets the first colour. A mismatch gets the second
        // colour, adds one to gabimet and paints whichever of the other two boxes matches the tag.
        // Example: tag "x", labels "y","x","z", box 1 ticked: box 1 is marked wrong, box 2 right,
        // and gabimet rises by 1.
        if (opsioni_1.isChecked() == true) {
            if (opsioni_1.getText().equals(fjala.getTag())) {
                opsioni_1.setTextColor(Color.parseColor("#61E8CC"));
            } else {
                opsioni_1.setTextColor(Color.parseColor("#B40000"));
                gabimet++;
                if (opsioni_2.getText().equals(fjala.getTag())) {
                    opsioni_2.setTextColor(Color.parseColor("#61E8CC"));
                } else if (opsioni_3.getText().equals(fjala.getTag())) {
                    opsioni_3.setTextColor(Color.parseColor("#61E8CC"));
                } 
            }
        } else if (opsioni_2.isChecked() == true) {
            if (opsioni_2.getText().equals(fjala.getTag())) {
                opsioni_2.setTextColor(Color.parseColor("#61E8CC"));
            } else {
                gabimet++;
                opsioni_2.setTextColor(Color.parseColor("#B40000"));
                if (opsioni_1.getText().equals(fjala.getTag())) {
                    opsioni_1.setTextColor(Color.parseColor("#61E8CC"));
                } else if (opsioni_3.getText().equals(fjala.getTag())) {
                    opsioni_3.setTextColor(Color.parseColor("#61E8CC"));
                } 
            }
        } else if (opsioni_3.isChecked() == true) {
            if (opsioni_3.getText().equals(fjala.getTag())) {
                opsioni_3.setTextColor(Color.parseColor("#61E8CC"));
            } else {
                gabimet++;
                opsioni_3.setTextColor(Color.parseColor("#B40000"));

                if (opsioni_2.getText().equals(fjala.getTag())) {
                    opsioni_2.setTextColor(Color.parseColor("#61E8CC"));
                } else if (opsioni_1.getText().equals(fjala.getTag())) {
                    opsioni_1.setTextColor(Color.parseColor("#61E8CC"));
                } 
            }
        }
    }

    /*Metoda e cila e ndrron view ne rendin e ridrejtimin per ne testin ne vijim*/
    public void goToNextTest(boolean sakte) {
        // Branches on whether this is the last test left in the pool.
        if(testet.length() == 1){

            if(sakte){
                // On the last test the bar is grown here from its measured width, because no
                // further test screen will do it. Example: width 1080, 83 dp = 249 px, totalTestet
                // 5 gives a step of (1080 - 249) / 5 = 166 px.
                progressWidth = progresBar.getMeasuredWidth();
                progresToAdd = (width-convertDpToPx(83)) / totalTestet;
                setProgres();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();
                    }
                },500);
            }
            else{
                progresToAdd = 0;
                // A wrong answer on the last test relaunches this same class with the same data
                // and a zero step, so the test repeats and the bar stays where it is.
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(intent);
            }
            /*Shtojme progresWidthin ne intent ne varesi ne sekli qe e perfundon testin */
        }
        else{
            /*Removojme indeksin nga lista */
            if(sakte){
                // Only a correct answer removes the test from the pool; after a wrong one it stays
                // and may be picked again, even right away.
                testet.remove(randomIndex);
                progresToAdd = (width-convertDpToPx(83)) / totalTestet;
            }
            else{
                progresToAdd = 0;
            }
            Random random = new Random();
            int nextIndex;

            // With a single test left, index 0 is used directly.
            if(testet.length() > 1){
                nextIndex = random.nextInt(testet.length());
            }
            else{
                nextIndex = 0;
            }
            randomIndex = nextIndex;
            try {
                testi = testet.getJSONObject(nextIndex);
                // The class name is the path_app_name string followed by klasa, a dot and klasa
                // again, so each test class sits in a package named after itself, as this one
                // does.
                className = Class.forName(getString(R.string.path_app_name)+testi.getString("klasa")+"."+testi.getString("klasa"));

                Intent intent = new Intent(getApplicationContext(),className);
                // Passes on the same five keys that getIntentVariables reads, with the bar's
                // measured width as the new starting width.
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void perfundoiPopUp() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        SharedPreferences.Editor editor = getSharedPreferences("toolbar_memory", MODE_PRIVATE).edit();
        SharedPreferences shared = getSharedPreferences("toolbar_memory", MODE_PRIVATE);
        SharedPreferences.Editor lvlEditor = getSharedPreferences("shared_level", MODE_PRIVATE).edit();


        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));

        RelativeLayout mjalta_container = popUpView.findViewById(R.id.mjaltaContainer);
        Button perfundoj = popUpView.findViewById(R.id.perfundoj);
        PopupWindow popUp = new PopupWindow(popUpView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // Without a stored niveli_id, endTest grants no mjalta or copeza, so their container is
        // hidden.
        if(shared_level.getString("niveli_id","null").equalsIgnoreCase("null")) {
            mjalta_container.setVisibility(View.INVISIBLE);
        }

        PopUpCounter popUpCounter = new PopUpCounter(Selekto_Parashtesen_e_Sakte.this);

        if(mInterstitialAd != null){
            // With an ad loaded, ending the test waits for the ad to be dismissed, so the
            // completion popup stays until the interstitial closes.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    endTest(popUp, editor, shared, lvlEditor, shared_level);
                }
            });
        }

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once, so repeated taps cannot run endTest twice.
                perfundoj.setEnabled(false);
                // If popUpCounter.isReadyToShow() is true and an interstitial is loaded, it is
                // shown and the test ends on dismissal. If none is loaded, the counter is reset
                // and the test ends now. Otherwise the test ends now.
                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd !=null){
                        // The ad may have loaded after this popup opened, without the callback
                        // above.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                endTest(popUp, editor, shared, lvlEditor, shared_level);
                            }
                        });
                        mInterstitialAd.show(Selekto_Parashtesen_e_Sakte.this);
                    }
                    else{
                        popUpCounter.resetCounter();
                        endTest(popUp, editor, shared, lvlEditor, shared_level);
                    }
                }
                else{
                    endTest(popUp, editor, shared, lvlEditor, shared_level);
                }
            }
        });
    }

    private void endTest(PopupWindow popupWindow, SharedPreferences.Editor editor, SharedPreferences shared, SharedPreferences.Editor lvlEditor, SharedPreferences shared_level) {
        popupWindow.dismiss();

        // Written even without a level id, in which case the key ends in "null".
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();

        // Level progress changes only when a real level id is stored.
        if(!shared_level.getString("niveli_id","null").equalsIgnoreCase("null")) {
            lvlEditor.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);
            // Example: for Activity_string "A" with no stored values, mjalta_a becomes 3 + 1 = 4
            // and copeza_a becomes 1 + 1 = 2.
            editor.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);
            editor.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);
        }
        // Both editors are applied even when nothing was put into them.
        lvlEditor.apply();
        editor.apply();

        Intent back = new Intent(getApplicationContext(), Nivelet_Activity.class);
        String activitiString = shared_level.getString("Activity_string","null");
        back.putExtra("Activity_string",activitiString);
        startActivity(back);
        finish();
    }

    /**
     * Timeline after showing: the reveal animation starts at once, the hide animation starts at
     * 2000 ms, the popup closes at 2300 ms, and the next step runs at 3000 ms.
     */
    private void showPopup(boolean isCorrect){

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Animation correct_incorrect_anim = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.correct_incorrect_popup,findViewById(R.id.correctImg));

        RelativeLayout imgContainer = popUpView.findViewById(R.id.correctImg);
        ImageView img = popUpView.findViewById(R.id.img);
        TextView saktPaSakte = popUpView.findViewById(R.id.saktPaSakte);
        PopupWindow popUp = new PopupWindow(popUpView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // Read fresh from storage, because the reward flow can change it between screens.
        int diamonds = diamonds_shared.getInt("diamonds",0);

        if(!isCorrect){
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));

            // Example: stored 2 becomes 1, and setUpLives then shows two used hearts and sets
            // numberOfHeartsFinished to 1.
            diamonds--;
            diamonds_shared.edit().putInt("diamonds",diamonds).apply();
            setUpLives(diamonds);

        }
        imgContainer.startAnimation(correct_incorrect_anim);

        Animation correct_incorrect_hide = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_hide);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imgContainer.startAnimation(correct_incorrect_hide);
            }
        },2000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        },2300);

        // Decided from the count after any decrement, so even a right answer leads to the video
        // offer when diamonds are already below 1.
        if(diamonds < 1){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVideoPopup();
                }
            },3000);
        }
        else{
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextTest(isCorrect);
                }
            },3000);
        }
    }

    private void showVideoPopup(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));

        video = popUpView.findViewById(R.id.video_button);
        Button goback = popUpView.findViewById(R.id.back_button);

        // With no ad ready, the button is dimmed and disabled while a load starts;
        // onRewardedVideoAdLoaded enables it later through the video field set above.
        if (rewardedVideoAd == null){
            video.setEnabled(false);
            video.setAlpha((float) 0.4);
            loadRewardedVideoAd();
        }
        else{
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(animation);

            video.setAlpha(1);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(popUpView, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                // showAd returns false when no ad is held, as after one was already shown, so a
                // new load is started.
                if (!showAd()){
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT);
                    toast.show();
                    loadRewardedVideoAd();
                }
            }
        });

        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the hearts for this level before leaving, as every exit path does.
                diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();

                click_inapp.start();
                videoPopUp.dismiss();
                /* Rikthehet tek nivelet */
                Intent back = new Intent(getApplicationContext(), Nivelet_Activity.class);
                String activitiString = shared_level.getString("Activity_string","null");
                back.putExtra("Activity_string",activitiString);
                startActivity(back);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending verdict, offer and navigation steps so that none runs on a finished
        // activity, then frees the sound players.
        handler.removeCallbacksAndMessages(null);
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
    }

    @Override
    public void onBackPressed() {
        // Back opens the same confirmation dialog instead of closing the screen directly.
        exit_test();
    }

    public void exit_test_onclick(View v) {
        click_inapp.start();
        exit_test();
    }

    public void exit_test(){
        AlertDialog deleteDialog;
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogView = layoutInflater.inflate(R.layout.close_level,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        deleteDialog = builder.create();
        deleteDialog.setView(dialogView);

        Button yes = dialogView.findViewById(R.id.yes);
        Button no = dialogView.findViewById(R.id.no);

        yes.setOnClickListener(v -> {
            // Clearing pending steps first stops a scheduled popup or navigation from firing after
            // the user has chosen to leave.
            handler.removeCallbacksAndMessages(null);
            click_inapp.start();

            PopUpCounter imageAdsCounter = new PopUpCounter(Selekto_Parashtesen_e_Sakte.this);

            if(mInterstitialAd !=null){
                // When the interstitial is dismissed, the next one is loaded and the screen is
                // left.
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        loadPopUpAds();
                        goBack(deleteDialog);
                    }
                });
            }
            if(imageAdsCounter.isReadyToShow()){
                if(mInterstitialAd!=null){
                    mInterstitialAd.show(Selekto_Parashtesen_e_Sakte.this);
                }
                else{
                    // No ad is loaded although the counter is ready, so the counter is reset and
                    // the screen is left at once.
                    imageAdsCounter.resetCounter();
                    goBack(deleteDialog);
                }
            }
            else{
                goBack(deleteDialog);
            }
        });

        no.setOnClickListener(v -> {
            click_inapp.start();
            deleteDialog.dismiss();
        });
        deleteDialog.show();
    }

    private void goBack(AlertDialog deleteDialog) {
        deleteDialog.dismiss();
        // Stores the current hearts for this level and returns to Nivelet_Activity with the same
        // Activity_string.
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        String activitiString = shared_level.getString("Activity_string","null");
        intent.putExtra("Activity_string",activitiString);
        startActivity(intent);
        finish();
    }

    public void loadRewardedVideoAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, getApplicationContext().getString(R.string.ad_rewarded_id),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // Code to be executed when an ad request fails.
                        rewardedVideoAd = null;
                        // On failure onRewardedVideoAdClosed starts another load once the video
                        // button exists, so while the offer is open failures lead to repeated
                        // immediate loads.
                        onRewardedVideoAdClosed();
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        // Code to be executed when an ad finishes loading.
                        rewardedVideoAd = ad;
                        onRewardedVideoAdLoaded();

                    }
                });
    }

    public boolean showAd() {

        // Show the ad if it's ready.
        if (rewardedVideoAd != null) {
            // onRewarded runs only when the reward is earned, and a new ad load starts after it.
            rewardedVideoAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    onRewarded();
                    loadRewardedVideoAd();
                }
            });
            // An ad shows only once: a later tap finds none and loads another.
            rewardedVideoAd = null;
        } else {
            return false;
        }
        return true;
    }



    private void onRewarded(){
        // Grants exactly one diamond whatever the previous count, then restarts this screen with
        // the Intent that launched it, so the same test and progress values return.
        diamonds_shared.edit().putInt("diamonds",1).apply();
        setUpLives(1);
        videoPopUp.dismiss();
        startActivity(getIntent());
        finish();
    }

    /**
     * Called on load failure; while video is still null, before the offer is opened, it does
     * nothing and no retry is made.
     */
    private void onRewardedVideoAdClosed(){
        // Disables the video button and retries loading the ad.
        if (video != null){
            video.setEnabled(false);
            video.setAlpha((float) 0.4);
            loadRewardedVideoAd();
        }
    }

    /**
     * Matters only once showVideoPopup has set video; before that, a loaded ad just waits in
     * rewardedVideoAd.
     */
    private void onRewardedVideoAdLoaded(){
        // Code to be executed when an ad finishes loading.
        if(video !=null){
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(animation);

            video.setAlpha(1);
            video.setEnabled(true);
        }
    }


}
