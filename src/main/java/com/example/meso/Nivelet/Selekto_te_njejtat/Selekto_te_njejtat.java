/*
 * Runs one word-matching test: it reads a list of tests from the launching Intent, takes the entry
 * at randomIndex, and turns its two parallel word arrays into buttons that share an index tag,
 * shuffled across four rows. Taps go through a two-step selection held in butoni_ruajtur and gated
 * by the shared handler's pending messages; matched pairs are hidden, and each mismatch spends one
 * of the test's count_flower allowances. When every button is hidden or the allowances run out,
 * showPopup shows the result, takes a stored life on failure, and then either offers a rewarded
 * video when no lives remain or calls goToNextTest. goToNextTest passes the shrinking test list,
 * the progress-bar width and the step to the next test's activity, found by class name, or after
 * the last passed test shows the level-end popup, whose endTest writes level progress to
 * SharedPreferences. PopUpCounter and the ad load callbacks decide when interstitial and rewarded
 * ads appear on the way out.
 */
package com.example.meso.Nivelet.Selekto_te_njejtat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

/**
 * Click listeners and the runnables posted to handler both run on the thread that created the
 * activity, so the shared fields below are read and written without locking.
 */
public class Selekto_te_njejtat extends AppCompatActivity {
    RelativeLayout relativi_kryesor;
    private Animation slide_from_top;
    private LinearLayout linear1,linear2,linear3,linear4;
    /**
     * Holds every word button from both lists, in creation order until shfaqja_butonave shuffles
     * it; its size is the count that totalnumri must reach for a pass.
     */
    private ArrayList<Button> button_lista = new ArrayList<>();
    private ArrayList<String> lista_fjaleve_amtare;
    private ArrayList<String> lista_fjaleve_huaja;
    /**
     * First button of the current selection, or null when nothing is selected; the second tap
     * compares its tag and text against this one.
     */
    private Button butoni_ruajtur = null;
    /**
     * Number of buttons hidden by correct matches, raised by 2 for each pair.
     */
    private int totalnumri = 0;
    /**
     * Runs this screen's delayed steps; its pending messages gate the word taps, and onDestroy and
     * the exit dialog clear it.
     */
    private Handler handler = new Handler();
    private ImageView heartOne,heartTwo,heartThree;
    private ImageView flower_icon;
    /**
     * Mistakes still allowed, loaded from the test's count_flower and also used to pick the
     * aaa_flower_<n> drawable.
     */
    private int count_flower = 0;
    private Animation anim_sound_icon,hideButtonAnim,butonclick;
    private LinearLayout.LayoutParams param;
    /**
     * Set once a result popup has been shown; from then on every word tap returns at once.
     */
    Boolean finish_test = false;

    LinearLayout fjaliteContainer;
    PopupWindow videoPopUp;
    private SharedPreferences shared_level;
    private Button video;
    private RewardedAd rewardedVideoAd;
    private InterstitialAd mInterstitialAd;
    MediaPlayer click_inapp,correct_inapp,incorrect_inapp;

    private JSONArray testet;
    private JSONObject testi;
    private TextView diamonds;
    private SharedPreferences diamonds_shared;
    /**
     * Mirrors the stored diamonds count as set by setUpLives, and is saved under
     * hearts_finished_<niveli_id> when leaving the test.
     */
    private int numberOfHeartsFinished = 0;
    private Class className;
    private RelativeLayout banner;
    private int width;
    private FrameLayout progresBar;
    // indeksi i provimit
    private int randomIndex;
    /**
     * Progress-bar width in pixels at the start of this test, as measured by the screen that
     * launched it.
     */
    private int progressWidth;
    /**
     * Pixels the bar grows by when this test opens; 0 after a failed test.
     */
    private int progresToAdd;
    /**
     * Test count at the start of the level, used as the divisor for each progress step; it is
     * passed on unchanged while tests are removed.
     */
    private int totalTestet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_selekto_te_njejtat);

        // Holds niveli_id and Activity_string, which name the keys written on exit and the section
        // that Nivelet_Activity reopens.
        shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);

        createBanner();
        getScreenWidth();
        // Order matters here: getIntentVariables must run before setProgres, which reads
        // progressWidth and progresToAdd, and before get_data_from_json, which reads testet and
        // randomIndex.
        getIntentVariables();
        setProgres();

       linear1 = findViewById(R.id.lineari1);
       linear2 = findViewById(R.id.lineari2);
       linear3 = findViewById(R.id.lineari3);
       linear4 = findViewById(R.id.lineari4);
       heartOne = findViewById(R.id.heart_1);
       heartTwo = findViewById(R.id.heart_2);
       heartThree = findViewById(R.id.heart_3);
       anim_sound_icon = AnimationUtils.loadAnimation(this,R.anim.sound_icon_animation);
       hideButtonAnim = AnimationUtils.loadAnimation(this,R.anim.fshije_butonin_e_sakte);
       butonclick = AnimationUtils.loadAnimation(this,R.anim.sound_icon_animation);
       // Shared by every word button: full width, 60 dp high, weight 1, with 6 dp left, right and
       // bottom margins. At 420 dpi the height is 60 * 420 / 160 = 157.5, cast to 157 px. It must
       // exist before the two button builders run.
       param  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) convertDpToPixel(60f,getApplicationContext()), 1);
       param.setMargins((int) convertDpToPixel(6f,getApplicationContext()),0,(int) convertDpToPixel(6f,getApplicationContext()), (int) convertDpToPixel(6f,getApplicationContext()));
       // Fills both word lists and count_flower from the chosen test; the button builders that
       // follow iterate over those lists.
       get_data_from_json();
       krijoFjaletAmtare();
       krijoFjaletEhuaja();
       // Runs after both builders so that button_lista holds every button before the shuffle.
       shfaqja_butonave();
       relativi_kryesor = findViewById(R.id.relativi_kryesor);
       slide_from_top = AnimationUtils.loadAnimation(this,R.anim.fade_activity);
       relativi_kryesor.startAnimation(slide_from_top);
       flower_icon = findViewById(R.id.flower_icon);
       // count_flower was already set by get_data_from_json, so the icon shows the starting
       // allowance, for example aaa_flower_3 for a test that allows three mistakes.
       flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));
       diamonds_shared = getSharedPreferences("diamonds_shared", MODE_PRIVATE);
       int diamonds_number = diamonds_shared.getInt("diamonds",0);
       // Hearts reflect the stored diamonds count, which is 0 when nothing is stored.
       setUpLives(diamonds_number);
       click_inapp = MediaPlayer.create(this,R.raw.button_click_inapp);
       correct_inapp = MediaPlayer.create(this,R.raw.button_correct_inapp);
       incorrect_inapp = MediaPlayer.create(this,R.raw.button_incorrect_inapp);

       fjaliteContainer = findViewById(R.id.fjaliteContainer);
       // Both ad kinds start loading now, so they may be ready by the time a popup needs them.
       loadRewardedVideoAd();
       loadPopUpAds();


    }

    /**
     * Keeps the loaded interstitial in mInterstitialAd, or null after a failed load; every caller
     * checks that field before showing.
     */
    private void loadPopUpAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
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

    /**
     * Adds a new AdView to the banner container and hands the default display to BannerAd to load
     * it.
     */
    private void createBanner(){
        banner = findViewById(R.id.banner);

        AdView adView = new AdView(Selekto_te_njejtat.this);
        BannerAd bannerAd = new BannerAd(Selekto_te_njejtat.this,adView);
        Display display = getWindowManager().getDefaultDisplay();
        banner.addView(adView);
        bannerAd.loadBanner(display);
    }

    /**
     * Maps a stored life count of 0 to 3 onto the three heart icons, filling from heartThree
     * leftward, and copies the count into numberOfHeartsFinished. Any other value, such as -1
     * after a failure at 0 lives, matches no case and leaves the icons and the field unchanged.
     */
    private void setUpLives(int diamonds_number) {
        switch (diamonds_number){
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
     * Caches the screen width in pixels for the progress-step formula in goToNextTest.
     */
    public void getScreenWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
         width = displayMetrics.widthPixels;
    }
    /**
     * Converts dp to whole pixels with the display density through TypedValue; convertDpToPixel
     * below scales by densityDpi / 160 instead.
     */
    public int convertDpToPx(int sizeInDp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,sizeInDp, getResources().getDisplayMetrics());
    }
    /**
     * Sizes the bar to progressWidth at once, then after 200 ms asks AnimateProgress to go from
     * progressWidth to progressWidth + progresToAdd. The delay uses a fresh Handler rather than
     * handler, so it does not block word taps and onDestroy does not clear it.
     */
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        params.width = progressWidth;
        progresBar.setLayoutParams(params);
        AnimateProgress anim = new AnimateProgress(progresBar);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                anim.setProgres(progressWidth, progressWidth + progresToAdd);
            }
        },200);
    }

    /**
     * Reads the extras that the previous screen put on the Intent; a missing int extra becomes 0,
     * and a JSON parse failure leaves testet null.
     */
    public void getIntentVariables(){
        Intent intent = getIntent();

        try {
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //marrim indeksin e provimit qe duhet te fshijme nga provimet e nivelit
        randomIndex = intent.getIntExtra("randomIndex",0);
        // These widths are pixel values measured on the sending screen.
        progressWidth = intent.getIntExtra("progressWidth",0);
        progresToAdd = intent.getIntExtra("progresToAdd",0);
        totalTestet = intent.getIntExtra("totalTestet",0);

    }

    /**
     * Builds one button per native word and tags it with its list index, so it pairs with the
     * foreign button built at the same index by krijoFjaletEhuaja. The click logic here and in
     * that method share the same selection fields.
     */
    public void krijoFjaletAmtare(){
                            for (int i = 0; i < lista_fjaleve_amtare.size(); i++) {
                                final Button myButton = new Button(this);
                                myButton.setText(lista_fjaleve_amtare.get(i));
                                myButton.setTag(i);
                                myButton.setLayoutParams(param);
                                myButton.setTextSize(10);
                                myButton.setIncludeFontPadding(false);
                                myButton.setTransformationMethod(null);
                                myButton.setBackgroundResource(R.drawable.aaa_testet_button_white_background);

                                myButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(finish_test)
                                            return;

                                        // Runnables from postDelayed are queued as messages with
                                        // what 0, so taps are ignored while a 400 ms hide or reset
                                        // on this handler is still pending. The result steps are
                                        // posted here too, but only once no word is left to tap.
                                        if(!handler.hasMessages(0)){
                                        myButton.startAnimation(butonclick);
                                        // First tap of a pair: remember the button and mark it as
                                        // selected.
                                        if(butoni_ruajtur == null) {
                                            butoni_ruajtur = myButton;
                                            myButton.setBackgroundResource(R.drawable.aaa_clicked_all_border_background);
                                            click_inapp.start();
                                        } else if(myButton.getTag() == butoni_ruajtur.getTag() && !myButton.getText().equals(butoni_ruajtur.getText())){
                                            correct_inapp.start();
                                            myButton.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                                            butoni_ruajtur.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);

                                            myButton.setTextColor(Color.parseColor("#ffffff"));
                                            butoni_ruajtur.setTextColor(Color.parseColor("#ffffff"));

                                            myButton.startAnimation(hideButtonAnim);
                                            butoni_ruajtur.startAnimation(hideButtonAnim);
                                            // After 400 ms, while hideButtonAnim plays, both
                                            // buttons are hidden and the selection is cleared;
                                            // until then this pending runnable blocks further
                                            // taps.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    myButton.setVisibility(View.INVISIBLE);
                                                    butoni_ruajtur.setVisibility(View.INVISIBLE);
                                                    butoni_ruajtur = null;
                                                    totalnumri += 2;
                                                    // All buttons hidden means every pair matched; for
                                                    // example 6 pairs give 12 buttons, reached after 6
                                                    // matches. The success popup follows 500 ms later.
                                                    if(totalnumri == button_lista.size()){
                                                       handler.postDelayed(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               showPopup(true);
                                                               finish_test = true;
                                                           }
                                                       },500);
                                                    }

                                                }
                                            },400);
                                        }else if(myButton.getTag() != butoni_ruajtur.getTag()){
                                            incorrect_inapp.start();
                                            count_flower -= 1;
                                            // Out of allowances: the word area is disabled and the
                                            // failure popup is scheduled. The selection is left as
                                            // it is and the red flash below is skipped, because
                                            // the test is ending.
                                            if(count_flower <= 0){
                                              disableEnableControls(false,fjaliteContainer);
                                              flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0", "drawable", getPackageName()));
                                               handler.postDelayed(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       showPopup(false);
                                                       finish_test = true;
                                                   }
                                               },500);
                                                return;
                                            }

                                            flower_icon.startAnimation(anim_sound_icon); // filojme animacionin mbi te fotos e luleve
                                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));

                                            myButton.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                                            myButton.setTextColor(Color.parseColor("#ffffff"));
                                            butoni_ruajtur.setTextColor(Color.parseColor("#ffffff"));
                                            butoni_ruajtur.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                                            // Both buttons show red for 400 ms, then go back to
                                            // white with black text and the selection clears; taps
                                            // are ignored while this is pending.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    myButton.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                                                    butoni_ruajtur.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                                                    myButton.setTextColor(Color.parseColor("#000000"));
                                                    butoni_ruajtur.setTextColor(Color.parseColor("#000000"));
                                                    butoni_ruajtur = null;
                                                }
                                            },400);

                                        } else if(myButton.getText().equals(butoni_ruajtur.getText())){
                                            butoni_ruajtur.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                                            butoni_ruajtur = null;

                                        }
                                       }
                                    }
                                });
                                // Native buttons are added first; shfaqja_butonave shuffles them
                                // in with the foreign ones later.
                                button_lista.add(myButton);

                }
    }

    /**
     * Builds the foreign-word buttons the same way, each tagged with the index that links it to
     * its native counterpart. Its listener follows the one in krijoFjaletAmtare, except that the
     * click animation plays before the pending-message check, so it also plays on ignored taps.
     */
    public void krijoFjaletEhuaja(){
        for (int i = 0; i < lista_fjaleve_huaja.size(); i++) {
            final Button myButton = new Button(this);
            myButton.setText(lista_fjaleve_huaja.get(i));
            myButton.setTag(i);
            myButton.setLayoutParams(param);
            myButton.setTextSize(10);
            myButton.setIncludeFontPadding(false);
            myButton.setTransformationMethod(null);
            myButton.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
            myButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(finish_test)
                        return;

                    myButton.startAnimation(butonclick);
                    if(!handler.hasMessages(0)){
                    if(butoni_ruajtur == null) {
                        butoni_ruajtur = myButton;
                        myButton.setBackgroundResource(R.drawable.aaa_clicked_all_border_background);
                        click_inapp.start();
                    } else if(myButton.getTag() == butoni_ruajtur.getTag() && !myButton.getText().equals(butoni_ruajtur.getText())){
                        correct_inapp.start();
                        myButton.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                        butoni_ruajtur.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);

                        myButton.setTextColor(Color.parseColor("#ffffff"));
                        butoni_ruajtur.setTextColor(Color.parseColor("#ffffff"));

                        myButton.startAnimation(hideButtonAnim);
                        butoni_ruajtur.startAnimation(hideButtonAnim);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                myButton.setVisibility(View.INVISIBLE);
                                butoni_ruajtur.setVisibility(View.INVISIBLE);
                                butoni_ruajtur = null;
                                totalnumri += 2;
                                if(totalnumri == button_lista.size()){
                                   handler.postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           showPopup(true);
                                           finish_test = true;
                                       }
                                   },500);
                                }
                            }
                        },400);
                    }else if(myButton.getTag() != butoni_ruajtur.getTag()){
                        incorrect_inapp.start();
                        count_flower -= 1;
                        if(count_flower <= 0){
                            disableEnableControls(false,fjaliteContainer);
                           flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0", "drawable", getPackageName()));
                           handler.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   showPopup(false);
                                   finish_test = true;
                               }
                           },500);
                            return;
                        }

                        flower_icon.startAnimation(anim_sound_icon); // filojme animacionin mbi te fotos e luleve
                        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));
                        myButton.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                        butoni_ruajtur.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);

                        myButton.setTextColor(Color.parseColor("#ffffff"));
                        butoni_ruajtur.setTextColor(Color.parseColor("#ffffff"));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                myButton.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                                butoni_ruajtur.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                                myButton.setTextColor(Color.parseColor("#000000"));
                                butoni_ruajtur.setTextColor(Color.parseColor("#000000"));
                                butoni_ruajtur = null;
                            }
                        },400);

                    } else if(myButton.getText().equals(butoni_ruajtur.getText())){
                        butoni_ruajtur.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                        butoni_ruajtur = null;

                    }
                  }
                }
            });
            button_lista.add(myButton);

        }

    }


    /**
     * Shuffles all buttons and deals them by position into rows of 4, 2, 4 and 2, twelve slots in
     * all. With six pairs every slot is filled; buttons past index 11 are never added to a row.
     */
    public void shfaqja_butonave(){
        Collections.shuffle(button_lista);
       for (int i = 0; i < button_lista.size(); i++){
           if(i >= 0 && i <= 3){
               linear1.addView(button_lista.get(i));
           }
           else if(i >= 4 && i <= 5){
               linear2.addView(button_lista.get(i));
           }
           else if(i >= 6 && i <= 9){
               linear3.addView(button_lista.get(i));
           }
           else if(i >= 10 && i <= 11){
               linear4.addView(button_lista.get(i));
           }
       }
    }

    /**
     * Reads the test at randomIndex: pyetja supplies the native words, pergjigjja_e_pasakt the
     * foreign words at matching positions, and count_flower the allowance. The loop runs over the
     * length of pyetja, so a shorter second array throws JSONException, which stops the loop and
     * leaves both lists partly filled.
     */
    public void get_data_from_json(){
        lista_fjaleve_amtare = new ArrayList<>();
        lista_fjaleve_huaja = new ArrayList<>();
        JSONArray fjale_amtare;
        JSONArray fjale_huaja;
        try {
            JSONObject object = testet.getJSONObject(randomIndex);
            fjale_amtare = object.getJSONArray("pyetja");
            fjale_huaja = object.getJSONArray("pergjigjja_e_pasakt");
            count_flower = object.getInt("count_flower");

            for(int i = 0; i < fjale_amtare.length(); i++){
                lista_fjaleve_amtare.add(fjale_amtare.get(i).toString());
                lista_fjaleve_huaja.add(fjale_huaja.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves on after the result popup. perfunduar says whether this test was passed; testet still
     * holds the current test at randomIndex when this runs.
     */
    public void goToNextTest(boolean perfunduar){

        // Only one test is left: a pass ends the level, and a failure repeats this same test.
        if(testet.length() == 1) { // perfundoj nivelin

            if(perfunduar) {
                progressWidth = progresBar.getMeasuredWidth();
                // Each passed test adds an equal share of the screen width minus 83 dp. For
                // example, at 1080 px wide and density 2.625, 83 dp is 217 px, so (1080 - 217) /
                // 10 tests gives 86 px per step. convertDpToPx returns pixels for a dp count.
                progresToAdd = (width - convertDpToPx(83)) / totalTestet;
                setProgres();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();
                    }
                }, 500);
            }
            else {

                // Failure on the last test restarts this activity with the same test and the bar
                // width measured now, with no growth.
                progresToAdd = 0;
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(intent);
            }
        }
        else{

            // With more tests left, a passed test is removed so it is not drawn again; a failed
            // one stays and may be drawn again, even straight away.
            if(perfunduar) {
                testet.remove(randomIndex);
                progresToAdd = (width - convertDpToPx(83)) / totalTestet;
            }
            else
               progresToAdd = 0 ;

            // Picks the next test uniformly among those left; with a single test left the index
            // stays 0.
            Random r = new Random();
            randomIndex = 0;
            int currentTestetCount = testet.length();
            if(currentTestetCount > 1)
                randomIndex = r.nextInt(currentTestetCount);

                try {
                    testi = testet.getJSONObject(randomIndex);
                    // The activity class is looked up by name: path_app_name, then the test's
                    // klasa, a dot, and klasa again, so each test type sits in a package named
                    // after its class. If the lookup or the JSON read fails, the error is printed
                    // and this activity stays open.
                    className = Class.forName(getString(R.string.path_app_name) + testi.getString("klasa")+"." + testi.getString("klasa"));
                    Intent intent = new Intent(getApplicationContext(), className);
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

    /**
     * Shows the full-screen level-end popup. Its button leads to endTest, sometimes after an
     * interstitial, depending on what PopUpCounter decides.
     */
    private void perfundoiPopUp(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", MODE_PRIVATE).edit();
        SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", MODE_PRIVATE);
        SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", MODE_PRIVATE).edit();

        //get the width of screen in pixels
        int width = displayMetrics.widthPixels;
        //get the height of screen in pixels
        int height = displayMetrics.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View popupView = layoutInflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));
        final RelativeLayout layout = popupView.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = popupView.findViewById(R.id.perfundoj);

        final PopupWindow popUp = new PopupWindow(popupView, width, height, true);

        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // A niveli_id equal to the string null, which is also the default when none is stored,
        // hides the reward container.
        if(shared_level.getString("niveli_id","null").equalsIgnoreCase("null"))
            layout.setVisibility(View.INVISIBLE);


        PopUpCounter popUpCounter = new PopUpCounter(this);
        // If an interstitial is already loaded, its dismissal is wired to endTest.
        if(mInterstitialAd != null){
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                     endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                }
            });
        }

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so that repeated taps cannot run endTest or show the ad twice.
                perfundoj.setEnabled(false);
                // When the counter says it is time, show the ad and end on its dismissal, or, with
                // no ad loaded, reset the counter and end now; otherwise end now.
                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd != null) {
                        // The ad may have loaded after this popup opened, without the callback
                        // above.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                            }
                        });
                        mInterstitialAd.show(Selekto_te_njejtat.this);
                    } else {
                        popUpCounter.resetCounter();
                        endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                    }
                }else
                    endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
            }
        });
    }

    /**
     * Closes the popup, saves the life count and, when a level id is stored, records level
     * progress, then returns to Nivelet_Activity with the same Activity_string.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level) {
        popUp.dismiss();
        // Written even when niveli_id is absent, in which case the key ends in null.
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

        if (!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {
            // Stores false under isReady_ followed by the level id and the Activity_string.
            shared_level_edit.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);
            // Each counter gets one added to its stored value or to its default: with nothing
            // stored, mjalta becomes 3 + 1 = 4 and copeza becomes 1 + 1 = 2. Both keys use the
            // lower-cased Activity_string.
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);
        }
        // The edits above are only written by these apply calls, so they must run before
        // navigation.
        shared_level_edit.apply();
        shared_toolbar_edit.apply();

        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    /**
     * Shows a full-screen result popup for 2.3 s, takes one life on failure, and after 3 s chooses
     * between the rewarded-video offer and goToNextTest.
     */
    private void showPopup(boolean perfunduar){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Animation animationBounce = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);
        //get the width of screen in pixels
        int width = displayMetrics.widthPixels;
        //get the height of screen in pixels
        int height = displayMetrics.heightPixels;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View popupView = layoutInflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));
        final RelativeLayout imgContainer =  popupView.findViewById(R.id.correctImg);
        final ImageView img = popupView.findViewById(R.id.img);
        TextView saktPaSakte = popupView.findViewById(R.id.saktPaSakte);

        final PopupWindow popUp = new PopupWindow(popupView, width, height, true);

        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        int diamonds_number = diamonds_shared.getInt("diamonds",0);

        // On failure one life is taken from the stored count and the hearts are redrawn.
        if(!perfunduar) {
                img.setImageResource(R.drawable.aaa_incorrect_icon);
                imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
                saktPaSakte.setText(getString(R.string.fjala_gabim));
                saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
                diamonds_number -= 1;
                diamonds_shared.edit().putInt("diamonds", diamonds_number).apply();
                setUpLives(diamonds_number);
            }

        imgContainer.startAnimation(animationBounce);
        Animation fadeOut = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_hide);
        // Timeline on handler: fade at 2000 ms, dismiss at 2300 ms, next step at 3000 ms. These
        // runnables keep word taps blocked, and onDestroy or the exit dialog drop them.
        handler.postDelayed(new Runnable() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void run() {
                imgContainer.startAnimation(fadeOut);
            }
        }, 2000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        }, 2300);

        // The choice uses the stored count after any deduction, so it applies to passes as well:
        // with 0 lives stored, even a pass leads to the video offer. For example, failing with 1
        // life stores 0 and shows the offer.
        if(diamonds_number < 1)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVideoPopup();
                }
            }, 3000);
        else
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextTest(perfunduar);
                }
            }, 3000);
    }

    /**
     * Shown when no lives remain: the video button earns a life through showAd and onRewarded, and
     * the back button returns to the level list.
     */
    private void showVideoPopup(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        //get the width of screen in pixels
        int width = displayMetrics.widthPixels;
        //get the height of screen in pixels
        int height = displayMetrics.heightPixels;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View popupView = layoutInflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));

        // Kept in a field so that the rewarded load callbacks can enable or disable this button
        // later.
        video = popupView.findViewById(R.id.video_button);
        Button back = popupView.findViewById((R.id.back_button));

        // Whether the video button starts enabled is decided here by rewardedVideoAd. The rewarded
        // load callbacks later enable or disable it through the video field.
        if(rewardedVideoAd == null) {
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }else{
            Animation anim = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);
            video.startAnimation(anim);
            video.setAlpha(1f);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(popupView, width, height, true);

        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);


        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                // No ad is ready: tell the user and start another load.
                if(!showAd()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ta ruas numrin e inimave per ne nivelet e tjera
                diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

                click_inapp.start();

                videoPopUp.dismiss();

                Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
                intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
                startActivity(intent);
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending tap reset, popup and navigation step so that none runs on the
        // destroyed activity; the MediaPlayers are then released.
        handler.removeCallbacksAndMessages(null);
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
    }

    @Override
    public void onBackPressed() {
        exit_test();
    }

    public void exit_test_onclick(View view) {
        click_inapp.start();
        exit_test();
    }
    /**
     * Asks for confirmation before leaving the test; yes may show an interstitial first, and no
     * just closes the dialog.
     */
    public void exit_test(){
        final View view = LayoutInflater.from(this).inflate(R.layout.close_level,null);
        final AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
        deleteDialog.setView(view);
        final Button yes = view.findViewById(R.id.yes);
        Button no = view.findViewById(R.id.no);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending steps are cleared first so that a scheduled result popup or next test
                // cannot fire while leaving.
                handler.removeCallbacksAndMessages(null);
                click_inapp.start();
                PopUpCounter popUpCounter = new PopUpCounter(Selekto_te_njejtat.this);
                if(mInterstitialAd != null) {
                    // When the ad is dismissed, a new interstitial load starts and the test is
                    // left.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            loadPopUpAds();
                            goBack(deleteDialog);
                        }
                    });
                }
                // Same counter rule as the level-end popup: show the ad when it is due and loaded,
                // reset the counter when it is due but none is loaded, otherwise leave at once.
                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd != null)
                        mInterstitialAd.show(Selekto_te_njejtat.this);
                    else{
                        popUpCounter.resetCounter();
                        goBack(deleteDialog);
                    }
                }else
                    goBack(deleteDialog);
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_inapp.start();
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    /**
     * Saves the life count under the level's key and returns to the level list with the current
     * Activity_string.
     */
    private void goBack(AlertDialog deleteDialog) {
        deleteDialog.dismiss();
        // ta ruas numrin e inimave per ne nivelet e tjera
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

        Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }

    /**
     * Loads a rewarded ad into rewardedVideoAd. A failure clears the field and calls
     * onRewardedVideoAdClosed, which starts another load whenever the video popup has been built,
     * so loading repeats until one succeeds.
     */
    public void loadRewardedVideoAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(this ,getApplicationContext().getString(R.string.ad_rewarded_id),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        rewardedVideoAd = null;
                        onRewardedVideoAdClosed();
                    }

                    @Override
                    public void onAdLoaded(@NonNull final RewardedAd ad) {
                        rewardedVideoAd = ad;
                        onRewardedVideoAdLoaded();
                    }
                });
    }

    /**
     * Returns false without showing anything when no ad is loaded. When the user earns the reward,
     * onRewarded runs and a new ad load starts.
     */
    public boolean showAd(){
        if(rewardedVideoAd != null){
            rewardedVideoAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem reward) {
                    onRewarded();
                    loadRewardedVideoAd();

                }
            });
            // An ad shows only once: a later tap finds none and loads another.
            rewardedVideoAd = null;
            return true;
        }else
            return false;
    }

    /**
     * Grants exactly one life, setting the stored count to 1 whatever it was, then restarts this
     * activity with the Intent it was started with, so the same test reloads with the same
     * progress extras.
     */
    private void onRewarded() {
        diamonds_shared.edit().putInt("diamonds",1).apply();
        setUpLives(1);
        videoPopUp.dismiss();
        startActivity(getIntent());
        finish();
    }

    /**
     * Disables the word area and re-enables it 500 ms later through a separate Handler.
     */
    public void not_clickableView() {
        disableEnableControls(false,fjaliteContainer);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < relativi_kryesor.getChildCount(); i++)
                    disableEnableControls(true,fjaliteContainer);
            }
        },500);
    }
    /**
     * Recursively enables or disables every descendant of vg, but not vg itself.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

    /**
     * Scales dp by densityDpi / 160 without rounding; for example, 6 dp at 420 dpi gives 15.75,
     * which the callers truncate to 15.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Runs on a failed load: if the video popup exists, it greys out the video button and starts
     * another load.
     */
    private void onRewardedVideoAdClosed() {
        if(video != null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }
    }

    /**
     * Runs on a successful load: if the video popup exists, it brightens and enables the video
     * button with a bounce; otherwise showVideoPopup reads rewardedVideoAd directly when it opens.
     */
    private void onRewardedVideoAdLoaded() {
        if(video != null){
            Animation anim_video_icon = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);
            video.startAnimation(anim_video_icon);
            video.setAlpha(1f);
            video.setEnabled(true);
        }
    }
}
