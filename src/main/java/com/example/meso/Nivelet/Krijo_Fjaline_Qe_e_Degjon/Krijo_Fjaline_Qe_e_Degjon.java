/*
 * Runs one listening exercise in a level: the screen plays a recorded sentence, lays the correct
 * words out as hidden slots, and mixes them with distractor words as tappable tiles that the user
 * must tap in sentence order. The test list, the chosen index and the progress-bar numbers arrive
 * in the launching intent. get_data_from_json reads the current test, krijoButonat builds the
 * slots and then the tiles, and each tap is checked against the next empty slot. Wrong taps spend
 * flowers, and running out ends the test and costs a stored life. Results go through showPopup to
 * goToNextTest, which launches the next exercise by class name, or to perfundoiPopUp and endTest
 * once the last test is passed, while banner, interstitial and rewarded ads load alongside.
 */
package com.example.meso.Nivelet.Krijo_Fjaline_Qe_e_Degjon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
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
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the whole exercise; the fields below are shared between the layout code, the tap listeners
 * and the delayed popup steps, so their order of use matters.
 */
public class Krijo_Fjaline_Qe_e_Degjon extends AppCompatActivity {

    private MediaPlayer sound;
    private SharedPreferences shared_level;
    private SharedPreferences diamonds_shared;
    /**
     * Counts the filled slots: a right tap adds an entry, and only the list size is read, as the
     * index of the next slot to fill.
     */
    private ArrayList<Integer> fjaletEklikuara;
    /**
     * The hidden slot views in sentence order, collected after the slots are built; its size is
     * the number of right taps that completes the sentence.
     */
    private ArrayList<View> teGjithaFjaletEsakta;
    /**
     * Remaining tests of the level, parsed from the intent; a test is removed when answered right,
     * and the rest is handed on to the next screen.
     */
    private JSONArray testet;
    private RelativeLayout fjaliaEkrijuar,fjaliteContainer;
    /**
     * fjalaEsakte and fjalaEpAsakte hold the correct sentence and the distractor words as read
     * from JSON; fjalaEsakteEndare is the correct sentence split on spaces, and kompletFjalia is
     * both word sets joined and shuffled.
     */
    private String fjalaEsakte = null , fjalaEpAsakte = null , fjalaEsakteEndare[] ,kompletFjalia[];
    /**
     * leftM and topM are the running pixel position of the next word in krijoButonat's flow
     * layout; count_flower is the number of wrong taps left; progressWidth and progresToAdd drive
     * the bar animation.
     */
    private int randomIndex,progressWidth,leftM = 0,topM = 0,width,progresToAdd,px,count_flower = 0,totalTestet;
    private ImageView heartOne, heartTwo, heartThree,flower_icon;
    private FrameLayout soundButton,progresBar;
    private LinearLayout progresLinear;
    private Animation soundAnim,showButtonAnim,hideButtonAnim;
    private Class className;
    private JSONObject testi;
    private RewardedAd rewardedVideoAd;
    PopupWindow videoPopUp;
    private Button video;
    private RelativeLayout banner;
    private InterstitialAd mInterstitialAd;
    MediaPlayer click_inapp, correct_inapp, incorrect_inapp;
    // Carries the answer's delayed steps, so that leaving the screen can cancel them.
    private final Handler handler = new Handler();
    private Animation slide_from_top, anim_sound_icon;
    RelativeLayout relativi_kryesor;
    /**
     * Set once the test ends in success or failure, after which tile taps are ignored.
     */
    Boolean finish_test = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_krijo_fjaline_qe_degjon);

        shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE);
        createBanner();
        // The width must be known before krijoButonat decides where rows wrap, and the intent must
        // be read before get_data_from_json indexes testet with randomIndex.
        width = getWidth();
        getIntentVariables();

        // The sound button is looked up before the test is read, because get_data_from_json hides
        // it when the test has no audio.
        soundButton = findViewById(R.id.soundContainerDegjoFjaline);
        
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        get_data_from_json();

        setProgres();

        showButtonAnim = AnimationUtils.loadAnimation(this,R.anim.shfaq_butonin_e_sakte_animation);
        hideButtonAnim = AnimationUtils.loadAnimation(this,R.anim.fshije_butonin_e_sakte);
        soundAnim = AnimationUtils.loadAnimation(this,R.anim.sound_icon_animation);


        diamonds_shared = getSharedPreferences("diamonds_shared", Context.MODE_PRIVATE);

        // The stored diamonds count serves as the number of lives, and the hearts are drawn from
        // it.
        setUpLives(diamonds_shared.getInt("diamonds",0));

        fjaletEklikuara = new ArrayList<>();

        progresLinear = findViewById(R.id.progresLinear);

        fjaliaEkrijuar = findViewById(R.id.fjaliaQeDoTeKrijohet);
        fjaliteContainer = findViewById(R.id.wordsContainer);

        // Splitting on single spaces makes each word, with any attached punctuation, one slot; for
        // example "Une jam" gives two slots.
        fjalaEsakteEndare = fjalaEsakte.split(" ");

        String[] fjalaEpAsakteEndare = fjalaEpAsakte.split(" ");

        // Correct and distractor words form one list before shuffling, so "Une jam" with "ti je"
        // gives four tiles in random order, and a word present in both sets gives two tiles.
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, fjalaEsakteEndare);
        Collections.addAll(list, fjalaEpAsakteEndare);
        Collections.shuffle(list);

        kompletFjalia = list.toArray(new String[list.size()]);

        // Slots are built first; the margins are then reset so the tiles start again at the
        // top-left of their own container.
        krijoButonat(true);

        leftM = 0;
        topM = 0;

        krijoButonat(false);

        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        slide_from_top = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        relativi_kryesor.startAnimation(slide_from_top);

        anim_sound_icon = AnimationUtils.loadAnimation(this,R.anim.sound_icon_animation);

        flower_icon = findViewById(R.id.flower_icon);
        // The flower picture for the starting count is looked up by drawable name, aaa_flower_
        // followed by the count.
        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower,"drawable", getPackageName()));

        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        // Both full-screen ads are requested up front so they may be ready by the time the video
        // popup, the end popup or the exit dialog asks for them.
        loadRewardedVideoAd();

        loadPopUpAds();
    }

    /**
     * Requests an interstitial and keeps it in mInterstitialAd; a failure clears the field, so
     * every caller checks it for null and continues without an ad.
     */
    private void loadPopUpAds() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,getString(R.string.popup_id), adRequest,
                new InterstitialAdLoadCallback() {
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
     * Puts a new AdView into the banner container and hands it to BannerAd to load for the default
     * display.
     */
    private void createBanner() {
        banner = findViewById(R.id.banner);
        AdView adView =  new AdView(this);
        BannerAd ad = new BannerAd(this,adView);
        Display display = getWindowManager().getDefaultDisplay();
        banner.addView(adView);

        ad.loadBanner(display);
    }

    /**
     * Last lives count drawn by setUpLives; it is saved under hearts_finished_ plus the level id
     * whenever the screen is left.
     */
    private int numberOfHeartsFinished = 0;
    /**
     * Draws the three hearts for a lives count, filling them from the right: 1 shows only the
     * third heart full, and 3 shows all three. The count is kept in numberOfHeartsFinished; values
     * outside 0 to 3 change neither the hearts nor the field.
     */
    private void setUpLives(int number){

        switch (number){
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
     * Sets the bar to the width carried over from the previous test, then animates it out by
     * progresToAdd pixels after 200 ms; with progresToAdd 0, the bar only keeps its width.
     */
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.width = progressWidth;
        progresBar.setLayoutParams(params);

        final AnimateProgress anim = new AnimateProgress(progresBar);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                anim.setProgres(progressWidth,progressWidth+progresToAdd);
            }
        },200);
    }

    /**
     * Reads the state handed on between tests. If the Testet extra is not valid JSON, the error is
     * only printed and testet stays null; the numeric extras default to 0.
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
     * Screen width in pixels; it is the limit for wrapping words and the base of the progress
     * step.
     */
    public int getWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.widthPixels;
    }

    /**
     * Converts dp for the current screen, e.g. 20 dp is 60 px at density 3; the result is also
     * left in the px field.
     */
    public int convertDpToPx(int dp){

        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

        return px;
    }

    /**
     * Lays out word views left to right and wraps to a new row when the next word does not fit.
     * With isEsakte true, it builds the answer slots in fjaliaEkrijuar with transparent text, so
     * only their backgrounds show, and records them in teGjithaFjaletEsakta. With false, it builds
     * the shuffled tiles in fjaliteContainer and gives each one the tap handler. It continues from
     * the current leftM and topM, so callers reset these between the two passes.
     */
    public void krijoButonat(boolean isEsakte){
        RelativeLayout.LayoutParams params;
        TextView fjala;
        int numOfWords;

        int px = convertDpToPx(5);

        if(isEsakte)
            numOfWords = fjalaEsakteEndare.length;
        else
            numOfWords = kompletFjalia.length;

        int background;
        if(isEsakte)
            background = R.drawable.aaa_krijo_fjaline_text_background;
        else
            background = R.drawable.aaa_foto_background_shadow;

        for (int i = 0; i< numOfWords; i++){

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            fjala = new TextView(this);

            if(isEsakte)
                fjala.setText(fjalaEsakteEndare[i]);
            else{
                fjala.setText(kompletFjalia[i]);
                fjala.setTextColor(Color.BLACK);
            }

            fjala.setPadding(px+px, px + px, px + px, px + px);

            fjala.setBackgroundResource(background);

            // measure(0,0) measures the view unconstrained, so its natural width and height are
            // known before it is placed.
            fjala.measure(0,0);
            int tileWidth = fjala.getMeasuredWidth();
            // The row limit is the screen width less 20 dp. At width 1080 and density 3 the limit
            // is 1020; with leftM at 900, a 150 px word gives 1020 - 900 = 120 <= 150, so it moves
            // to a new row at topM plus its height plus 5 px.
            if((width - convertDpToPx(20)) - leftM <= tileWidth) {
                leftM = 0;
                topM = topM + fjala.getMeasuredHeight() + 5;
            }

            params.leftMargin = leftM;
            params.topMargin = topM;
            fjala.setLayoutParams(params);

            // Tiles are spaced 5 dp apart, while the slots sit edge to edge.
            if(isEsakte) {
                leftM = leftM + tileWidth;
            }else {
                leftM = leftM + tileWidth + px;
            }
            if(isEsakte) {
                fjala.setTextColor(Color.TRANSPARENT);
                fjaliaEkrijuar.addView(fjala);
            }
            else{
                fjaliteContainer.addView(fjala);
            }

            if(!isEsakte) {
                fjala.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Taps after the test has ended are ignored, and every other tap briefly
                        // disables all tiles, so a second tap cannot land mid-feedback.
                        if (finish_test) return;

                        not_clickableView();

                        final TextView thisTextView = (TextView) view;

                        // Every slot is already filled, so the tap only flashes the tile red for
                        // 700 ms.
                        if (fjaletEklikuara.size() == teGjithaFjaletEsakta.size()) {

                            thisTextView.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                            thisTextView.setTextColor(Color.WHITE);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    thisTextView.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                    thisTextView.setTextColor(Color.BLACK);
                                }
                            }, 700);

                        } else {

                            // Only the first pass of this loop does any work, because each branch
                            // that handles the tap breaks out; the tile is compared with exactly
                            // one slot.
                            for (int i = 0; i < teGjithaFjaletEsakta.size(); i++) {

                                final TextView fjaliaEsakte = (TextView) teGjithaFjaletEsakta.get(i);

                                // No slot is filled yet, so the tap is checked against the first
                                // slot.
                                if (i == 0 && fjaletEklikuara.size() == 0) {
                                    // Tile and slot match by text, so any tile with the slot's
                                    // text counts, a distractor with the same word included.
                                    if (thisTextView.getText().equals(fjaliaEsakte.getText())) {
                                        correct_inapp.start();
                                        fjaliaEsakte.setTextColor(Color.BLACK);
                                        thisTextView.setTextColor(Color.WHITE);
                                        // The slot's text becomes visible and the tile is hidden,
                                        // so it cannot be used twice.
                                        thisTextView.setVisibility(View.INVISIBLE);
                                        fjaliaEsakte.startAnimation(showButtonAnim);
                                        thisTextView.startAnimation(hideButtonAnim);
                                        fjaletEklikuara.add(i);

                                        // A one-word sentence is complete with its first word.
                                        showPopupWhenComplete();
                                    } else {
                                        incorrect_inapp.start();
                                        // A wrong tap spends one flower. From a starting count of
                                        // 2, the first mistake shows aaa_flower_1 and the second
                                        // reaches 0, which shows the empty flower and, after 500
                                        // ms, the failure popup.
                                        count_flower = count_flower - 1;

                                        if(count_flower <= 0) {
                                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0", "drawable", getPackageName()));

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showPopup(false);
                                                    finish_test = true;
                                                }
                                            },500);

                                            // Returning here skips the red flash, since the test
                                            // is ending.
                                            return;
                                        }else {
                                            flower_icon.startAnimation(anim_sound_icon);
                                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));
                                        }

                                        thisTextView.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                                        thisTextView.setTextColor(Color.WHITE);

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                thisTextView.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                                thisTextView.setTextColor(Color.BLACK);
                                            }
                                        }, 700);

                                    }

                                    break;
                                } else {
                                    // At least one slot is filled, so the tile must match the slot
                                    // whose index equals the filled count; after two right taps,
                                    // that is slot 2.
                                    if (fjaletEklikuara.size() > 0) {

                                        // With all slots filled, there is no next slot to compare
                                        // against.
                                        if (fjaletEklikuara.size() == teGjithaFjaletEsakta.size()) {
                                            break;
                                        }

                                        final TextView nextSlot = (TextView) teGjithaFjaletEsakta.get(fjaletEklikuara.size());


                                        if (thisTextView.getText().equals(nextSlot.getText())) {
                                            correct_inapp.start();
                                            nextSlot.setTextColor(Color.BLACK);
                                            thisTextView.setTextColor(Color.WHITE);
                                            nextSlot.startAnimation(showButtonAnim);
                                            thisTextView.startAnimation(hideButtonAnim);
                                            thisTextView.setVisibility(View.INVISIBLE);
                                            // The value added is not read; it only grows the count
                                            // that points at the next slot.
                                            fjaletEklikuara.add(i);

                                            showPopupWhenComplete();
                                        } else {
                                            incorrect_inapp.start();
                                            thisTextView.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                                            thisTextView.setTextColor(Color.WHITE);

                                            count_flower = count_flower - 1;

                                            if(count_flower <= 0) {
                                                flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0", "drawable", getPackageName()));

                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showPopup(false);
                                                        finish_test = true;
                                                    }
                                                },500);

                                                return;
                                            }else {
                                                flower_icon.startAnimation(anim_sound_icon);
                                                flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));
                                            }

                                            // The red tile returns to its normal look after 700
                                            // ms, and the user may try again.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    thisTextView.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                                    thisTextView.setTextColor(Color.BLACK);
                                                }
                                            }, 700);

                                        }
                                        break;

                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        // The slots were added in order, so child i is the slot for word i as long as the
        // container starts with no children of its own.
        if(isEsakte) {
            teGjithaFjaletEsakta = new ArrayList<>();

            for (int i = 0; i < fjalaEsakteEndare.length; i++) {
                teGjithaFjaletEsakta.add(fjaliaEkrijuar.getChildAt(i));
            }
        }
    }

    /**
     * Shows a custom toast at the bottom asking the user to raise the volume when the music stream
     * is below 2.
     */
    public void kontrollo_volumin(){
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 2){
            LayoutInflater inflater =
                    (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.popup_increase_volume, null);

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    /**
     * Plays the test's sentence with the icon animation; any exception from the player, including
     * a missing one, is only printed.
     */
    public void soundButtonClick(View view){
        kontrollo_volumin();
        try {
            sound.start();
            view.startAnimation(soundAnim);

            sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the test at randomIndex: the first entry of the correct and distractor arrays, the
     * starting flower count and the audio name. A missing key raises JSONException, which is
     * printed and leaves the later fields unset.
     */
    public void get_data_from_json() {
        try {

            JSONObject currentTest = testet.getJSONObject(randomIndex);

            String correct_ans = currentTest.getJSONArray("pergjigjja_e_sakte").getString(0);

            String incorrect_ans = currentTest.getJSONArray("pergjigjja_e_pasakt").getString(0);

            count_flower = currentTest.getInt("count_flower");

            // Each answer array holds one sentence, read as a string, so ["Une jam"] gives Une jam
            // and a quote or slash shows as itself.
            fjalaEsakte = correct_ans;
            fjalaEpAsakte = incorrect_ans;

            String audio = currentTest.getJSONArray("sound_sakt").getString(0);

            // The audio value "ska" marks a test without sound: the button is hidden and sound
            // stays null; any other value names a raw resource.
            if (audio.equalsIgnoreCase("ska")) {
                soundButton.setVisibility(View.GONE);
            } else {
                sound = MediaPlayer.create(this, getResources().getIdentifier(audio, "raw", getPackageName()));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves on after the result popup. When this is the only test left, a right answer grows the
     * bar and opens the level-end popup, and a wrong one relaunches this screen with the same test
     * and no progress step. Otherwise, a right answer removes the test and earns a step, a random
     * remaining test is picked and its activity is launched with the updated list.
     */
    public void goToNextTest(boolean pergjigjaESakte) {

        if (testet.length() == 1) {
            if (pergjigjaESakte) {
                //kalo ne pergjigjje te sakte


                progressWidth = progresBar.getMeasuredWidth();
                // Each right answer adds an equal share of the bar's track, which is the screen
                // width less 83 dp: at width 1080 and density 3 with five tests, (1080 - 249) / 5
                // = 166 px.
                progresToAdd = (width - convertDpToPx(83)) / totalTestet;
                setProgres();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();
                    }
                },500);

            } else {
                progresToAdd = 0;

                Intent intent = new Intent(getApplicationContext(), this.getClass());

                intent.putExtra("Testet",testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                // The bar's measured width is handed on, so the next screen starts the bar where
                // this one ends.
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(intent);
            }
        } else {
            progresToAdd = 0;

            if(pergjigjaESakte) {
                // The test is removed before the random pick, so a passed test cannot come back; a
                // failed one stays and may be picked again.
                testet.remove(randomIndex);
                progresToAdd = (width - convertDpToPx(83)) / totalTestet;
            }
            Random r = new Random();
            final int testiMeRadhe, size = testet.length();
            if (size <= 1) testiMeRadhe = 0;
            else testiMeRadhe = r.nextInt(size);
            randomIndex = testiMeRadhe;

            try {

                testi = testet.getJSONObject(testiMeRadhe);
                // The class name is path_app_name, then the test's klasa value, a dot and klasa
                // again. If the lookup fails, the exception is printed and this screen stays open.
                className = Class.forName(getString(R.string.path_app_name) + testi.getString("klasa") + "." + testi.getString("klasa"));

                Intent intent = new Intent(getApplicationContext(), className);
                intent.putExtra("Testet",testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);

                // finish comes before startActivity, so this screen leaves the stack and the new
                // one continues the same level.
                finish();
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the full-screen level-end popup, hiding its honey section when no level id is stored.
     * The first tap disables the button. When PopUpCounter says it is time and an interstitial is
     * loaded, the ad is shown and the test ends on its dismissal; otherwise the test ends at once.
     */
    private void perfundoiPopUp() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Animation correct_anim = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);

        final SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", Context.MODE_PRIVATE).edit();

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        //FINISH LEVEL POP UP
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));
        final RelativeLayout mjaltaContainer = layout.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = layout.findViewById(R.id.perfundoj);

        final PopupWindow popUp = new PopupWindow(layout, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // niveli_id defaults to the text "null", which is how an unset level is recognised here
        // and in endTest.
        if (shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {
            mjaltaContainer.setVisibility(View.INVISIBLE);
        }

        final PopUpCounter popUpCounter = new PopUpCounter(this);

        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                }
            });
        }

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                perfundoj.setEnabled(false);
                if (popUpCounter.isReadyToShow()) {
                    if (mInterstitialAd != null) {
                        // An ad that loaded after the popup opened has no callback yet.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                            }
                        });
                        mInterstitialAd.show(Krijo_Fjaline_Qe_e_Degjon.this);
                    } else {
                        // An ad was due but none is loaded, so the counter is reset before
                        // leaving.
                        popUpCounter.resetCounter();
                        endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                    }
                } else {
                    endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                }
            }
        });
    }

    /**
     * Closes the popup and stores the lives count for this level. When a level id is set, it
     * clears the level's isReady flag and adds one to both the mjalta and copeza counters of the
     * current Activity_string; missing counters start from 3 and 1, so the first completion stores
     * 4 and 2. It then returns to Nivelet_Activity for the same Activity_string.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level) {
        popUp.dismiss();
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"),numberOfHeartsFinished).apply();
        if (!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {

            shared_level_edit.putBoolean("isReady_" +  shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);
            // The keys use the lower-cased Activity_string, so one category maps to one counter
            // regardless of case.
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);
        }
        shared_level_edit.apply();
        shared_toolbar_edit.apply();
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    /**
     * Shows the right or wrong banner over the whole screen; a wrong answer costs one stored life
     * and redraws the hearts. The banner animates in, starts hiding at 2000 ms and is dismissed at
     * 2300 ms. At 3000 ms the screen either offers the rewarded video, when lives are below 1, or
     * moves on through goToNextTest. All these steps go through handler, so leaving the screen can
     * cancel them.
     */
    private void showPopup(final boolean pergjigjaESakte) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final Animation anim = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));

        final RelativeLayout imgContainer = layout.findViewById(R.id.correctImg);

        final ImageView img = layout.findViewById(R.id.img);

        final TextView saktPaSakte = layout.findViewById(R.id.saktPaSakte);

        final PopupWindow popUp = new PopupWindow(layout, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // The stored lives are checked after both outcomes, so a right answer with no lives stored
        // also leads to the video popup.
        int diamonds = diamonds_shared.getInt("diamonds", 0);

        if (!pergjigjaESakte) {

            img.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
            // For example, with 1 life stored, a wrong answer stores 0, shows every heart as used,
            // and at 3000 ms opens the video popup.
            diamonds -= 1;
            diamonds_shared.edit().putInt("diamonds", diamonds).apply();
            setUpLives(diamonds);

        }

        imgContainer.startAnimation(anim);

        Animation anim_hide = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imgContainer.startAnimation(anim_hide);

            }
        }, 2000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        }, 2300);

        if (diamonds < 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVideoPopup();
                }
            },3000);
        }else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextTest(pergjigjaESakte);
                }
            }, 3000);
        }

    }

    /**
     * Once every slot is filled, the success popup opens after 500 ms, letting the
     * animations play first.
     */
    private void showPopupWhenComplete() {
        // Runs after every right tap and does nothing until the filled count reaches the slot
        // count.
        if (fjaletEklikuara.size() == teGjithaFjaletEsakta.size()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(true);
                    finish_test = true;
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending steps posted on handler are dropped, so none opens a popup or a screen after the
        // activity is gone; the players are released afterwards.
        handler.removeCallbacksAndMessages(null);
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
        // sound stays null when the test has no audio.
        if (sound != null) {
            sound.release();
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the same confirm dialog as the close button instead of leaving directly.
        exit_test();
    }

    /**
     * Offers a rewarded video when no lives are left. Watching it restores a life through
     * onRewarded, while the back button saves the lives count and returns to the level list.
     */
    private void showVideoPopup(){


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;


        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));

        video = layout.findViewById(R.id.video_button);
        Button backButton = layout.findViewById(R.id.back_button);

        // The button's first state follows whether a rewarded ad is loaded. The rewarded load
        // callbacks later switch it through the video field.
        if(rewardedVideoAd == null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();

        }else{
            final Animation anim = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);
            video.startAnimation(anim);
            video.setAlpha(1.0f);
            video.setEnabled(true);
        }


        // Kept in a field because onRewarded dismisses it after the reward arrives.
        videoPopUp = new PopupWindow(layout, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();

                boolean showedAd = showAd();

                // No ad was ready, so the user is told and another load is requested.
                if(!showedAd){

                    Toast.makeText(getApplicationContext(),getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();

                    loadRewardedVideoAd();
                }

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"),numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();

                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);

                intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
                startActivity(intent);
                finish();
            }
        });
    }

    public void exit_test_onclick(View view) {
        click_inapp.start();
        exit_test();
    }

    /**
     * Asks whether to leave the test. Yes cancels pending answer steps, then either shows an
     * interstitial, leaving once it is dismissed and requesting a fresh one, or leaves at once
     * through goBack; No only closes the dialog.
     */
    public void exit_test() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.close_level,null);
        //Create dialog add our view to dialog and show
        final AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
        deleteDialog.setView(dialogView);


        Button yes = dialogView.findViewById(R.id.yes);
        Button no = dialogView.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The answer's pending steps must not open the next test once the user has left.
                handler.removeCallbacksAndMessages(null);
                click_inapp.start();

                final PopUpCounter popUpCounter = new PopUpCounter(Krijo_Fjaline_Qe_e_Degjon.this);

                if (mInterstitialAd != null) {
                    // The dismiss callback is set before the show decision, so it is in place
                    // whichever branch ends up showing the ad.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            loadPopUpAds();
                            goBack(deleteDialog);
                        }
                    });
                }

                if (popUpCounter.isReadyToShow()) {
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(Krijo_Fjaline_Qe_e_Degjon.this);
                    } else {
                        popUpCounter.resetCounter();
                        goBack(deleteDialog);
                    }
                } else {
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
     * Saves the lives count for the level, closes the dialog and returns to Nivelet_Activity for
     * the current Activity_string.
     */
    private void goBack(AlertDialog deleteDialog) {
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"),numberOfHeartsFinished).apply();
        deleteDialog.dismiss();

        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);

        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    /**
     * Requests a rewarded ad and reports the outcome to the video button: a load enables it, and a
     * failure disables it and requests again while the video popup's button exists.
     */
    public void loadRewardedVideoAd(){

        AdRequest adRequest = new AdRequest.Builder().build();

        String adUnitId = getApplicationContext().getString(R.string.ad_rewarded_id);

        RewardedAd.load(this,adUnitId, adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        rewardedVideoAd = null;
                        onRewardedVideoAdClosed();
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        rewardedVideoAd = rewardedAd;
                        onRewardedVideoAdLoaded();
                    }
                });
    }

    /**
     * Shows the loaded rewarded ad and reports whether one was available; showVideoPopup turns
     * false into a message and a reload.
     */
    public boolean showAd(){
        if(rewardedVideoAd != null){
            rewardedVideoAd.show(Krijo_Fjaline_Qe_e_Degjon.this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Handle the reward.
                    onRewarded();
                    loadRewardedVideoAd();
                }
            });

            // An ad shows only once: a later tap finds none and loads another.
            rewardedVideoAd = null;
            return true;
        }else{
            return false;
        }
    }

    /**
     * Sets the stored lives to exactly 1, whatever was stored before, and restarts this activity
     * with its original intent, so the same test starts over with its flower count read again.
     */
    private void onRewarded(){
        diamonds_shared.edit().putInt("diamonds",1).apply();
        setUpLives(1);
        videoPopUp.dismiss();

        startActivity(getIntent());
        finish();
    }

    /**
     * Disables every tile and nested view in the word container, then re-enables them after 500
     * ms, so one tap's feedback can start before another tap is taken.
     */
    public void not_clickableView() {
        disableEnableControls(false,fjaliteContainer);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < relativi_kryesor.getChildCount(); i++) {
                    disableEnableControls(true,fjaliteContainer);
                }
            }
        }, 500);
    }

    /**
     * Walks the view tree depth-first, setting the enabled state on every child and on the
     * children of nested groups.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            }
        }
    }

    /**
     * Runs when a rewarded load fails. The button only exists once the video popup has been shown,
     * so before then nothing changes and no new load is made.
     */
    private void onRewardedVideoAdClosed(){
        if(video != null){

            video.setEnabled(false);
            video.setAlpha(0.4f);

            loadRewardedVideoAd();
        }
    }
    /**
     * Runs when a rewarded ad loads; if the video popup's button exists, it bounces and becomes
     * active.
     */
    private void onRewardedVideoAdLoaded() {
        if(video != null){
            final Animation anim = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);
            video.startAnimation(anim);
            video.setAlpha(1.0f);
            video.setEnabled(true);
        }
    }
}
