/*
 * Runs one question of a level. The activity reads the remaining tests as a JSON array, plus an
 * index and progress values, from its intent. It shows the question text and four drawables: the
 * correct name mixed with the names in foto_pasakt, shuffled. It then judges the tapped tile
 * against foto_sakt. A tap schedules showPopup on the shared handler, which shows a result
 * overlay, takes a life from the "diamonds" preference on a wrong answer, and after 3000 ms either
 * calls goToNextTest or, below one life, offers a rewarded video. goToNextTest passes the
 * shrinking test array and the bar width to the activity class named by the next test's "klasa"
 * field, or ends the level through perfundoiPopUp and endTest, which update the preference files
 * and return to Nivelet_Activity.
 */
package com.example.meso.Nivelet.Selektoni_foton_e_duhur;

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

public class Selektoni_foton_e_duhur extends AppCompatActivity {

    Animation slide_from_top;
    private TextView teksti,fjala_kryesore;
    private ImageView foto1,foto2,foto3,foto4;
    /**
     * Drawable name of the correct answer, set in get_data_from_json; the tap handlers compare
     * against it ignoring case. It stays null if parsing fails, and then no tile matches.
     */
    private String foto_sakt = null;
    /**
     * Drawable names in display order: indexes 0 to 3 feed foto1 to foto4 and button1_onclick to
     * button4_onclick.
     */
    private ArrayList<String> fotot_array = new ArrayList<>();
    private LinearLayout linear1,linear2,linear3,linear4;
    /**
     * Position in testet of the test on screen; goToNextTest removes this entry after a correct
     * answer and forwards it unchanged on a retry.
     */
    private int randomIndex;
    /**
     * The tests still to answer; it shrinks by one per correct answer and is passed on as a string
     * extra.
     */
    private JSONArray testet;
    private JSONObject testi;
    private LinearLayout.LayoutParams param;
    /**
     * progressWidth is the bar width in pixels this screen starts from, progresToAdd the pixels
     * its animation adds, totalTestet the divisor for each test's share of the bar, and width the
     * screen width in pixels.
     */
    private int progressWidth,progresToAdd,totalTestet,width;
    private FrameLayout progresBar;
    private Class className;
    RelativeLayout relativi_kryesor;
    private SharedPreferences shared_level;
    private SharedPreferences diamonds_shared;
    private ImageView heartOne, heartTwo, heartThree;
    MediaPlayer click_inapp,correct_inapp,incorrect_inapp;
    Animation anim_sound_icon;
    /**
     * Set only when the delayed result runnable fires; from then on all four tap handlers return
     * at once.
     */
    Boolean finish_test = false;
    /**
     * Mirrors the lives count drawn by setUpLives; it is saved under "hearts_finished_" plus the
     * level id whenever the level is left.
     */
    private int numberOfHeartsFinished = 0;
    private InterstitialAd mInterstitialAd;
    /**
     * Carries every delayed step of the answer flow, so removeCallbacksAndMessages(null) in
     * onDestroy and in the exit dialog cancels them together.
     */
    private final Handler handler = new Handler();
    PopupWindow videoPopUp;
    private RewardedAd rewardedVideoAd;
    /**
     * Null until showVideoPopup builds its view; the rewarded-ad callbacks only touch the button
     * once it is set.
     */
    private Button video;
    private RelativeLayout banner;
    private String fjala_huaj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_selektoni_foton_eduhur);
        shared_level = getSharedPreferences("shared_level",MODE_PRIVATE);
        createBanner();

        // getScreenWidth and getIntentVariables must run before setProgres, which sizes the bar
        // from progressWidth and animates by progresToAdd.
        getScreenWidth();
        getIntentVariables();
        setProgres();

        foto1 = findViewById(R.id.foto1);
        foto2 = findViewById(R.id.foto2);
        foto3 = findViewById(R.id.foto3);
        foto4 = findViewById(R.id.foto4);

        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        linear1 = findViewById(R.id.linear1);
        linear2 = findViewById(R.id.linear2);
        linear3 = findViewById(R.id.linear3);
        linear4 = findViewById(R.id.linear4);

        // Both fields are bound to the same view; the question text is written through
        // fjala_kryesore.
        teksti = findViewById(R.id.fjala_kryesore);
        fjala_kryesore = findViewById(R.id.fjala_kryesore);

        // Fills fotot_array, so it must run before the four image lookups below.
        get_data_from_json();

        // Each name is resolved as a drawable of this package. fotot_array needs at least four
        // entries, that is, at least three names in foto_pasakt, or get(3) throws.
        foto1.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("@drawable/"+fotot_array.get(0) , null, getPackageName())));
        foto2.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("@drawable/"+fotot_array.get(1) , null, getPackageName())));
        foto3.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("@drawable/"+fotot_array.get(2) , null, getPackageName())));
        foto4.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("@drawable/"+fotot_array.get(3) , null, getPackageName())));


        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        slide_from_top = AnimationUtils.loadAnimation(this,R.anim.fade_activity);
        relativi_kryesor.startAnimation(slide_from_top);

        //apply lives from shared preferences
        diamonds_shared = getSharedPreferences("diamonds_shared", MODE_PRIVATE);
        // A missing key counts as zero lives, so all three hearts show as used.
        int number_of_lives = diamonds_shared.getInt("diamonds", 0);
        setUpLives(number_of_lives);

        anim_sound_icon = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);
        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);
        // Both ads are requested at start so that they may be ready by the time the video popup or
        // the level end needs them.
        loadRewardedVideoAd();

        loadPopUpAds();

    }

    private void loadPopUpAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Asynchronous: perfundoiPopUp and the exit dialog read mInterstitialAd only when they
        // run, and they skip the ad while it is null.
        InterstitialAd.load(this,getString(R.string.popup_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until an ad is loaded.
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Places a new AdView inside the banner container and lets BannerAd load it for the default
     * display.
     */
    private void createBanner(){
        banner = findViewById(R.id.banner);
        AdView adView = new AdView(this);
        BannerAd bannerAd = new BannerAd(this,adView);
        Display display = getWindowManager().getDefaultDisplay();
        banner.addView(adView);
        bannerAd.loadBanner(display);
    }

    /**
     * Maps a lives count of 0 to 3 to the heart icons, used hearts filling from the first heart.
     * For 2, heart one is used and hearts two and three are full. numberOfHeartsFinished takes the
     * same count. Any other value leaves the icons and the count as they were.
     */
    private void setUpLives(int number_of_lives) {
        switch (number_of_lives){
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
     * Scales by the display density and truncates: 83 dp at density 2.625 is 217.875, returned as
     * 217.
     */
    public int convertDpToPx(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());
    }

    /**
     * Stores the screen width in pixels in width, the base of the per-test progress step in
     * goToNextTest.
     */
    public void getScreenWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        width = displayMetrics.widthPixels;
    }

    /**
     * Sets the bar to progressWidth at once, then after 200 ms animates it to progressWidth plus
     * progresToAdd, so the gain earned on the previous screen is drawn here. With progresToAdd 0,
     * after a wrong answer, the bar stays where it was.
     */
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
        param.width = progressWidth;
        progresBar.setLayoutParams(param);

        AnimateProgress animateProgress = new AnimateProgress(progresBar);
        // This Handler is separate from the handler field, so onDestroy and the exit dialog do not
        // cancel this 200 ms step.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateProgress.setProgres(progressWidth, progressWidth+progresToAdd);
            }
        }, 200);

    }

    /**
     * Reads what the previous screen passed. A missing number defaults to 0, and a "Testet" string
     * that does not parse is printed and leaves testet unset.
     */
    public void getIntentVariables(){
        Intent intent = getIntent();
        try {
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        randomIndex = intent.getIntExtra("randomIndex",0);
        progressWidth = intent.getIntExtra("progressWidth",0);
        progresToAdd = intent.getIntExtra("progresToAdd",0);
        totalTestet = intent.getIntExtra("totalTestet",0);
    }

    /**
     * The four tap handlers differ only in tile index. A correct pick marks the tile, plays the
     * correct sound and calls showPopup(true) after 500 ms. A wrong pick calls showPopup(false)
     * after 1000 plus 500 ms, which leaves 1500 ms to see the marked tile. In both cases
     * finish_test is set in the delayed step.
     */
    public void button1_onclick(View view){
        if (finish_test)
            return;
        view.startAnimation(anim_sound_icon);
        // The list was shuffled, so any of the four tiles can hold the correct name.
        if (fotot_array.get(0).equalsIgnoreCase(foto_sakt)){
            linear1.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            correct_inapp.start();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(true);
                    finish_test = true;
                }
            }, 500);
        }
        else {
            incorrect_inapp.start();
            linear1.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The inner post runs 500 ms after the outer 1000 ms one, so the wrong-answer
                    // popup opens 1500 ms after the tap.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPopup(false);
                            finish_test = true;
                        }
                    }, 500);
                }
            }, 1000);
        }
        // Runs for both outcomes right after the tap, well before the delayed runnable sets
        // finish_test.
        butonat_disable();
    }

    /**
     * Same flow as button1_onclick, for fotot_array index 1 and linear2.
     */
    public void button2_onclick(View view){
        if (finish_test)
            return;
        view.startAnimation(anim_sound_icon);
        if (fotot_array.get(1).equalsIgnoreCase(foto_sakt)){
            linear2.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            correct_inapp.start();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(true);
                    finish_test = true;
                }
            }, 500);
        }
        else {
            incorrect_inapp.start();
            linear2.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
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
        }
        butonat_disable();
    }

    /**
     * Same flow as button1_onclick, for fotot_array index 2 and linear3.
     */
    public void button3_onclick(View view){
        if (finish_test)
            return;
        view.startAnimation(anim_sound_icon);
        if (fotot_array.get(2).equalsIgnoreCase(foto_sakt)){
            linear3.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            correct_inapp.start();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(true);
                    finish_test = true;
                }
            }, 500);
        }
        else {
            incorrect_inapp.start();
            linear3.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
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
        }
        butonat_disable();
    }

    /**
     * Same flow as button1_onclick, for fotot_array index 3 and linear4.
     */
    public void button4_onclick(View view){
        if (finish_test)
            return;
        view.startAnimation(anim_sound_icon);
        if (fotot_array.get(3).equalsIgnoreCase(foto_sakt)){
            correct_inapp.start();
            linear4.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(true);
                    finish_test = true;
                }
            }, 500);
        }
        else {
            incorrect_inapp.start();
            linear4.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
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
        }
        butonat_disable();
    }

    /**
     * Disables the four tile containers at once. The tap handlers also check finish_test, which
     * only becomes true once the delayed showPopup step has run.
     */
    public void butonat_disable(){
        linear1.setEnabled(false);
        linear2.setEnabled(false);
        linear3.setEnabled(false);
        linear4.setEnabled(false);
    }

    /**
     * Takes the test at randomIndex and reads three arrays. "pyetja" and "foto_sakt" are
     * serialized and trimmed by two characters at each end, which turns a one-element array into
     * its bare string; a longer array would keep the inner quotes and commas. The correct name
     * goes in first, then every "foto_pasakt" entry. Shuffling last moves the correct name to a
     * random tile. After a JSON error the partial list is still shuffled.
     */
    public void get_data_from_json(){
        String pyetja = null, foto_sakt_str = null;
        JSONArray foto_pasakt = null;

        try {
            testi = testet.getJSONObject(randomIndex);

            pyetja = testi.getJSONArray("pyetja").toString();
            foto_sakt_str = testi.getJSONArray("foto_sakt").toString();
            foto_pasakt = testi.getJSONArray("foto_pasakt");

            // For ["cat"], seven characters long, substring(2, 5) gives cat.
            fjala_huaj = pyetja.substring(2,pyetja.length()-2);
            fotot_array.add(foto_sakt_str.substring(2,foto_sakt_str.length()-2));
            foto_sakt = foto_sakt_str.substring(2,foto_sakt_str.length()-2);

            fjala_kryesore.setText(fjala_huaj);

            for (int i=0;i<foto_pasakt.length();i++)
                fotot_array.add(foto_pasakt.get(i).toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Collections.shuffle(fotot_array);
    }

    /**
     * There are three outcomes. If the last test is answered correctly, the bar is measured and
     * grown by one step, and the level-end popup opens 500 ms later. If the last test is answered
     * wrongly, this class restarts with the same array and index and no gain. Otherwise a correct
     * answer removes the current test, a new index is drawn, and the class named by that test's
     * "klasa" is started with the remaining tests.
     */
    public void goToNextTest(boolean isCorrect){

        if (testet.length()==1 && isCorrect){
            //gjendemi size rishume dhe heqim margin dhe heqim padding
            progressWidth = progresBar.getMeasuredWidth();
            // One step is the screen width less 83 dp, divided by the test total and truncated. At
            // 1080 px and density 3 with five tests, (1080 - 249) / 5 = 831 / 5 = 166 px.
            progresToAdd = (width-convertDpToPx(83))/totalTestet;
            setProgres();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    perfundoiPopUp();
                }
            }, 500);
        }
        else if (testet.length()==1 && !isCorrect){
            progresToAdd =0;
            // Restarting this same class with the unchanged index shows the question again with
            // fresh tiles in a new shuffle.
            Intent intent = new Intent(getApplicationContext(),this.getClass());
            intent.putExtra("Testet", testet.toString());
            intent.putExtra("randomIndex",randomIndex);
            // Forwards the current bar width so the next screen starts drawing from it.
            intent.putExtra("progressWidth",progresBar.getMeasuredWidth());
            intent.putExtra("progresToAdd",progresToAdd);
            intent.putExtra("totalTestet",totalTestet);

            finish();
            startActivity(intent);
        }
        else {
            if (isCorrect){
                // Removing the answered test shrinks the array, so randomIndex has to be drawn
                // again below; a wrong answer keeps the test in the pool.
                testet.remove(randomIndex);
                //gjendemi size rishume dhe heqim margin dhe heqim padding
                progresToAdd = (width-convertDpToPx(83))/totalTestet;
            }
            else {
                progresToAdd = 0;
            }

            // With one test left the index stays 0; otherwise it is drawn uniformly from the
            // remaining tests, so a wrongly answered question can come right back.
            Random random = new Random();
            int testCount = testet.length();
            randomIndex = 0;
            if (testCount>1)
                randomIndex = random.nextInt(testCount);
            try {
                testi = testet.getJSONObject(randomIndex);

                // The name is the app path prefix, then the "klasa" value as the package segment,
                // a dot, and the value again as the class name, which is the pattern of this
                // activity's own package. A missing key or class ends in the catch below and the
                // screen stays as it is.
                className = Class.forName(getString(R.string.path_app_name)+testi.getString("klasa")+"."+testi.getString("klasa"));

                Intent intent = new Intent(getApplicationContext(),className);
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex",randomIndex);
                intent.putExtra("progressWidth",progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd",progresToAdd);
                intent.putExtra("totalTestet",totalTestet);

                finish();
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Shows the full-screen level-end popup. Its button chooses how endTest is reached. When
     * PopUpCounter says an ad is due and one is loaded, the ad is shown and endTest waits for its
     * dismissal. When an ad is due but none is loaded, the counter is reset and endTest runs at
     * once. Otherwise endTest runs at once.
     */
    private void perfundoiPopUp() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        final SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory",MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory",MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level",MODE_PRIVATE).edit();

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));

        final RelativeLayout mjaltaContainer = view.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = view.findViewById(R.id.perfundoj);

        PopupWindow popUp = new PopupWindow(view,width,height,true);

        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER,20,20);

        // The default string "null" stands for no stored level id. The container is hidden in that
        // case, matching endTest, which then skips the level rewards.
        if (shared_level.getString("niveli_id","null").equalsIgnoreCase("null"))
            mjaltaContainer.setVisibility(View.INVISIBLE);

        PopUpCounter popUpCounter = new PopUpCounter(this);

        if (mInterstitialAd!=null){
            // The callback is attached before the button can be tapped, so when an interstitial is
            // shown, endTest runs only after it is dismissed. An ad that loads after this gets it
            // from the button.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                }

            });
        }

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first keeps a second tap from showing the ad or calling
                // endTest twice.
                perfundoj.setEnabled(false);
                if (popUpCounter.isReadyToShow()){
                    if (mInterstitialAd!=null) {
                        // The ad may have loaded after this popup opened, without the callback
                        // above.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                            }
                        });
                        mInterstitialAd.show(Selektoni_foton_e_duhur.this);
                    } else {
                        popUpCounter.resetCounter();
                        endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                    }
                }
                else
                    endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
            }
        });
    }

    /**
     * Closes the popup and saves the hearts count under "hearts_finished_" plus the level id. For
     * a known level it sets the "isReady_" key for that id and activity to false. It adds one to
     * the "mjalta_" and "copeza_" counters of the activity, read with defaults 3 and 1, so a first
     * finish stores 4 and 2. Both editors are applied before the level list opens.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit,SharedPreferences shared_level) {
        popUp.dismiss();
        // Without a stored id the key ends in the literal text "null".
        diamonds_shared.edit().putInt("hearts_finished_"+ shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();

        if (!shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            shared_level_edit.putBoolean("isReady_"+shared_level.getString("niveli_id","null")+ shared_level.getString("Activity_string","null"),false);

            shared_toolbar_edit.putInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar.getInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),3)+1);
            shared_toolbar_edit.putInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar.getInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),1)+1);
        }
        shared_level_edit.apply();
        shared_toolbar_edit.apply();

        Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }

    /**
     * Shows the full-screen result overlay and runs a timed sequence on handler: the hide
     * animation at 2000 ms, dismissal at 2300 ms, and the next step at 3000 ms. Only a wrong
     * answer costs a life: the stored count drops by one, is written back and redrawn, so 2
     * becomes 1.
     */
    private void showPopup(boolean isCorrect){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Animation animation = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));

        final RelativeLayout imgContainer = view.findViewById(R.id.correctImg);
        final ImageView icon = view.findViewById(R.id.img);
        final TextView message = view.findViewById(R.id.saktPaSakte);

        PopupWindow popUp = new PopupWindow(view,width,height,true);

        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER,20,20);

        // Read fresh from preferences rather than from numberOfHeartsFinished.
        int number_of_lives = diamonds_shared.getInt("diamonds", 0);

        if (!isCorrect){
            icon.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            message.setText(getString(R.string.fjala_gabim));
            message.setTextColor(Color.parseColor("#7A0909"));

            number_of_lives--;

            diamonds_shared.edit().putInt("diamonds", number_of_lives).apply();
            setUpLives(number_of_lives);
        }

        imgContainer.startAnimation(animation);

        Animation hide = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_hide);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imgContainer.startAnimation(hide);
            }
        }, 2000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        }, 2300);

        // Any count below one leads to the video offer, whatever isCorrect is. For example, a
        // wrong answer at 1 life leaves 0 and opens showVideoPopup instead of moving on.
        if (number_of_lives<1){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVideoPopup();
                }
            }, 3000);
        }
        else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextTest(isCorrect);
                }
            }, 3000);
        }
    }

    /**
     * Offers a rewarded video once the lives run out. The video button stays greyed and disabled
     * until an ad is loaded; the load callbacks later enable or grey it through the video field.
     * The back button gives up the level, saving the hearts count and returning to
     * Nivelet_Activity.
     */
    private void showVideoPopup(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));

        video = view.findViewById(R.id.video_button);
        final Button backButton = view.findViewById(R.id.back_button);

        if (rewardedVideoAd==null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }
        else {
            Animation animation = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);
            video.startAnimation(animation);

            video.setAlpha(1.0f);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(view,width,height,true);

        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER,20,20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the bounce animation that was started when the ad was ready.
                v.clearAnimation();
                // showAd returns false when no ad is loaded; the user is then told, and a new load
                // starts.
                if (!showAd()) {
                    Toast.makeText(getApplicationContext(),getString(R.string.video_not_loaded),Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same save as in endTest and goBack, so the level list sees the current hearts
                // count.
                diamonds_shared.edit().putInt("hearts_finished_"+ shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();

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
        // Drops pending delayed steps so that none of them touch popups or start activities after
        // destruction; the three players are released after that.
        handler.removeCallbacksAndMessages(null);
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
    }

    /**
     * Back opens the same confirmation as the on-screen exit control instead of leaving at once.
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
     * Asks before leaving the level. Yes cancels every delayed step on handler. If PopUpCounter
     * says an ad is due and one is loaded, the ad is shown and the level is left after it is
     * dismissed, with the next interstitial requested first. Without a loaded ad the counter is
     * reset and the level is left at once. No only closes the dialog.
     */
    public void exit_test(){
        View dialogView = LayoutInflater.from(this).inflate(R.layout.close_level,null);
        final AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
        deleteDialog.setView(dialogView);

        Button yes = dialogView.findViewById(R.id.yes);
        Button no = dialogView.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling here keeps a pending result popup or goToNextTest from running while
                // the user leaves.
                handler.removeCallbacksAndMessages(null);
                click_inapp.start();

                final PopUpCounter popUpCounter = new PopUpCounter(Selektoni_foton_e_duhur.this);
                // The callback is attached before the show call below, so a shown ad always
                // returns through goBack.
                if (mInterstitialAd!=null){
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
                    if (mInterstitialAd!=null)
                        mInterstitialAd.show(Selektoni_foton_e_duhur.this);
                    else {
                        popUpCounter.resetCounter();
                        goBack(deleteDialog);
                    }
                }
                else
                    goBack(deleteDialog);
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
     * Common exit path: closes the dialog, saves the hearts count, and opens Nivelet_Activity with
     * the stored "Activity_string" before finishing this screen.
     */
    private void goBack(AlertDialog deleteDialog) {
        deleteDialog.dismiss();
        diamonds_shared.edit().putInt("hearts_finished_"+ shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();

        Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }

    /**
     * Requests a rewarded ad. On success the ad is stored and the video button enabled. On failure
     * the field is cleared and onRewardedVideoAdClosed is called, which starts another request
     * whenever the video popup exists, so requests repeat until one succeeds.
     */
    public void loadRewardedVideoAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, getApplicationContext().getString(R.string.ad_rewarded_id),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        rewardedVideoAd = null;
                        onRewardedVideoAdClosed();
                    }

                    @Override
                    public void onAdLoaded(final RewardedAd rewardedAd) {
                        rewardedVideoAd = rewardedAd;
                        onRewardedVideoAdLoaded();
                    }
                });
    }

    /**
     * Returns whether an ad was available to show. The reward callback restores a life and starts
     * loading the next ad.
     */
    public boolean showAd() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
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
     * Sets the stored lives to exactly 1 rather than adding one. It then closes the video popup
     * and restarts this activity with its own intent, so the same question and the same progress
     * extras come back.
     */
    private void onRewarded() {
        diamonds_shared.edit().putInt("diamonds", 1).apply();
        setUpLives(1);
        videoPopUp.dismiss();
        startActivity(getIntent());
        finish();
    }

    /**
     * Acts only once the video popup has been built; it then greys out the button and requests
     * another ad.
     */
    private void onRewardedVideoAdClosed() {
        if (video!=null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }
    }

    /**
     * Enables and animates the video button when a new ad arrives, if the popup has been built.
     */
    private void onRewardedVideoAdLoaded() {
        if (video!=null){
            Animation animation = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);
            video.startAnimation(animation);

            video.setAlpha(1.0f);
            video.setEnabled(true);
        }
    }

}
