/*
 * Runs one sentence-building test. The screen shows a prompt, lays out the correct sentence's
 * words as hidden slots, and offers a shuffled pool of correct and distractor words as tappable
 * tiles that must be tapped in slot order. onCreate reads the test list and position from the
 * Intent, parses the current test and builds both tile rows, and each tap then fills the next slot
 * or costs a flower. Completing the sentence or running out of flowers leads through showPopup to
 * goToNextTest, which drops passed tests and launches the activity class named by a randomly
 * picked remaining test, passing the same Intent extras. Lives are kept in the "diamonds"
 * preference: at zero a rewarded-video popup offers a refill, and finishing the last test updates
 * the level preferences and returns to Nivelet_Activity. The answer's popup and navigation steps
 * are posted to the shared handler so that leaving the screen can cancel them.
 */
package com.example.meso.Nivelet.Perkthe_Fjaline;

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

public class Perkthe_Fjaline extends AppCompatActivity {

    /**
     * Holds the last value returned by convertDpToPx; each call overwrites it.
     */
    private int px;
    /**
     * Filled by get_data_from_json from the current test: the correct sentence, the distractor
     * words and the sound resource name. onCreate splits or reads all three, so they must be set
     * before that point.
     */
    private String fjalaEsakte = null,fjalaEpAsakte = null,sound_i_fjales =null;
    private  int width;
    private TextView fjalia;
    private JSONArray testet;
    private int totalTestet;
    private ImageView heartOne,heartTwo,heartThree,flower_icon;
    private Animation showButtonAnim,hideButtonAnim,soundAnim,slide_from_top;
    private SharedPreferences diamonds_shared,shared_level;
    private RelativeLayout banner,relativi_kryesor,fjaliaEkrijuar,fjaliteContainer;
    /**
     * leftM and topM are the running pixel position where krijoButonat places its next tile.
     * count_flower is the number of mistakes still allowed; it is read from the test's JSON and
     * lowered on each wrong tap.
     */
    private int randomIndex,progressWidth,progresToAdd,leftM = 0,topM = 0,count_flower = 0;
    private JSONObject testi;
    private Class className;
    private MediaPlayer sound;
    private FrameLayout progresBar,soundButton;
    /**
     * The correct sentence split on single spaces, with one slot built per element, so two spaces
     * in a row give an empty slot.
     */
    private String[] fjalaEsakteEndare;
    private ArrayList<Button> butonat;
    /**
     * Set once the user runs out of flowers; after that, taps on the word tiles return at once.
     */
    Boolean finish_test = false;
    /**
     * Shuffled pool of correct and distractor words, with one tile per element.
     */
    private String kompletFjalia[];
    /**
     * Only its size is read: it counts the filled slots, so slot number size() is the next one to
     * fill.
     */
    private ArrayList<Integer> fjaletEklikuara;
    /**
     * Slot views of the correct row, in sentence order. The list is filled at the end of
     * krijoButonat(true) and read on every tap.
     */
    private ArrayList<View> teGjithaFjaletEsakta;
    MediaPlayer correct_inapp,incorrect_inapp,click_inapp;
    // Carries the answer's delayed steps, so that leaving the screen can cancel them.
    private final Handler handler = new Handler();
    private InterstitialAd mInterstitialAd;
    private RewardedAd rewardedVideoAd;
    private Button video;
    PopupWindow videoPopUp;
    /**
     * Mirrors the diamond count shown by setUpLives. It is saved under "hearts_finished_" plus the
     * level id when the user leaves the test.
     */
    private int numberOfHeartsFinished = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_perkthe_fjaline);


        shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE);



        createBanner();

        // Screen width in pixels, used both for wrapping tiles and for the progress step.
        width = getWidth();
        fjalia = findViewById(R.id.fjalia);
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        // Order matters here. The Intent gives the test list and index that get_data_from_json
        // reads, and that call fills the prompt view found above and the fields the word rows are
        // built from. setProgres then uses the width and step read from the Intent.
        getIntentVariables();
        get_data_from_json();
        setProgres();
        showButtonAnim = AnimationUtils.loadAnimation(this, R.anim.shfaq_butonin_e_sakte_animation);
        hideButtonAnim = AnimationUtils.loadAnimation(this, R.anim.fshije_butonin_e_sakte);
        soundAnim = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);

        diamonds_shared = getSharedPreferences("diamonds_shared", MODE_PRIVATE);
        // The hearts reflect the diamond count kept across screens; a missing value counts as 0,
        // which shows all three hearts as used.
        setUpLives(diamonds_shared.getInt("diamonds",0));

        fjaletEklikuara = new ArrayList<>();

        fjaliaEkrijuar =findViewById(R.id.fjaliaQeDoTeKrijohet);
        fjaliteContainer = findViewById(R.id.wordsContainer);
        soundButton = findViewById(R.id.soundContainerDegjoFjaline);
        // A sound name of "ska", in any case, hides the listen button and leaves sound null;
        // otherwise the raw resource with that name is loaded.
        if(sound_i_fjales.equalsIgnoreCase("ska")){
            soundButton.setVisibility(View.GONE);
        }
        else{
            sound = MediaPlayer.create(this,getResources().getIdentifier(sound_i_fjales,"raw",getPackageName()));
        }

        butonat = new ArrayList<>();

        fjalaEsakteEndare = fjalaEsakte.split(" ");

        String[] fjalatEgabimta = fjalaEpAsakte.split(" ");
        List<String> splitTheWords = new ArrayList<String>();


        Collections.addAll(splitTheWords, fjalaEsakteEndare);
        Collections.addAll(splitTheWords, fjalatEgabimta);
        // The pool holds every correct word plus every distractor, shuffled, so the correct words
        // are not in sentence order and the order differs between runs.
        Collections.shuffle(splitTheWords);

        kompletFjalia = splitTheWords.toArray(new String[splitTheWords.size()]);
        // The correct row is built first because the tile listeners and the slot list depend on
        // it. The position is reset in between so the pool starts at the top left of its own
        // container, instead of where the last slot ended.
        krijoButonat(true);
        leftM = 0;
        topM = 0;
        krijoButonat(false);

        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        slide_from_top = AnimationUtils.loadAnimation(this,R.anim.fade_activity);
        relativi_kryesor.startAnimation(slide_from_top);


        flower_icon = findViewById(R.id.flower_icon);
        // The flower image shows the mistakes left, using the drawable named "aaa_flower_" plus
        // count_flower.
        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", this.getPackageName()));

        click_inapp = MediaPlayer.create(this,R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this,R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this,R.raw.button_incorrect_inapp);

        // Both ad kinds start loading now, so they may be ready by the time the test ends or the
        // lives run out.
        loadRewardedVideoAd();
        loadPopUpAds();
    }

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
                        // A failed load leaves the field null, and the finishing and exit paths
                        // then go on without showing an ad.
                        mInterstitialAd = null;
                    }
                });
    }


    /**
     * Puts a new AdView into the banner layout and hands it, together with the default display, to
     * BannerAd to load.
     */
    private void createBanner() {

        banner = findViewById(R.id.banner);
        AdView published_ad = new AdView(this);
        BannerAd Banner_add =new BannerAd(this,published_ad);
        Display display = getWindowManager().getDefaultDisplay();
        banner.addView(published_ad);
        Banner_add.loadBanner(display);
    }

    /**
     * Maps a diamond count from 0 to 3 onto the three heart images, filled from the right: 2 gives
     * one used heart and two full ones. Any other count leaves both the images and
     * numberOfHeartsFinished as they were.
     */
    private void setUpLives(int diamonds) {
        switch(diamonds) {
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
            default:
                break;
        }
    }

    /**
     * Sets the bar to progressWidth at once, then after 200 ms animates it to progressWidth plus
     * progresToAdd; with a progresToAdd of 0 the bar only holds its place. goToNextTest calls this
     * again with the measured width to show a passed final test.
     */
    public void setProgres(){

        progresBar =findViewById(R.id.progressBar);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.width = progressWidth;
        progresBar.setLayoutParams(params);

        final AnimateProgress animation = new AnimateProgress(progresBar);


        new Handler().postDelayed(new Runnable() {
            public void run() {

                animation.setProgres(progressWidth,progressWidth+progresToAdd);

            }
        }, 200);


    }

    /**
     * Reads the extras that goToNextTest passes between test screens: the remaining tests as JSON
     * text, the current index, the bar width so far, the step to add and the total test count.
     * Missing ints fall back to 0, and unparsable JSON is only printed, leaving testet unset.
     */
    public void getIntentVariables(){
        Intent intent = getIntent();
        try {
            testet =  new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        randomIndex = intent.getIntExtra("randomIndex",0);
        progressWidth = intent.getIntExtra("progressWidth",0);
        progresToAdd = intent.getIntExtra("progresToAdd",0);
        totalTestet = intent.getIntExtra("totalTestet",0);

    }

    /**
     * Width of the default display in pixels.
     */
    public int getWidth() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.widthPixels;
    }

    /**
     * Turns dp into whole device pixels, truncated. For example, 20 at density 3.0 gives 60.
     * The result is also kept in px.
     */
    public int convertDpToPx(int dp){
        px = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp , getResources().getDisplayMetrics()));
        return px;
    }

    /**
     * Lays out one row of word tiles inside a container as TextViews placed by margins, wrapping
     * to new rows. With true it builds the correct row: one slot per word with transparent text,
     * packed side by side and stored afterwards in teGjithaFjaletEsakta. With false it builds the
     * tappable pool, with a gap of one padding between tiles. It continues from leftM and topM, so
     * callers must reset them between rows.
     */
    public void krijoButonat(boolean rreshti_sakte ){
        int padding = convertDpToPx(5);
        int numOfWords;
        int identifier;
        if(rreshti_sakte) {
            numOfWords= fjalaEsakteEndare.length;
            identifier = R.drawable.aaa_krijo_fjaline_text_background;
        }
        else {
            numOfWords = kompletFjalia.length;
            identifier = R.drawable.aaa_foto_background_shadow;
        }
        int tileWidth = 0;
        for(int i = 0;i < numOfWords;i++){
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView myText = new TextView(this);
            if(rreshti_sakte == true) {
                myText.setText(fjalaEsakteEndare[i]);
            }
            else{
                myText.setText(kompletFjalia[i]);
                myText.setTextColor(Color.BLACK);
            }

            myText.setPadding(padding+ padding,padding+ padding,padding+ padding,padding+ padding);

            myText.setBackgroundResource(identifier);
            // Measuring with an unspecified size gives the tile's natural width and height before
            // it is placed.
            myText.measure(0,0);

            // Example at width 1080 and density 3.0: 20 dp is 60 px, so with leftM at 900 only 120
            // px remain. A 150 px tile therefore moves to leftM 0, one tile height plus 5 px
            // lower.
            tileWidth = myText.getMeasuredWidth();
            // wrap to a new row when the word no longer fits
            if(width -convertDpToPx(20)-leftM <= tileWidth){
                leftM = 0;
                topM =topM+myText.getMeasuredHeight()+5;
            }
            lp.leftMargin = leftM;
            lp.topMargin = topM;

            myText.setLayoutParams(lp);

            if(rreshti_sakte == true) {
                leftM = leftM + tileWidth;
            }
            else {
                leftM = leftM + tileWidth + padding  ;
            }
            if(rreshti_sakte == true) {
                // The slot's text stays invisible until a matching tap turns it black.
                myText.setTextColor(Color.TRANSPARENT);
                fjaliaEkrijuar.addView(myText);
            }
            else {
                fjaliteContainer.addView(myText);
            }
            if(rreshti_sakte == false){

                // Each tap first locks the pool briefly, then compares the tapped word by text
                // with the next unfilled slot, so any tile carrying the same word as that slot
                // counts as correct.
                myText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final TextView txt = (TextView) v;
                        if(finish_test){
                            return;
                        }
                        not_clickableView();

                        // When every slot is filled, a further tap only flashes the tile red for
                        // 700 ms and costs no flower.
                        if(fjaletEklikuara.size() == teGjithaFjaletEsakta.size()){
                            txt.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                            txt.setTextColor(Color.WHITE);

                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    txt.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                    txt.setTextColor(Color.BLACK);
                                }
                            }, 700);
                        }
                        else{

                            // Each branch below ends in break or return on the first pass, so the
                            // body runs once with y = 0; the slot to check comes from the size of
                            // fjaletEklikuara.
                            for(int y=0;y< teGjithaFjaletEsakta.size(); y++){

                                TextView txt_e_verteket= (TextView)teGjithaFjaletEsakta.get(y);

                                // No slot is filled yet, so the tapped word must match the first
                                // slot.
                                if(y == 0 && fjaletEklikuara.size()== 0) {

                                    if (txt.getText().equals(txt_e_verteket.getText())) {
                                        correct_inapp.start();
                                        txt_e_verteket.setTextColor(Color.BLACK);
                                        txt.setTextColor(Color.WHITE);
                                        txt.setVisibility(View.INVISIBLE);
                                        txt_e_verteket.startAnimation(showButtonAnim);
                                        txt.startAnimation(hideButtonAnim);

                                        fjaletEklikuara.add(y);
                                        // A one-word sentence is complete with its first word.
                                        showPopupWhenComplete();
                                    }
                                else {
                                        incorrect_inapp.start();

                                        txt.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                                        txt.setTextColor(Color.WHITE);

                                        // Example: with count_flower at 3, the first two mistakes
                                        // show flowers 2 and 1, and the third reaches 0 and fails
                                        // the test.
                                        count_flower = count_flower -1;

                                        // At zero, the failure popup opens after 500 ms through
                                        // the cancellable handler. The return skips the 700 ms
                                        // reset, so the tile stays red.
                                        if(count_flower <= 0){
                                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + 0, "drawable", Perkthe_Fjaline.this.getPackageName()));
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    showPopup(false);
                                                }
                                            }, 500);

                                            return;
                                        }
                                        flower_icon.startAnimation(soundAnim);
                                        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", Perkthe_Fjaline.this.getPackageName()));

                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                txt.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                                txt.setTextColor(Color.BLACK);
                                            }
                                        }, 700);
                                    }
                                    break;
                                }

                                // For later slots, the next one to fill is at index
                                // fjaletEklikuara.size(). That index stays below the slot count
                                // because the full case was handled above.
                                if( fjaletEklikuara.size() > 0 )
                                {
                                    TextView nextSlot= (TextView)teGjithaFjaletEsakta.get(fjaletEklikuara.size());
                                    if (txt.getText().equals(nextSlot.getText())) {
                                        correct_inapp.start();
                                        nextSlot.setTextColor(Color.BLACK);
                                        txt.setTextColor(Color.WHITE);
                                        nextSlot.startAnimation(showButtonAnim);
                                        txt.startAnimation(hideButtonAnim);
                                        txt.setVisibility(View.INVISIBLE);
                                        // Only the count matters, so the stored value is just a
                                        // marker.
                                        fjaletEklikuara.add(y);
                                        showPopupWhenComplete();
                                    }
                                    else{
                                        // Mistakes here follow the same flower rules as on the
                                        // first slot.
                                        incorrect_inapp.start();

                                        txt.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                                        txt.setTextColor(Color.WHITE);

                                        count_flower = count_flower -1;
                                        if(count_flower <= 0){
                                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + 0, "drawable", Perkthe_Fjaline.this.getPackageName()));
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    showPopup(false);
                                                }
                                            }, 500);

                                            return;
                                        }
                                        flower_icon.startAnimation(soundAnim);
                                        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", Perkthe_Fjaline.this.getPackageName()));

                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                txt.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                                txt.setTextColor(Color.BLACK);

                                            }
                                        }, 700);
                                    }

                                    break;

                                }

                            }

                        }

                    }
                });
            }
        }

        // The slot list takes the container's first children in order, so the container must hold
        // only these slots when this runs.
        if(rreshti_sakte == true) {
            teGjithaFjaletEsakta = new ArrayList<View>();
            for (int y = 0; y < fjalaEsakteEndare.length; y++) {
                teGjithaFjaletEsakta.add(fjaliaEkrijuar.getChildAt(y));
            }
        }
    }

    /**
     * Shows a custom long toast at the bottom of the screen when the music stream volume is below
     * 2, before the sentence sound plays.
     */
    public void kontrollo_volumin(){
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        if(currentVolume<2){

            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View toastView = inflater.inflate(R.layout.popup_increase_volume,null);

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);

            toast.setView(toastView);
            toast.show();
        }
    }

    /**
     * Plays the sentence sound with the icon animation. Any failure, such as sound being null, is
     * caught and printed.
     */
    public void soundButtonClick(View v){
        kontrollo_volumin();
        try {
            sound.start();
            v.startAnimation(soundAnim);
            sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the test at randomIndex: the first element of the question, correct-answer and
     * distractor arrays, the sound name and the allowed mistake count. A JSON error is printed and
     * leaves the remaining fields unset.
     */
    public void get_data_from_json(){
        try {
            JSONObject currentTest = testet.getJSONObject(randomIndex);

            // The texts are read as strings, so a quote or slash shows as itself and not as its
            // JSON escape.
            String pyetja = currentTest.getJSONArray("pyetja").getString(0);
            String correct_ans = currentTest.getJSONArray("pergjigjja_e_sakte").getString(0);
            String incorrect_ans = currentTest.getJSONArray("pergjigjja_e_pasakt").getString(0);
            // For the array ["word"] the text is ["word"], and cutting two characters from each
            // end leaves word.
            sound_i_fjales = currentTest.getJSONArray("sound_sakt").toString();
            // strip the surrounding ["..."] of the sound's single-element array
            sound_i_fjales = sound_i_fjales.substring(2, sound_i_fjales.length() - 2);
            fjalaEsakte = correct_ans;
            fjalaEpAsakte = incorrect_ans;
            fjalia.setText(pyetja);
            count_flower  = currentTest.getInt("count_flower");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves on after a test. With one test left, success grows the bar one step and opens the
     * end-of-level popup after 500 ms, while failure relaunches this same class with the same test
     * and an unchanged bar. Otherwise, a passed test is removed from the list, a failed one stays
     * and may be drawn again, and a random remaining test decides which activity comes next.
     */
    public void goToNextTest(boolean iSakte){

        if(testet.length() == 1){

            if(iSakte == true){
                progressWidth = progresBar.getMeasuredWidth();
                // One step of the bar is the screen width minus 83 dp, split evenly over all
                // tests. At 1080 px and density 3.0, 83 dp is 249 px, so 10 tests give (1080 -
                // 249) / 10 = 83 px by integer division.
                progresToAdd = (width - convertDpToPx(83)) / totalTestet;
                setProgres();
                handler.postDelayed(new Runnable() {
                    public void run() {
                       perfundoiPopUp();
                    }
                }, 500);


            }
            else{
                progresToAdd = 0;
                Intent intent = new Intent(getApplicationContext(), getClass());

                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth",progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd",progresToAdd);
                intent.putExtra("totalTestet",totalTestet);

                finish();
                startActivity(intent);
            }

        }
        else{
            if(iSakte == true){
                // randomIndex still points at the finished test here, so that is the entry
                // removed.
                testet.remove(randomIndex);
                progresToAdd = (width - convertDpToPx(83)) / totalTestet;
            }
            else {
                progresToAdd = 0;
            }
            Random randomGenerator =  new Random();

            int length = testet.length();
            int index = 0;
            // nextInt needs a positive bound, so with a single test left the index stays 0.
            if(length > 1){
                index = randomGenerator.nextInt(testet.length());
            }


            randomIndex = index;

            try {
                testi =  testet.getJSONObject(index);
                String classnew = testi.getString("klasa");
                // The next screen's class is found by reflection from the app path string plus the
                // test's "klasa" value used twice: "X" gives the path followed by "X.X". An
                // unknown class lands in the catch, and this screen stays open.
                this.className = Class.forName(getString(R.string.path_app_name) + classnew +"."+classnew);

                Intent intent = new Intent(this.getApplicationContext(),className);

                // These are the extras getIntentVariables reads on the next screen. The bar width
                // is measured now so that progress carries over.
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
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
     * Shows the full-screen end-of-level popup. Its button disables itself at once, so completion
     * runs at most once per popup. If PopUpCounter reports it is ready and an interstitial is
     * loaded, the ad is shown and endTest runs when it is dismissed; otherwise endTest runs at
     * once.
     */
    private void perfundoiPopUp() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE).edit();
        SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);
        SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", Context.MODE_PRIVATE).edit();

        final int width = displayMetrics.widthPixels;
        final int height = displayMetrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));


        RelativeLayout mjaltaContainer = container.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = container.findViewById(R.id.perfundoj);

        final PopupWindow popUp = new PopupWindow(container, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // With no stored level id, the reward area is hidden.
        if(shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            mjaltaContainer.setVisibility(View.INVISIBLE) ;
        }


        final PopUpCounter popUpCounter = new PopUpCounter(this);

        if(mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                }
            });
        }

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                perfundoj.setEnabled(false);
                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd != null) {
                        // An ad that loaded after the popup opened has no callback yet.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                            }
                        });
                        mInterstitialAd.show(Perkthe_Fjaline.this);
                    }
                    else{
                        // With no ad to show, the counter is reset and the level ends at once.
                        popUpCounter.resetCounter();
                        endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                    }
                }
                else{
                    endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                }

            }});
    }

    /**
     * Closes the popup and stores the heart count for the level. When a level id exists, it also
     * marks that level's screen entry as not ready and raises its two toolbar counters by one; the
     * counters start from 3 and 1 when unset, so a first finish stores 4 and 2. Both editors are
     * applied before returning to Nivelet_Activity with the same Activity_string.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level) {
        popUp.dismiss();
        diamonds_shared.edit().putInt("hearts_finished_"+ shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();
        if(!shared_level.getString("niveli_id","null").equalsIgnoreCase("null"))
        {shared_level_edit.putBoolean("isReady_"+shared_level.getString("niveli_id","null")+ shared_level.getString("Activity_string","null"),false);
            shared_toolbar_edit.putInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(), shared_toolbar.getInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),3)+1);
            shared_toolbar_edit.putInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(), shared_toolbar.getInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),1)+1);}
        shared_level_edit.apply();

        shared_toolbar_edit.apply();
        Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }

    /**
     * Shows the correct or wrong banner for 2.3 s, then moves on at 3 s. A wrong answer locks the
     * tiles, takes one diamond and updates the hearts. If the diamond count, after that change, is
     * below 1, the rewarded-video popup opens instead of the next test; this check also runs after
     * a correct answer.
     */
    private void showPopup(final boolean iSakte) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final Animation picture_animation = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        final int width = displayMetrics.widthPixels;
        final int height = displayMetrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));


        final RelativeLayout correctImgContainer = container.findViewById(R.id.correctImg);
        ImageView sakt_gabim_icon = container.findViewById(R.id.img);
        TextView txt = container.findViewById(R.id.saktPaSakte);


        PopupWindow popUp = new PopupWindow(container, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        int diamonds_found = diamonds_shared.getInt("diamonds",0);
        if(iSakte == false){
            finish_test = true;
            sakt_gabim_icon.setImageResource(R.drawable.aaa_incorrect_icon);
            correctImgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            txt.setText(getString(R.string.fjala_gabim));
            txt.setTextColor(Color.parseColor("#7A0909") );
            // Example: with 1 diamond, a failure stores 0, shows three used hearts and leads to
            // the video popup.
            diamonds_found = diamonds_found - 1;
            diamonds_shared.edit().putInt("diamonds",diamonds_found).apply();
            setUpLives(diamonds_found);
        }
        correctImgContainer.startAnimation(picture_animation);

        final Animation hide_animation = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);
        // Timeline: the hide animation starts at 2000 ms, the dismissal happens at 2300 ms and the
        // next step at 3000 ms, all through handler so that onDestroy or leaving the test cancels
        // them.
        handler.postDelayed(new Runnable() {
            public void run() {
                correctImgContainer.startAnimation(hide_animation);
            }
        }, 2000);

        handler.postDelayed(new Runnable() {
            public void run() {
                popUp.dismiss();
            }
        }, 2300);

        if(diamonds_found < 1){

            handler.postDelayed(new Runnable() {
                public void run() {
                    showVideoPopup();
                }
            }, 3000);
        }
        else{
            handler.postDelayed(new Runnable() {
                public void run() {
                    goToNextTest(iSakte);

                }
            }, 3000);
        }
    }

    /**
     * Offers a rewarded video to refill lives, or a way back to the level list. When no ad is
     * loaded, the video button starts disabled and dimmed and a load begins; the load callbacks
     * later change the button through the video field.
     */
    private void showVideoPopup() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final int width = displayMetrics.widthPixels;
        final int height = displayMetrics.heightPixels;

        LayoutInflater inflaterV = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View containerV = inflaterV.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));

        video = containerV.findViewById(R.id.video_button);
        Button back_button = containerV.findViewById(R.id.back_button);

        if(rewardedVideoAd == null){
            video.setEnabled(false);
            video.setAlpha(0.4F);
            loadRewardedVideoAd();
        }
        else{
            Animation click_anim = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(click_anim);
            video.setAlpha(1F);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(containerV, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.clearAnimation();
                // A failed show is explained with a toast, and a fresh load starts.
                boolean isLoaded = showAd();
                if (!isLoaded) {
                    Toast.makeText(Perkthe_Fjaline.this.getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        back_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Leaving here stores the hearts as they are, then returns to the level list.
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

    /**
     * Once every slot is filled, the success popup opens after 500 ms, letting the
     * animations play first.
     */
    private void showPopupWhenComplete() {
        if(fjaletEklikuara.size() == teGjithaFjaletEsakta.size())
        {
            handler.postDelayed(new Runnable() {
                public void run() {
                    showPopup(true);
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every step still pending on handler, so none of them runs against this closed
        // screen.
        handler.removeCallbacksAndMessages(null);
        // The three effect players are always created in onCreate, while the sentence player
        // exists only when a sound name was given.
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
        if (sound != null) {
            sound.release();
        }
    }

    @Override
    public void onBackPressed() {

        // Back asks for confirmation instead of closing the test.
        exit_test();
    }

    public void exit_test_onclick(View v){
        click_inapp.start();
        exit_test();
    }
    /**
     * Asks whether to leave the test. Yes may show an interstitial, when PopUpCounter is ready and
     * one is loaded, and returns to the level list after it is dismissed; with no ad, or when the
     * counter is not ready, it returns at once. No only closes the dialog.
     */
    public void exit_test(){
        View subView = LayoutInflater.from(this).inflate(R.layout.close_level, null);

        final AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
        deleteDialog.setView(subView);

        Button yes = subView.findViewById(R.id.yes);
        Button no = subView.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer's pending steps must not open the next test once the user has left.
                handler.removeCallbacksAndMessages(null);
                click_inapp.start();

                final PopUpCounter popUpCounter = new PopUpCounter(Perkthe_Fjaline.this);

                if(mInterstitialAd != null) {
                    // The dismissal callback also starts loading the next interstitial.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            loadPopUpAds();
                            goBack(deleteDialog);
                        }
                    });
                }
                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd != null) {
                        mInterstitialAd.show(Perkthe_Fjaline.this);
                    }
                    else{
                        popUpCounter.resetCounter();
                        goBack(deleteDialog);
                    }
                }
                else{
                    goBack(deleteDialog);
                }

            }
        });
        no.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                click_inapp.start();

                deleteDialog.dismiss();
            }
        });

        deleteDialog.show();
    }

    /**
     * Closes the dialog, stores the current heart count for the level and returns to
     * Nivelet_Activity with the same Activity_string.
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
     * Loads a rewarded ad into rewardedVideoAd. On failure the field is cleared and, once the
     * video popup exists, its button is dimmed and another load begins. On success the button is
     * enabled with a bounce.
     */
    public void loadRewardedVideoAd()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this,getApplicationContext().getString(R.string.ad_rewarded_id), adRequest,
                new RewardedAdLoadCallback(){
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        rewardedVideoAd = null;
                        onRewardedVideoAdClosed();
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        rewardedVideoAd = rewardedAd;
                        onRewardedVideoAdLoaded();}}); }

    /**
     * Returns true and starts the ad when one is loaded, and false otherwise. The reward callback
     * refills the lives and begins a new load.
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
     * Sets the diamond count to exactly 1 rather than adding to it. It then restarts this screen
     * with its original Intent, so the same test begins again from the same bar width.
     */
    private void onRewarded() {
        diamonds_shared.edit().putInt("diamonds",1).apply();
        setUpLives(1);
        videoPopUp.dismiss();
        startActivity(getIntent());
        finish();
    }

    /**
     * Disables every tile in the pool, nested views included, and enables them again after 500 ms,
     * so taps during the answer animation are ignored.
     */
    public void not_clickableView()
    {
        disableEnableControls(false, fjaliteContainer);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < relativi_kryesor.getChildCount(); i++)
                {
                    disableEnableControls(true,fjaliteContainer);
                }
            }
        }, 500);  // time as mili secends
    }

    /**
     * Recursively sets the enabled state on every descendant of vg, but not on vg itself.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            } }
    }

    /**
     * Called after a failed load: while the video button exists, it is dimmed and disabled and a
     * new load starts.
     */
    private void onRewardedVideoAdClosed() {
        if(video != null){
            video.setEnabled(false);
            video.setAlpha(0.4F);
            loadRewardedVideoAd();
        }
    }

    /**
     * Enables the video button with a bounce once an ad has loaded, if the popup has been built.
     */
    private void onRewardedVideoAdLoaded() {
        if(video != null) {
            Animation click_anim = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(click_anim);
            video.setAlpha(1F);
            video.setEnabled(true);
        }
    }

}
