/*
 * Runs one speaking test in a chain of tests: it plays a recorded sentence, sends the user's
 * speech to the platform recognizer and compares the first recognized text with the sentence,
 * ignoring case. onCreate reads the remaining tests and the progress numbers from the intent,
 * picks the test at randomIndex, and sets up the sound, lives, attempts and ads. onActivityResult
 * judges each answer and, through timed steps on one shared handler, calls showPopup, which then
 * goes either to goToNextTest or, when no lives are left, to showVideoPopup. goToNextTest hands
 * the remaining tests and progress to the next activity through intent extras and finishes this
 * one, or shows the level-end popup once the last test is passed. Lives are kept in the "diamonds"
 * preference, and each path back to Nivelet_Activity first stores numberOfHeartsFinished under a
 * key built from the stored level id.
 */
package com.example.meso.Nivelet.Krahaso_zerin;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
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
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Krahaso_zerin extends AppCompatActivity {
    private ImageView heartOne, heartTwo, heartThree;
    private TextView diamonds;
    /**
     * diamonds_shared holds the lives count under "diamonds", read as 0 when absent, and the
     * per-level hearts_finished_ keys; shared_level supplies niveli_id and Activity_string, and a
     * missing one reads as the string "null".
     */
    private SharedPreferences diamonds_shared, shared_level;
    int volume_level;
    /**
     * These three players are created in onCreate and released in onDestroy.
     */
    MediaPlayer click_inapp,correct_inapp,incorrect_inapp;
    // Carries the answer's delayed steps, so that leaving the screen can cancel them.
    private final Handler handler = new Handler();
    AudioManager am;
    private String sound_link = null, text_play_sound = null;
    /**
     * count_flower comes from the test's JSON, and the test fails on that many wrong answers.
     * progressWidth and progresToAdd are the bar's start width and growth in pixels, and
     * totalTestet is the number of equal steps the usable width is split into. randomIndex points
     * at the current test in testet, and numberOfHeartsFinished mirrors the lives last drawn by
     * setUpLives.
     */
    private int count_flower = 0, progresToAdd, progressWidth, totalTestet, randomIndex,
            numberOfHeartsFinished =0;
    private Class className;
    private MediaPlayer sound;//koha kur shtyp play sound to play the sound
    private Animation anim_sound_icon, slide_from_top;
    private ImageView record_sound;
    private TextView record_sound_text, play_sound_text;
    private FrameLayout progresBar;
    RelativeLayout relativi_kryesor;
    private JSONObject testi; //krijo objektin e jsonit ku do hap testet(kryesoret dhe potencionalet)
    /**
     * testet holds only the tests still to pass, because a correct answer removes the current one
     * before the array is handed on.
     */
    private JSONArray testet;//krijo array ku do ti shtosh testet (kryesor dhe potencionale)
    private ImageView flower_icon;
    private int width;
    /**
     * Null whenever no rewarded ad is ready: before a load ends, after a failed load, and right
     * after one is shown.
     */
    private RewardedAd rewardedVideoAd;
    /**
     * Stays null until a load succeeds, and is set back to null when one fails.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Null until showVideoPopup inflates its button, so the ad-load callbacks check it before
     * using it.
     */
    private Button video;
    PopupWindow videoPopUp;
    private RelativeLayout banner;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //me ber set layout ne baze te natyres se cilen test kemi perpara, diktate, dregjim ose thjesht Krahaso zerin
        setContentView(R.layout.test_krahaso_foton_zerin);
        shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);
        // The order below matters. getIntentVariables must run before get_data_from_json, which
        // indexes testet by randomIndex. setProgres runs before both, but its delayed animation
        // reads progressWidth and progresToAdd only when it fires 200 ms later, after they hold
        // the intent's values. The layout width it sets at once still uses the field's starting
        // value of 0.
        createBanner();

        //masa madhesine e ekranit ne pixel
        width = getWidth();
        //gjero progres barin ne bazen e cilit
        setProgres();
        // kap te dhenat e testeve kryefore dhe potencionale dhe luaj cilin test me pas
        getIntentVariables();
        //Cakton linkun e zerit (shndreqin) dhe emrin e file-it
        get_data_from_json();

        //inicializo recordin ,sound ,flower dhe lulepush
        record_sound = findViewById(R.id.record_sound) ;
        record_sound_text = findViewById(R.id.record_sound_text);
        play_sound_text = findViewById(R.id.play_sound_text);
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        anim_sound_icon = AnimationUtils.loadAnimation(this,R.anim.sound_icon_animation);
        //cakton sound qe ta luaj
        int idSound = getResources().getIdentifier(sound_link,"raw",getPackageName());
        sound = MediaPlayer.create(this,idSound);
        //Setto nje fjali ne sound_text
        play_sound_text.setText(text_play_sound);
        diamonds_shared =  getSharedPreferences("diamonds_shared",MODE_PRIVATE);

        // Stored lives count, or 0 when never written; setUpLives draws hearts only for the values
        // 0 to 3.
        int mlajtje = diamonds_shared.getInt("diamonds",0);

        setUpLives(mlajtje);

        flower_icon = findViewById(R.id.flower_icon);
        // The flower image is picked by name, so count_flower 3 gives aaa_flower_3.
        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower,"drawable",getPackageName()));

        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        slide_from_top = AnimationUtils.loadAnimation(this,R.anim.fade_activity);
        relativi_kryesor.startAnimation(slide_from_top);

        click_inapp = MediaPlayer.create(this,R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this,R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this,R.raw.button_incorrect_inapp);
        // Both ads start loading now, so they can be ready by the time a popup needs them.
        loadRewardedVideoAd();
        loadPopUpAds();

    }

    /**
     * When the music stream volume is below 2, shows a long toast with a layout asking for more
     * volume; the volume itself is not changed.
     */
    public void kontrollo_volumin(){
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 2)
        {
            LayoutInflater inflater = (LayoutInflater)
                    getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.popup_increase_volume,null);

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // The click, correct and incorrect players are always created in onCreate, but the
        // sentence player is checked because MediaPlayer.create gives null when it cannot build a
        // player.
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
        if (sound != null) {
            sound.release();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation dialog as the exit button, so the test is never
        // closed without a choice.
        exit_test();
    }


    /**
     * Requests an interstitial under the popup_id string; the result only lands in
     * mInterstitialAd, which perfundoiPopUp and exit_test check before showing it.
     */
    private void loadPopUpAds(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,getString(R.string.popup_id), adRequest, new InterstitialAdLoadCallback()
        {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
            }
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Adds a new AdView to the banner container and has BannerAd load it, passing the default
     * display.
     */
    private void createBanner(){
        banner = findViewById(R.id.banner);
        AdView view = new AdView(this);
        BannerAd banner_ad = new BannerAd(this,view);
        Display display = getWindowManager().getDefaultDisplay();
        banner.addView(view);
        banner_ad.loadBanner(display);
    }


    /**
     * Maps a lives count from 0 to 3 onto full and used heart images and records it in
     * numberOfHeartsFinished; for example, 2 shows one used heart and two full ones. Any other
     * value leaves both the hearts and the count as they were.
     */
    private void setUpLives(int mlajtje) {
        switch (mlajtje) {
            case 0: heartOne.setImageResource(R.drawable.aaa_life_used);heartTwo.setImageResource(R.drawable.aaa_life_used);heartThree.setImageResource(R.drawable.aaa_life_used);numberOfHeartsFinished = 0; break;
            case 1: heartOne.setImageResource(R.drawable.aaa_life_used);heartTwo.setImageResource(R.drawable.aaa_life_used);heartThree.setImageResource(R.drawable.aaa_life); numberOfHeartsFinished = 1; break;
            case 2: heartOne.setImageResource(R.drawable.aaa_life_used);heartTwo.setImageResource(R.drawable.aaa_life);heartThree.setImageResource(R.drawable.aaa_life);numberOfHeartsFinished = 2;break;
            case 3: heartOne.setImageResource(R.drawable.aaa_life);heartTwo.setImageResource(R.drawable.aaa_life);heartThree.setImageResource(R.drawable.aaa_life);numberOfHeartsFinished = 3;break;
        }
    }
   /*
  transformo dp në pixel
  */
    public int convertDpToPx(int value) {
        // Converts dp to pixels using the screen density and truncates the result: 83 dp at
        // density 3 gives 249 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
    /*
    get width in screan
    */
    public int getWidth()
    {
        // Full width in pixels of the default display, which is the basis of every progress step.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;

    }

    /*
    gjero progres barin ne bazen e cilit
    */

    public void setProgres()
    {

        progresBar=findViewById(R.id.progressBar);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        params.width=progressWidth;
        progresBar.setLayoutParams(params);
        final AnimateProgress animation=new AnimateProgress(progresBar);

        // This is a new Handler rather than the field, so exit_test and onDestroy do not cancel
        // this animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animation.setProgres(progressWidth,progressWidth+progresToAdd);
            }
        },200);
    }


    /*
    kap te dhenat e testeve kryefore dhe potencionale
    */
    public void getIntentVariables(){

        Intent intent=getIntent();

        try {
            // If the extra is missing or is not a JSON array, the error is only printed and testet
            // stays null.
            testet=new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Missing integer extras default to 0, so without randomIndex the first test is used.
        randomIndex=intent.getIntExtra("randomIndex",0);
        progressWidth=intent.getIntExtra("progressWidth",0);
        progresToAdd=intent.getIntExtra("progresToAdd",0);
        totalTestet=intent.getIntExtra("totalTestet",0);


    }
    /*
    Play_sound()
    */

    public void play_sound_onClick(View v){
        sound.start();
        kontrollo_volumin();
        v.startAnimation(anim_sound_icon);

    }
    /*
    hap njohjen e zerit
    */
    public void record_sound_onClick(View v) {

        v.startAnimation(anim_sound_icon);
        //hap gjuhen
        Intent mikrofoni = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);//create intent mikrofoni
        mikrofoni.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mikrofoni.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getString(R.string.emri_gjuhes_speach_text));
        mikrofoni.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.thuaj_diqka));//kur te hapen gjuhen mu ba thuaj tekstin

        try {
            startActivityForResult(mikrofoni, 100);//startactivityforresult
        } catch (ActivityNotFoundException e) {//nese ka arritur ta josh mikrofonin por nuk ka bo rihapjen akivity
            Toast.makeText(this, getString(R.string.mevjenkeq_paisjajuaj_nukmbeshtetnjohjenezerit), Toast.LENGTH_LONG).show();
        }

    }

    /*
    rezultati i njohjes se zerit
    */
    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
        super.onActivityResult(request_code, result_code, data);
        switch(request_code){
            case 100:
                // A cancelled or empty result does nothing, so the user can simply try again.
                if(result_code == RESULT_OK && data != null){
                    //merj listen e rezultateve te mikrofonit ku ne index 0 vendosja vendos ate qe ke thene ne mikrofon
                    ArrayList<String> result_record = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    //vendos si text ne record_sound_text_view
                    record_sound_text.setText(result_record.get(0));
                    //animo si icon
                    record_sound_text.startAnimation(anim_sound_icon);
                    // Whole strings are compared, ignoring case only, so any difference in
                    // punctuation or spacing counts as a wrong answer.
                    if(record_sound_text.getText().toString().equalsIgnoreCase(play_sound_text.getText().toString()))
                    {

                        record_sound_text.setTextColor(Color.parseColor("#248f24"));
                        // The record button is disabled so no second answer can be judged while
                        // the result is pending.
                        record_sound.setEnabled(false);

                        //Delay 0.5 s

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                correct_inapp.start();
                                showPopup(true);

                            }
                        }, 500);
                    }
                    else{
                        incorrect_inapp.start();
                        record_sound_text.setTextColor(Color.parseColor("#b30000"));
                        // Each wrong answer uses one attempt. With count_flower 3, the first two
                        // wrong answers show flowers 2 and 1, and the third reaches 0: it disables
                        // recording, shows aaa_flower_0 and calls showPopup(false) after 500 ms.
                        // The life is taken inside that popup.
                        count_flower--;
                        if(count_flower>0){
                            flower_icon.startAnimation(anim_sound_icon);
                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower,"drawable",getPackageName()));
                        }
                        else{

                            //Disable record icon
                            record_sound.setEnabled(false);
                            //change flower to 0 image
                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0","drawable",getPackageName()));
                            //Delay 0.5 s

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showPopup(false);

                                }
                            }, 500);
                        }
                    }
                    break;

                }
        }

    }
     /*
     get_data_from_json(krijo)
    */
    public void get_data_from_json(){

        // randomIndex must fall inside testet; an index out of range throws JSONException and
        // leaves the fields at their defaults. Only the first entry of pergjigjja_e_sakte is read,
        // so any other accepted answers are never compared.
        try {
            //cakto testin sipas radhes(randomIndex)
            JSONObject testiAktual = testet.getJSONObject(randomIndex);
            //cakto ne nje string pergjigjen e sakte qe eshte thene ne sound
            String sound_text = testiAktual.getJSONArray("pergjigjja_e_sakte").getString(0);
            String sound_text_link=testiAktual.getJSONArray("sound_sakt").toString();
            // The sentence is read as a string, so a quote or slash shows as itself. The sound's
            // array is turned back into text and cut with substring(2, length-2), which strips the
            // leading [" and trailing "]; this works only when it holds exactly one string.
            text_play_sound = sound_text;
            sound_link=sound_text_link.substring(2,sound_text_link.length()-2);
            // count_flower comes from each test itself, so different tests can allow different
            // numbers of wrong answers.
            count_flower = testiAktual.getInt("count_flower");



        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /*
    goToNextTest(call me qi ka mbaru)
    */
    public void goToNextTest(boolean isCorrect)
    {
        // With one test left, a correct answer finishes the level and a wrong one repeats the same
        // test; otherwise the run goes on with a random remaining test.
        if (testet.length()==1)
        {
            if (isCorrect)
            {
                // The bar restarts from its current measured width, so this step adds to what is
                // already drawn.
                progressWidth=progresBar.getMeasuredWidth();
                // Each passed test adds an equal share of the screen width minus 83 dp. For
                // example, 1080 px at density 3 with totalTestet 5 gives (1080 - 249) / 5 = 166
                // px, with integer division dropping the remainder.
                progresToAdd=(width-convertDpToPx(83))/totalTestet;
                setProgres();
                //Delay 500ms

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();

                    }
                },500);
            }
            else
            {
                // A wrong answer adds no progress, and getClass() reopens this same activity with
                // the same tests and the same randomIndex.
                progresToAdd=0;
                //rihap te njejtin test
                Intent openNextActivity = new Intent(getApplicationContext(),getClass());

                openNextActivity.putExtra("Testet",testet.toString());
                openNextActivity.putExtra("randomIndex",randomIndex);
                openNextActivity.putExtra("progressWidth",progresBar.getMeasuredWidth());
                openNextActivity.putExtra("progresToAdd",progresToAdd);
                openNextActivity.putExtra("totalTestet",totalTestet);

                // This activity is finished, so the back stack holds only the reopened test.
                finish();
                startActivity(openNextActivity);
            }
        }
        else
        {
            //Delete test from tests
            if (isCorrect)
            {
                // Removing the passed test shrinks the array, so the next random pick can only
                // land on tests still to do; a failed test stays in and may be drawn again.
                testet.remove(randomIndex);
                progresToAdd=(width-convertDpToPx(83))/totalTestet;
            }
            else
                progresToAdd=0;

            Random r = new Random();
            // nextInt(n) gives a value from 0 to n-1; the else branch covers a single remaining
            // test.
            if(testet.length()>1)
                randomIndex = r.nextInt(testet.length());
            else
                randomIndex = 0;

            try {
                testi=testet.getJSONObject(randomIndex);
                // The class name is the path_app_name prefix followed by the test's klasa used
                // twice, as package and as class, the way this activity sits in a package of its
                // own name.
                className=Class.forName(getString(R.string.path_app_name)+testi.getString("klasa")+"."+testi.getString("klasa"));
                Intent openNextActivity = new Intent(getApplicationContext(),className);

                openNextActivity.putExtra("Testet",testet.toString());
                openNextActivity.putExtra("randomIndex",randomIndex);
                // The next screen gets the bar's current measured width as its start and animates
                // progresToAdd on top of it.
                openNextActivity.putExtra("progressWidth",progresBar.getMeasuredWidth());
                openNextActivity.putExtra("progresToAdd",progresToAdd);
                openNextActivity.putExtra("totalTestet",totalTestet);


                finish();
                startActivity(openNextActivity);
            } catch (Exception e) {
                // If the class cannot be found or the JSON read fails, the error is only printed
                // and no next screen opens.
                e.printStackTrace();
            }


        }
    }
    /*
    code for poup window shfaq kur mbaron testin
    */
    @SuppressLint("WrongConstant")
    private void perfundoiPopUp(){

        // display metrics
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Animation blink = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);
        // The preferences and editors opened here are passed to endTest, which writes the level
        // rewards.
        final SharedPreferences shared_tollbar_memory = getSharedPreferences("toolbar_memory",MODE_PRIVATE);
        final SharedPreferences.Editor edit_toolbar = getSharedPreferences("toolbar_memory",MODE_PRIVATE).edit();
        final SharedPreferences.Editor edit_level = getSharedPreferences("shared_level",MODE_PRIVATE).edit();
        final int width = dm.widthPixels;
        final int height = dm.heightPixels;

        LayoutInflater inflater = (LayoutInflater) Krahaso_zerin.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View poup_view = inflater.inflate(R.layout.fundi_i_nivelit_popup,findViewById(R.id.container));

        RelativeLayout relativi_mjalta_popUp = poup_view.findViewById(R.id.mjaltaContainer);

        final Button perfundoj = poup_view.findViewById(R.id.perfundoj);

        // A focusable popup that fills the screen, anchored to the root layout.
        final PopupWindow popUp = new PopupWindow(poup_view,width,height,true);

        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER,20,20);

        // Without a stored level id the honey container is hidden; endTest then also skips the
        // level and honey updates.
        if(shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){
            relativi_mjalta_popUp.setVisibility(View.INVISIBLE);
        }

        // PopUpCounter decides whether this finish is one on which an interstitial should appear.
        final PopUpCounter counter  = new PopUpCounter(this);
        if(mInterstitialAd != null){

            // Registered now, so closing an interstitial shown from the button runs endTest.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                @Override
                public void onAdDismissedFullScreenContent() {
                    endTest(popUp,edit_toolbar,shared_tollbar_memory,edit_level,shared_level);
                }
            });
        }


        perfundoj.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Disabling the button stops a second tap from running endTest twice or showing
                // the ad twice.
                perfundoj.setEnabled(false);
                if(counter.isReadyToShow()){
                    if (mInterstitialAd != null) {
                        // An ad that loaded after the popup opened has no callback yet.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                endTest(popUp,edit_toolbar,shared_tollbar_memory,edit_level,shared_level);
                            }
                        });
                        // endTest then runs only from the dismissal callback, once the ad closes.
                        mInterstitialAd.show(Krahaso_zerin.this);
                    } else{
                        // An ad is due but none is ready, so the counter is reset and the level
                        // ends without an ad.
                        counter.resetCounter();
                        endTest(popUp,edit_toolbar,shared_tollbar_memory,edit_level,shared_level);

                    }
                }else{

                    endTest(popUp,edit_toolbar,shared_tollbar_memory,edit_level,shared_level);

                }

            }
        });

    }


    private void endTest(PopupWindow popUp,SharedPreferences.Editor edit_toolbar,
                         SharedPreferences shared_toolbar_memory,SharedPreferences.Editor edit_level,
                         SharedPreferences shared_level){

        popUp.dismiss();

        // Stores the lives left under hearts_finished_ plus the level id; without a level id the
        // key ends in "null".
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();


        if(!shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            // Clears the level's isReady_ flag, keyed by the level id followed by Activity_string.
            edit_level.putBoolean("isReady_"+shared_level.getString("niveli_id","null")+shared_level.getString("Activity_string","null"),false);
            // The mjalta_ and copeza_ counters for the lowercased Activity_string each grow by one
            // from their stored values, or from the defaults 3 and 1, so the first finish writes 4
            // and 2.
            edit_toolbar.putInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar_memory.getInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),3)+1);
            edit_toolbar.putInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar_memory.getInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),1)+1);
        }
        // Both editors are applied even when nothing was put into them.
        edit_level.apply();
        edit_toolbar.apply();

        Intent goToLevel = new Intent(getApplicationContext(),Nivelet_Activity.class);
        // Activity_string is passed on, as "null" when none is stored.
        goToLevel.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(goToLevel);
        Krahaso_zerin.this.finish();
    }

    /*
    ShowPopup()
    */
    private void showPopup(final boolean isCorrect) {

        // display metrics
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Animation blink = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater inflater = (LayoutInflater) Krahaso_zerin.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View poup_view = inflater.inflate(R.layout.correct_incorrect_popup,findViewById(R.id.correctImg));

        final RelativeLayout relativi_correct = poup_view.findViewById(R.id.correctImg);

        ImageView imgCorrect = poup_view.findViewById(R.id.img);
        TextView saktPaSakte_txt_view = poup_view.findViewById(R.id.saktPaSakte);


        final PopupWindow popUp = new PopupWindow(poup_view,width,height,true);

        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER,20,20);

        // The current lives are read from preferences at the moment the popup opens.
        int mlajtja_actual = diamonds_shared.getInt("diamonds",0);


        if(!isCorrect)
        {
            imgCorrect.setImageResource(R.drawable.aaa_incorrect_icon);
            relativi_correct.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte_txt_view.setText(getString(R.string.fjala_gabim));
            saktPaSakte_txt_view.setTextColor(Color.parseColor("#7A0909"));
            // A wrong result costs one life, which is stored at once and redrawn as hearts.
            mlajtja_actual--;
            diamonds_shared.edit().putInt("diamonds",mlajtja_actual).apply();
            setUpLives(mlajtja_actual);


        }

        relativi_correct.startAnimation(blink);
        final Animation hide_anim = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_hide);

        // Timeline: blink at once, hide animation at 2000 ms, dismiss at 2300 ms, and the next
        // step at 3000 ms. All steps are on handler, so the exit dialog and onDestroy can cancel
        // them.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                relativi_correct.startAnimation(hide_anim);
            }
        },2000);


        //mbyll popup pas 2300ms

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                popUp.dismiss();

            }
        },2300);


        // With no lives left, the rewarded-video offer replaces moving on, even after a correct
        // answer.
        if (mlajtja_actual < 1)
        {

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
    /*
        shfaq logon per te behet reward video
        */
    private void showVideoPopup(){

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;


        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View poup_view = inflater.inflate(R.layout.play_rewarded_popup,findViewById(R.id.relativi));

        video = poup_view.findViewById(R.id.video_button);
        Button go_back_button = poup_view.findViewById(R.id.back_button);
        // No rewarded ad is ready, so the button is dimmed and a load starts;
        // onRewardedVideoAdLoaded enables the button when an ad arrives.
        if(rewardedVideoAd == null){
            video.setEnabled(false);
            video.setAlpha(0.40f);
            loadRewardedVideoAd();
        }else {
            Animation bounce_anim = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);

            video.startAnimation(bounce_anim);

            video.setAlpha(1.00f);
            video.setEnabled(true);


        }

        videoPopUp = new PopupWindow(poup_view,width,height,true);

        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER,20,20);

        video.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.clearAnimation();
                // showAd returns false only when no ad is ready; a toast explains this and another
                // load starts.
                if(showAd() == false){
                    //nese reklama ende nuk eshte loaduar
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        go_back_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Leaving from here stores the current lives for the level and returns to the
                // level list without restarting the test.
                diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();
                Intent goToLevel = new Intent(getApplicationContext(),Nivelet_Activity.class);
                goToLevel.putExtra("Activity_string",shared_level.getString("Activity_string","null"));//shtyn id e nivelit qe ka hapur
                startActivity(goToLevel);
                finish();
            }
        });






    }

    public void exit_test_onclick(View v){
        click_inapp.start();
        exit_test();
    }

    public void exit_test(){

        View dialogView = LayoutInflater.from(this).inflate(R.layout.close_level,null);
        // Confirmation dialog; only the yes button leaves the test.
        final AlertDialog deleteDialog = new AlertDialog.Builder(this).create();


        deleteDialog.setView(dialogView);
        Button yes = dialogView.findViewById(R.id.yes);
        Button no = dialogView.findViewById(R.id.no);


        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer's pending steps must not open the next test once the user has left.
                handler.removeCallbacksAndMessages(null);
                click_inapp.start();

                final PopUpCounter popUpCounter = new PopUpCounter(Krahaso_zerin.this);

                // Set before any show, so closing the ad loads a fresh interstitial and then
                // leaves through goBack.
                if(mInterstitialAd != null){

                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            loadPopUpAds();
                            goBack(deleteDialog);
                        }
                    });
                }


                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd != null){
                        mInterstitialAd.show(Krahaso_zerin.this);

                        // The return leaves goBack to the ad's dismissal callback.
                        return;
                    }else {
                        // An ad is due but none is loaded, so the counter is reset and the user
                        // leaves at once.
                        popUpCounter.resetCounter();
                        goBack(deleteDialog);
                    }
                }else{
                    goBack(deleteDialog);
                }


            }
        });

        no.setOnClickListener(new View.OnClickListener() {//nese ai deshiron te mbyllke
            @Override
            public void onClick(View v) {
                click_inapp.start();
                deleteDialog.dismiss();
            }
        });


        deleteDialog.show();

    }


    private void goBack(AlertDialog deleteDialog){

        deleteDialog.dismiss();
        // Like endTest, stores the lives left for the level before returning to the level list.
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();
        Intent goToLevel = new Intent(getApplicationContext(),Nivelet_Activity.class);

        goToLevel.putExtra("Activity_string",shared_level.getString("Activity_string","null"));//shtyn id e nivelit qe ka hapur
        startActivity(goToLevel);
        finish();

    }

    //funksion per me e loadu rewarded video
    public void loadRewardedVideoAd()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Requests a rewarded ad under ad_rewarded_id; the callbacks only update rewardedVideoAd
        // and, when it exists, the video popup's button.
        RewardedAd.load(this, getApplicationContext().getString(R.string.ad_rewarded_id), adRequest, new RewardedAdLoadCallback()
        {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError)
            {
                rewardedVideoAd = null;
                // A failed load goes through onRewardedVideoAdClosed, which, while the button
                // exists, dims it and requests another ad at once.
                onRewardedVideoAdClosed();
            }
            @Override
            public void onAdLoaded(RewardedAd loadedAd)
            {
                rewardedVideoAd = loadedAd;
                onRewardedVideoAdLoaded();
            }
        });
    }

    //funksion ku denote nse me kon me mujt me shfaq reklamen
    public boolean showAd()
    {
        if (rewardedVideoAd != null) {
            // The reward listener restores a life and restarts the test, then starts a new load so
            // a later popup can find an ad.
            rewardedVideoAd.show(Krahaso_zerin.this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    onRewarded();
                    //I order to get next not null reward you need to load after reward
                    loadRewardedVideoAd();
                }
            });
            // An ad shows only once: a later tap finds none and loads another.
            rewardedVideoAd = null;
            return true;
        } else return false;
    }

    //funksioni i cili i cakton vlerat pas se reklama ka pergfunduar

    private void onRewarded() {
        // Lives are set to exactly 1 rather than increased, and the hearts are redrawn at once.
        diamonds_shared.edit().putInt("diamonds",1).apply();
        setUpLives(1);
        videoPopUp.dismiss();
        // Restarting with the same intent replays the same test index, tests and progress values
        // this screen was opened with.
        startActivity(getIntent());
        finish();

    }

    //farko ben disable butonin e reklames(aty ku klikohet)

    private void onRewardedVideoAdClosed()
    {
        // Runs only after showVideoPopup has built the button, and it also requests another ad.
        if (video != null) {
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }
    }

    //e laj nje butonen ku do klikohet nga userat
    private void onRewardedVideoAdLoaded()
    {
        // Enables and bounces the video button only if the popup has already been built; otherwise
        // showVideoPopup reads rewardedVideoAd when it opens.
        if (video != null) {

            Animation bounce_anim = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);

            video.startAnimation(bounce_anim);

            video.setAlpha(1.00f);
            video.setEnabled(true);
        }

    }
}
