/*
 * Runs one word-choice question in a chain of test screens: the test list arrives as JSON in the
 * launching Intent, one entry is picked by index, its prompt is shown, and the correct word plus
 * the wrong ones are shuffled onto three buttons. A tap marks the answer and, on a wrong pick,
 * takes a life from the "diamonds" preference. After a timed result popup the screen opens the
 * activity for the next test, restarts itself, ends the level, or offers a rewarded video when no
 * lives remain. Progress-bar width, remaining tests and indices travel forward through Intent
 * extras, while lives, level flags and counters live in SharedPreferences. All delays run on one
 * Handler whose callbacks are cleared on exit and on destroy.
 */
package com.example.meso.Nivelet.Selektoni_fjalen_nga_teksti;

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

/**
 * Launched with the extras Testet, randomIndex, progressWidth, progresToAdd and totalTestet, and
 * relaunches itself or the next test's activity with the same five keys.
 */
public class Selektoni_fjalen_nga_teksti extends AppCompatActivity {

    private Button button1;
    private Button button2;
    private Button button3;

    /**
     * Shows the prompt text taken from the current test's "pyetja" array.
     */
    private TextView fjala_gjuha_amptare;

    /**
     * Remaining tests parsed from the "Testet" extra; a correctly answered entry is removed before
     * the list is passed on, so its length counts what is left.
     */
    private JSONArray testet;
    /**
     * Holds the next test chosen in goToNextTest; get_data_from_json reads the current test into a
     * local variable of the same name instead.
     */
    private JSONObject testi;

    /**
     * Correct word with the JSON brackets and quotes stripped; button text is compared with it
     * using equals.
     */
    private String fjala_sakt;
    /**
     * Position in testet of the question shown here; on a correct answer it also picks which entry
     * to remove.
     */
    private int randomIndex;
    /**
     * Correct word followed by every wrong word, then shuffled; the buttons read indexes 0 to 2,
     * so each test needs at least two wrong words.
     */
    private ArrayList<String> fjalet = new ArrayList<String>();

    private FrameLayout progresBar;
    /**
     * Pixels the bar grows by on this screen; zero after a wrong answer.
     */
    private int progresToAdd;
    /**
     * Bar width in pixels carried over from the previous screen.
     */
    private int progressWidth;
    /**
     * Screen width in pixels from getScreenWidth, used to size each progress step.
     */
    private int width;
    /**
     * Test count at level start; it stays fixed while testet shrinks, so every correct answer adds
     * the same step.
     */
    private int totalTestet;
    /**
     * Set only after the result popup is shown, so disable_buttons covers the gap before that.
     */
    Boolean finish_test = false; //if is clicked then prevent from clicking other buttons
    /**
     * Activity class resolved from the next test's "klasa" value.
     */
    private Class className;

    //get hearts
    private ImageView heartOne;
    private ImageView heartTwo;
    private ImageView heartThree;
    private TextView diamonds;
    //get, set shared level
    private SharedPreferences shared_level;
    private SharedPreferences diamonds_shared;
    //rewarded video ads
    private RewardedAd rewardedVideoAd;
    private Button video;
    PopupWindow videoPopUp;
    /**
     * Lives left as last drawn by setUpLives; saved under hearts_finished_<niveli_id> whenever the
     * screen returns to Nivelet_Activity.
     */
    private int numberOfHeartsFinished = 0;
    //mp
    MediaPlayer click_inapp;
    MediaPlayer correct_inapp;
    MediaPlayer incorrect_inapp;
    //animations
    Animation slide_from_top;
    Animation anim_sound_icon;
    //relative layout
    RelativeLayout relativi_kryesor;
    //pop up ads
    private InterstitialAd mInterstitialAd;
    /**
     * Runs every delayed result, navigation and popup step; calling
     * removeCallbacksAndMessages(null) in onDestroy and on exit cancels them all at once.
     */
    private final Handler handler = new Handler();
    //banner ad
    private RelativeLayout banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_selektoni_fjalen_nga_teksti);
        shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE);
        createBanner();

        getScreenWidth();

        // Must run before setProgres, which reads the progressWidth and progresToAdd values filled
        // here.
        getIntentVariables();

        setProgres();

        button1 = findViewById(R.id.fjala_par);
        button2 = findViewById(R.id.fjala_dyt);
        button3 = findViewById(R.id.fjala_tret);

        //hearts
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        fjala_gjuha_amptare = findViewById(R.id.fjala_gjuha_amptare);

        // Needs fjala_gjuha_amptare found first, since it sets that view's text, and it fills
        // fjalet, which is read just below.
        get_data_from_json();

        button1.setText(fjalet.get(0));
        button2.setText(fjalet.get(1));
        button3.setText(fjalet.get(2));

        //activity animation
        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        slide_from_top = AnimationUtils.loadAnimation(Selektoni_fjalen_nga_teksti.this, R.anim.fade_activity);
        anim_sound_icon = AnimationUtils.loadAnimation(Selektoni_fjalen_nga_teksti.this, R.anim.sound_icon_animation);
        relativi_kryesor.startAnimation(slide_from_top);
        //hearts
        diamonds_shared = getSharedPreferences("diamonds_shared", MODE_PRIVATE);
        int diamonds_num_shared = diamonds_shared.getInt("diamonds",0);
        // Redraws the hearts from the stored life count and sets numberOfHeartsFinished.
        setUpLives(diamonds_num_shared);
        //music
        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        //load/show ads
        loadRewardedVideoAd();
        //pop up ads
        loadPopUpAds();
    }
    /**
     * Requests an interstitial; until the callback arrives, or after a failure, mInterstitialAd
     * stays null and the end-of-level and exit paths skip the ad.
     */
    private void loadPopUpAds(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getResources().getString(R.string.popup_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });
    }
    /**
     * Adds a fresh AdView to the banner container and hands BannerAd the default display; it runs
     * after setContentView so the container exists.
     */
    private void createBanner(){
        banner = findViewById(R.id.banner);
        final AdView adView = new AdView(this);
        final BannerAd bannerAd = new BannerAd(this, adView);
        Display display = getWindowManager().getDefaultDisplay();
        banner.addView(adView);
        bannerAd.loadBanner( display);
    }
    /**
     * Maps a life count of 0 to 3 onto the three heart icons, filling from heartThree leftwards;
     * for example, 2 shows heartOne used and the other two full. Any other value, such as -1,
     * leaves both the icons and numberOfHeartsFinished as they were.
     */
    private void setUpLives(int diamonds_num_shared){
        switch (diamonds_num_shared){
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
     * Stores the full display width in pixels in width for sizing progress steps.
     */
    public void getScreenWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
    }
    /**
     * Converts dp to whole pixels at the current density; for example, 83 dp at density 3 gives
     * 249.
     */
    public int convertDpToPx(int number){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, number, getResources().getDisplayMetrics());
    }
    /**
     * Sets the bar to its carried width at once, then 200 ms later hands AnimateProgress the start
     * width progressWidth and the end width progressWidth + progresToAdd.
     */
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams progresBarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        progresBarParams.width = progressWidth;
        progresBar.setLayoutParams(progresBarParams);
        final AnimateProgress animateProgress = new AnimateProgress(progresBar);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateProgress.setProgres(progressWidth,progressWidth+ progresToAdd);
            }
        }, 200);
    }
    /**
     * Missing extras fall back to 0; an unparsable Testet string is only logged and leaves testet
     * unset.
     */
    public void getIntentVariables(){
        Intent intent = getIntent();
        try {
            testet = new JSONArray(intent.getStringExtra("Testet"));
        }catch (JSONException e){
            e.printStackTrace();
        }

        randomIndex = intent.getIntExtra("randomIndex", 0);
        progressWidth = intent.getIntExtra("progressWidth",0);
        progresToAdd = intent.getIntExtra("progresToAdd",0);
        totalTestet = intent.getIntExtra("totalTestet",0);
    }
    /**
     * Each field is read as a JSON array and its text is cut by two characters at each end; for
     * example, ["abc"] (7 characters) gives substring(2, 5) = abc. Wrong words are added through
     * get(i).toString() without any cutting.
     */
    public void get_data_from_json(){
        try {
            // This local testi is separate from the field and holds the entry at randomIndex.
            JSONObject testi = testet.getJSONObject(randomIndex);
            JSONArray pyetja = testi.getJSONArray("pyetja");
            String pyetja_str = pyetja.toString();
            JSONArray fjala_sakte = testi.getJSONArray("pergjigjja_e_sakte");
            String fjala_sakte_str = fjala_sakte.toString();
            JSONArray fjalet_pasakta = testi.getJSONArray("pergjigjja_e_pasakt");


            fjala_gjuha_amptare.setText(pyetja_str.substring(2,pyetja_str.length()-2));
            fjala_sakt = fjala_sakte_str.substring(2,fjala_sakte_str.length()-2);

            // Uses the same cut text as fjala_sakt, so the button that receives it matches on
            // equals.
            fjalet.add(fjala_sakte_str.substring(2,fjala_sakte_str.length()-2));

            for (int i = 0; i < fjalet_pasakta.length();i++){
                fjalet.add(fjalet_pasakta.get(i).toString());
            }
            // Shuffling places the correct word on a random one of the three buttons.
            Collections.shuffle(fjalet);

        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    public int getWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    //check clicked fjala if is correct or not by comparing it to fjala_sakt
    public void button1_onclick(View view){
        if (finish_test){
            return;
        }
        view.startAnimation(anim_sound_icon);
        // Disabling all three buttons here stops a second answer during the delay before
        // finish_test is set.
        disable_buttons();
        button1.setTextColor(Color.WHITE);
        if (button1.getText().equals(fjala_sakt)){button1.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            correct_inapp.start();
            //show the result after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(true);
                    finish_test = true;
                }
            }, 500);
        }else {
            incorrect_inapp.start();
            // The nested posts add up to a 1.5 s wait, so the wrong-answer state stays visible
            // longer than on a correct pick.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPopup(false);
                            finish_test = true;
                        }
                    }, 500);
                }
            }, 1000);

            button1.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
        }
    }
    /**
     * Follows the same flow as button1_onclick, for the second button.
     */
    public void button2_onclick(View view){
        if (finish_test){
            return;
        }
        view.startAnimation(anim_sound_icon);
        disable_buttons();
        button2.setTextColor(Color.WHITE);
        if (button2.getText().equals(fjala_sakt)){button2.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            correct_inapp.start();
            //show the result after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(true);
                    finish_test = true;
                }
            }, 500);
        }else {
            incorrect_inapp.start();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPopup(false);
                            finish_test = true;
                        }
                    }, 500);
                }
            }, 1000);

            button2.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
        }
    }
    /**
     * Follows the same flow as button1_onclick, for the third button.
     */
    public void button3_onclick(View view){
        if (finish_test){
            return;
        }
        view.startAnimation(anim_sound_icon);
        disable_buttons();
        button3.setTextColor(Color.WHITE);
        if (button3.getText().equals(fjala_sakt)){button3.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            correct_inapp.start();
            //show the result after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(true);
                    finish_test = true;
                }
            }, 500);
        }else {
            incorrect_inapp.start();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPopup(false);
                            finish_test = true;
                        }
                    }, 500);
                }
            }, 1000);

            button3.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
        }
    }
    public void disable_buttons(){
        button1.setEnabled(false);
        button2.setEnabled(false);
        button3.setEnabled(false);
    }

    //go to next to complete the whole level
    public void goToNextTest(boolean e_sakt){
        // A length of 1 means the question on screen is the last one left: a correct answer grows
        // the bar and ends the level, and a wrong one relaunches this class on the same test.
        if (testet.length() == 1){
            if(e_sakt){
                // The bar's measured width becomes the new start, so growth continues from where
                // the bar is drawn now.
                progressWidth = progresBar.getMeasuredWidth();
                // One step is the screen width minus 83 dp, split evenly over totalTestet; for
                // example, 1080 px at density 3 with 10 tests gives (1080 - 249) / 10 = 83 px.
                progresToAdd =  (width - convertDpToPx(83))/totalTestet;
                setProgres();
                //finish current level and show the end popup after 0.5s
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();
                    }
                }, 500);}
            else {
                //wrong answer: reload the current test
                progresToAdd = 0;
                // getClass() restarts this same activity, and finish() removes the current
                // instance so only the relaunched one stays.
                Intent intent = new Intent(getApplicationContext(),getClass());
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex",randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet",totalTestet);
                finish();
                startActivity(intent);
            }



        }else {
            // A wrong answer keeps the test in testet and adds no progress, so the same test can
            // be drawn again.
            progresToAdd = 0;
            if(e_sakt){
                testet.remove(randomIndex);
                progresToAdd =  (width - convertDpToPx(83))/totalTestet;}

            Random rand = new Random();
            // With a single entry left, index 0 is used without calling Random.
            randomIndex = 0;
            int testsLenght = testet.length();
            if (testsLenght > 1)
                randomIndex = rand.nextInt(testsLenght);

            try {
                testi = testet.getJSONObject(randomIndex);

                // The class name is path_app_name + klasa + "." + klasa, so each test type's
                // activity sits in a package named after its class, as this one does.
                className = Class.forName(getResources().getString(R.string.path_app_name) +testi.getString("klasa")+"." + testi.getString("klasa"));

                Intent intent = new Intent(getApplicationContext(),className);
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex",randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet",totalTestet);
                finish();
                startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }
    // end of level popup
    private void perfundoiPopUp(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", Context.MODE_PRIVATE).edit();

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));
        RelativeLayout mjaltaContainer = inflatedView.findViewById(R.id.mjaltaContainer);
        Button perfundoj = inflatedView.findViewById(R.id.perfundoj);

        final PopupWindow popUp = new PopupWindow(inflatedView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        // Without a stored niveli_id the mjaltaContainer is hidden, which matches endTest skipping
        // the counters in that case.
        if(shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            mjaltaContainer.setVisibility(View.INVISIBLE);
        }
        // counter for skipping popup ad
        final PopUpCounter popUpCounter = new PopUpCounter(this);
        if (mInterstitialAd != null) {
            // The callback is set before the ad can be shown, so closing the interstitial is what
            // finishes the level on that path. An ad that loads after this gets it from the button.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                }
            });
        }

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so a second tap cannot show the ad or run endTest twice.
                perfundoj.setEnabled(false);
                if (popUpCounter.isReadyToShow()){
                    if (mInterstitialAd != null) {
                        // The ad may have loaded after this popup opened, without the callback
                        // above.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                            }
                        });
                        mInterstitialAd.show(Selektoni_fjalen_nga_teksti.this);
                    } else {
                        popUpCounter.resetCounter();
                        endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                    }
                }else {
                    endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit,shared_level);
                }
            }
        });
    }
    //called from perfundoiPopUp
    private void endTest(PopupWindow popupWindow,SharedPreferences.Editor shared_toolbar_edit,SharedPreferences shared_toolbar,SharedPreferences.Editor shared_level_edit,SharedPreferences shared_level){
        popupWindow.dismiss();
        //make the same heart_lost number for the same level
        // Without a level id, this key becomes "hearts_finished_null". Here numberOfHeartsFinished
        // holds the remaining life count set by setUpLives.
        diamonds_shared.edit().putInt("hearts_finished_"+ shared_level.getString("niveli_id", "null"),numberOfHeartsFinished).apply();
        // The empty branch means the level keys are written only when niveli_id exists.
        if (shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){}else {
            shared_level_edit.putBoolean("isReady_" + shared_level.getString("niveli_id", "null")+ shared_level.getString("Activity_string", "null"), false);
            int tempMjalta = shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3);
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), tempMjalta + 1);
            int tempCopeza = shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1);
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), tempCopeza + 1);
        }
        shared_level_edit.apply();
        shared_toolbar_edit.apply();
        // Returns to the level list for the stored Activity_string and closes this screen.
        Intent intent_shko = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent_shko.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent_shko);
        finish();
    }
    /**
     * Shows the result overlay; a wrong answer also takes one life from "diamonds", saves it and
     * redraws the hearts. The overlay starts hiding at 2000 ms and closes at 2300 ms. At 3000 ms
     * the video popup opens if lives are below 1; otherwise goToNextTest runs.
     */
    private void showPopup(boolean e_sakt){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final Animation correct_incorrect_anim = AnimationUtils.loadAnimation(Selektoni_fjalen_nga_teksti.this, R.anim.correct_incorrect_anim);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));
        final RelativeLayout correct_incorrect_popup = inflatedView.findViewById(R.id.correctImg);
        ImageView correct_incorrect_img = inflatedView.findViewById(R.id.img);
        TextView saktPaSakte = inflatedView.findViewById(R.id.saktPaSakte);
        final PopupWindow popUp = new PopupWindow(inflatedView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // Read fresh from preferences so a life lost on an earlier screen counts; for example,
        // with 1 stored, a wrong answer leaves 0.
        int diamonds_num_shared = diamonds_shared.getInt("diamonds",0);

        if(!e_sakt){
            //if incorrect then change image to incorrect and get diamonds num and change it as well
            correct_incorrect_img.setImageResource(R.drawable.aaa_incorrect_icon);
            correct_incorrect_popup.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
            --diamonds_num_shared;
            diamonds_shared.edit().putInt("diamonds",diamonds_num_shared).apply();
            setUpLives(diamonds_num_shared);
        }

        correct_incorrect_popup.startAnimation(correct_incorrect_anim);

        final Animation correct_incorrect_hide = AnimationUtils.loadAnimation(Selektoni_fjalen_nga_teksti.this, R.anim.correct_incorrect_hide);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                correct_incorrect_popup.startAnimation(correct_incorrect_hide);
            }
        }, 2000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        }, 2300);


        // This check also runs on correct answers, so a screen entered with zero lives offers the
        // video even after a right pick.
        if(diamonds_num_shared < 1) {
            //if lives=0 then show video popup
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
                    goToNextTest(e_sakt);
                }
            }, 3000);
        }
        }
    //show rewarded video popUp
    private void showVideoPopup(){

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));
        video = inflatedView.findViewById(R.id.video_button);
        Button go_back = inflatedView.findViewById(R.id.back_button);

        if (rewardedVideoAd != null){
            final Animation kosherja_bounce = AnimationUtils.loadAnimation(Selektoni_fjalen_nga_teksti.this, R.anim.kosherja_bounce);
            video.startAnimation(kosherja_bounce);
            video.setAlpha(1F);
            video.setEnabled(true);
        }else {
            video.setEnabled(false);
            video.setAlpha(0.4F);

            loadRewardedVideoAd();
        }

        videoPopUp = new PopupWindow(inflatedView, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        //video button click
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                if (!showAd()){
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded),Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });
        //back button click
        go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the remaining life count before leaving, as goBack and endTest also do.
                diamonds_shared.edit().putInt("hearts_finished_"+ shared_level.getString("niveli_id", "null"),numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();

                Intent intent_shko = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent_shko.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
                startActivity(intent_shko);
                finish();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
    }

    //back button
    @Override
    public void onBackPressed() {
        exit_test();
    }
    //exit button
    public void exit_test_onclick(View view){

        click_inapp.start();
        exit_test();

    }
    /**
     * Shows a yes/no dialog. Yes cancels all pending delays, then returns to Nivelet_Activity
     * either directly or after an interstitial, depending on PopUpCounter and on whether an ad is
     * loaded.
     */
    public void exit_test(){
        View yesnoView = LayoutInflater.from(this).inflate(R.layout.close_level, null);
        AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
        deleteDialog.setView(yesnoView);
        Button yes = yesnoView.findViewById(R.id.yes);
        Button no = yesnoView.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeCallbacksAndMessages(null);
                click_inapp.start();
                // counter for skipping popup ad
                PopUpCounter popUpCounter = new PopUpCounter(Selektoni_fjalen_nga_teksti.this);
                if (mInterstitialAd != null) {
                    // Set before show, so closing the ad requests a new interstitial and then
                    // leaves through goBack.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            loadPopUpAds();
                            goBack(deleteDialog);
                        }
                    });
                }
                if (popUpCounter.isReadyToShow()){
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(Selektoni_fjalen_nga_teksti.this);
                    } else {
                        popUpCounter.resetCounter();
                        goBack(deleteDialog);
                    }
                }else {
                    goBack(deleteDialog);
                }
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                click_inapp.start();
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    /**
     * Closes the dialog, saves the life count under the level key, and returns to Nivelet_Activity
     * with the stored Activity_string.
     */
    private void goBack(AlertDialog deleteDialog){
        deleteDialog.dismiss();
        diamonds_shared.edit().putInt("hearts_finished_"+ shared_level.getString("niveli_id", "null"),numberOfHeartsFinished).apply();
        Intent intent_shko = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent_shko.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent_shko);
        finish();
    }

    //rewarded video ad
    public void loadRewardedVideoAd() {

        // On success the callback stores the ad and enables the video button. On failure
        // onRewardedVideoAdClosed issues another load whenever the video button exists, so
        // requests repeat after each failure while video is set.
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(Selektoni_fjalen_nga_teksti.this, getApplicationContext().getString(R.string.ad_rewarded_id), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                rewardedVideoAd = null;
                onRewardedVideoAdClosed();
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                rewardedVideoAd = ad;
                onRewardedVideoAdLoaded();
            }
        });
    }
    /**
     * Returns true only when an ad was there to show; once the reward is earned, the callback
     * restarts the screen through onRewarded.
     */
    public boolean showAd() {
        boolean show_ad = false;

        if (rewardedVideoAd != null) {
            show_ad = true;
            rewardedVideoAd.show(Selektoni_fjalen_nga_teksti.this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Handle the reward.
                    onRewarded();
                    //load video after watching it
                    loadRewardedVideoAd();
                }
            });
            // An ad shows only once: a later tap finds none and loads another.
            rewardedVideoAd = null;
        }
        return show_ad;
    }
    /**
     * Grants exactly one life, then relaunches this activity with its original Intent, so the same
     * test and progress extras are used again.
     */
    private void onRewarded() {
        diamonds_shared.edit().putInt("diamonds", 1).apply();
        setUpLives(1);
        videoPopUp.dismiss();
        startActivity(getIntent());
        finish();
    }

    /**
     * Runs on load failure. It dims and disables the video button and asks for another ad; before
     * the video popup has been built, video is null and nothing happens.
     */
    private void onRewardedVideoAdClosed() {
        if (video != null) {
            video.setEnabled(false);
            video.setAlpha(0.4F);

            loadRewardedVideoAd();
        }
    }

    /**
     * Enables and animates the video button when an ad arrives while the popup's button exists.
     */
    private void onRewardedVideoAdLoaded() {
        if (video != null) {
            Animation kosherja_bounce = AnimationUtils.loadAnimation(Selektoni_fjalen_nga_teksti.this, R.anim.kosherja_bounce);
            video.startAnimation(kosherja_bounce);
            video.setAlpha(1F);
            video.setEnabled(true);
        }
    }
}
