/*
 * Runs one true-or-false vocabulary question. A native-language word is shown with one foreign
 * word drawn at random from the correct answer and the wrong ones, and the player taps true or
 * false. The remaining questions arrive as a JSON array in the launching intent, together with the
 * chosen index and the progress bar's width and step. After each answer the activity relaunches
 * itself, starts the activity class named by the next question with those values updated, or ends
 * the level. A wrong answer costs one of the lives stored as "diamonds" in shared preferences, and
 * at zero lives a rewarded video can restore one. Interstitial ads, gated by PopUpCounter, may
 * appear when leaving or finishing the level, and every delayed step runs on one Handler that is
 * cleared on exit and destroy.
 */
package com.example.meso.Nivelet.Selektoni_True_False;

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

public class Selektoni_True_False extends AppCompatActivity {
    private TextView fjala_amtare;
    /**
     * The questions still to answer in this level; each element holds the question arrays and a
     * "klasa" name that picks the activity class for it.
     */
    private JSONArray testet;
    private JSONObject testi;
    private Button butoni_sakt,butoni_pasakt, video;
    private Class className;
    /**
     * randomIndex is the position in testet of the question shown now, and it is passed on so the
     * next activity knows which element to read.
     */
    private int randomIndex,currentIndex;
    private String fjala_shqip="Mendoj",fjala_sakt="Think";

    private LinearLayout.LayoutParams param;

    private FrameLayout progresBar;
    /**
     * progressWidth is the bar's starting width in pixels and progresToAdd the pixels to grow it
     * by on arrival. width is the screen width. totalTestet is the question count of the whole
     * level; it stays fixed while testet shrinks, so every step has the same size.
     */
    private int progressWidth,progresToAdd,width, totalTestet;
    /**
     * The wrong answers plus the correct one, shuffled; only element 0 is shown and judged.
     */
    private ArrayList<String> fjalet_tjera=new ArrayList<String>();
    private InterstitialAd mInterstitialAd;
    /**
     * One handler carries every delayed step (popups, navigation), so onDestroy and the exit
     * dialog can cancel them all with a single call.
     */
    private final Handler handler = new Handler();
    private RewardedAd rewardedVideoAd;
    private ImageView heartOne, heartTwo, heartThree, image_krahasim;
    private TextView diamonds, fjala_huaj;
    private SharedPreferences diamonds_shared, shared_level;

    MediaPlayer correct_inapp, incorrect_inapp, click_inapp;

    private Animation slide_from_top,anim_foton_krahasimi,anim_sound_icon;

    /**
     * Set 500 ms after an answer, when the result popup opens; together with the disabled buttons
     * it keeps a second tap from judging the question again.
     */
    Boolean finish_test=false;

    PopupWindow videoPopUp;

    /**
     * Lives left as drawn by the hearts, 0 to 3; saved under "hearts_finished_" plus the level id
     * whenever the level is left.
     */
    private int numberOfHeartsFinished = 0;

    // Tabelat
    RelativeLayout banner, relativi_kryesor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_selektoni_true_false);

        // Get niveli id
        shared_level = getSharedPreferences("shared_level",MODE_PRIVATE);

        //Create Banner Ad
        createBanner();

        // Order matters here: the screen width and intent values must be read before setProgres
        // sizes the bar, and the views must be found before setUpLives and get_data_from_json
        // write into them.
        getScreenWidth();
        getIntentVariables();
        setProgres();
        butoni_sakt=findViewById(R.id.butoni_sakt);
        butoni_pasakt=findViewById(R.id.butoni_pasakt);
        image_krahasim=findViewById(R.id.image_krahasim);
        fjala_amtare=findViewById(R.id.fjala_amtare);
        fjala_huaj=findViewById(R.id.fjala_huaj);

        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        // Set Up Hearts
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        diamonds_shared = getSharedPreferences("diamonds_shared",MODE_PRIVATE);
        // Lives carry over between questions and levels under the "diamonds" key; a missing key
        // counts as 0, which draws three used hearts.
        int numberOfDiamonds = diamonds_shared.getInt("diamonds",0);
        setUpLives(numberOfDiamonds);

        anim_foton_krahasimi=AnimationUtils.loadAnimation(this,R.anim.rotate_anim);
        anim_sound_icon=AnimationUtils.loadAnimation(this,R.anim.sound_icon_animation);

        get_data_from_json();

        //Transition e nivelit
        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        slide_from_top = AnimationUtils.loadAnimation(this,R.anim.fade_activity);
        relativi_kryesor.startAnimation( slide_from_top);

        // Button click
        click_inapp = MediaPlayer.create(this,R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this,R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this,R.raw.button_incorrect_inapp);

        //Load Rewarded video ad
        loadRewardedVideoAd();

        // Loadd Pop Up Ads
        loadPopUpAds();
    }

    private void createBanner() {
        banner = findViewById(R.id.banner);
        AdView adView = new AdView(this);
        BannerAd bannerAd = new BannerAd(this, adView);
        Display display = getWindowManager().getDefaultDisplay();
        banner.addView(adView);
        bannerAd.loadBanner(display);
    }

    private void setUpLives(int numberOfDiamonds) {
        // Only the counts 0 to 3 are handled; any other value leaves the heart images and
        // numberOfHeartsFinished as they were. Hearts are used up from the first one, so with 2
        // lives heart 1 shows used and hearts 2 and 3 full.
        switch(numberOfDiamonds){
            case 3:
                heartOne.setImageResource(R.drawable.aaa_life);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 3;
                break;
            case 2:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 2;
                break;
            case 1:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 1;
                break;
            case 0:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life_used);
                numberOfHeartsFinished = 0;
                break;
        }
    }

    //Convert dp value to pixels
    public int convertDpToPx(int value){
        // This turns dp into pixels, truncating the result. For example, 83dp at
        // density 2.625 is 217.875, which becomes 217.
        return  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }


    //Get Width of the Phone
    public void getScreenWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // widthPixels is the full display width, kept for sizing progress steps in goToNextTest.
        width = displayMetrics.widthPixels;
    }

    //Set Progress Bar
    public void setProgres(){
        progresBar=findViewById(R.id.progressBar);
        // The bar's width is set directly in pixels, so it first jumps to progressWidth, the width
        // the previous question left it at.
        param=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param.width=progressWidth;
        progresBar.setLayoutParams(param);

        //Peste 200ms fillon animacioni i progress bar-it
        final AnimateProgress anim = new AnimateProgress(progresBar);
        // After 200 ms AnimateProgress grows it from progressWidth to progressWidth+progresToAdd;
        // with progresToAdd 0, as after a wrong answer, nothing visibly changes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                anim.setProgres(progressWidth,progressWidth+progresToAdd);
            }
        }, 200);
    }

    //Merr variablat prej Nivelet_Activity dhe parametrat e levizjes
    public void getIntentVariables(){
        Intent intent=getIntent();
        try {
            // On a JSONException the stack trace is printed and testet stays null.
            testet=new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Missing extras default to 0, so without them the first question is used and the bar
        // starts empty with no growth.
        randomIndex=intent.getIntExtra("randomIndex",0);
        progressWidth=intent.getIntExtra("progressWidth",0);
        progresToAdd=intent.getIntExtra("progresToAdd",0);
        totalTestet=intent.getIntExtra("totalTestet",0);
        currentIndex=randomIndex;
    }

    public void get_data_from_json(){
        JSONObject objekti=null;
        JSONArray shqipjaEsakte=null,pergjigjetESakta=null,pergjigjeT_PaSakta=null;
        String fjalaShqip,fjalaSakt;

        try {
            objekti=testet.getJSONObject(randomIndex);
            // Each answer field is a JSON array; its text form is taken and two characters are cut
            // from each end, which leaves the text of a single string element.
            shqipjaEsakte=objekti.getJSONArray("pyetja");
            fjalaShqip=shqipjaEsakte.toString();
            pergjigjetESakta=objekti.getJSONArray("pergjigjja_e_sakte");
            // For example the array ["Think"] prints as 9 characters; substring(2, 7) drops the
            // bracket and quote on each side and keeps Think.
            fjalaSakt=pergjigjetESakta.toString();
            pergjigjeT_PaSakta=objekti.getJSONArray("pergjigjja_e_pasakt");

            //Fjala Sakt
            fjala_sakt=fjalaSakt.substring(2,fjalaSakt.length()-2);

            //Fjala amtare
            fjala_amtare.setText(fjalaShqip.substring(2,fjalaShqip.length()-2));

            // Wrong answers are read element by element with toString, so they carry no quotes or
            // brackets.
            for(int i=0;i<pergjigjeT_PaSakta.length();i++){
                fjalet_tjera.add(pergjigjeT_PaSakta.get(i).toString());
            }
            // The correct word joins the same list before shuffling, so with two wrong answers it
            // is the shown word, element 0, one time in three.
            fjalet_tjera.add(fjala_sakt);
            Collections.shuffle(fjalet_tjera);

            //Fjala e huaj
            fjala_huaj.setText(fjalet_tjera.get(0));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void butoni_sakt_onclick(View v){
        if(finish_test){
            return;
        }
        v.startAnimation(anim_sound_icon);
        image_krahasim.startAnimation(anim_foton_krahasimi);
        // The comparison ignores case, so a shown word matching the correct one except for case
        // counts as correct.
        if(fjalet_tjera.get(0).equalsIgnoreCase(fjala_sakt)){
            correct_inapp.start();
            butoni_sakt.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            butoni_sakt.setTextColor(Color.parseColor("#ffffff"));

            // The popup waits 500 ms so the sound and button colour are seen first; finish_test is
            // set inside the same delayed step.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(true);
                    finish_test=true;
                }
            }, 500);
        }
        else{
            incorrect_inapp.start();
            butoni_sakt.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
            butoni_sakt.setTextColor(Color.parseColor("#ffffff"));

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(false);
                    finish_test=true;
                }
            }, 500);
        }
        // Both buttons are disabled at once, before the delayed step runs, so neither can be
        // tapped while it waits.
        buttton_disable();
    }

    /**
     * Mirror of butoni_sakt_onclick: a tap here is right when the shown word is not the correct
     * one.
     */
    public void butoni_pasakt_onclick(View v){
        if(finish_test){
            return;
        }
        v.startAnimation(anim_sound_icon);
        image_krahasim.startAnimation(anim_foton_krahasimi);
        if(fjalet_tjera.get(0).equalsIgnoreCase(fjala_sakt)){
            incorrect_inapp.start();
            butoni_pasakt.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
            butoni_pasakt.setTextColor(Color.parseColor("#ffffff"));

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(false);
                    finish_test=true;
                }
            }, 500);
        }
        else{
            correct_inapp.start();
            butoni_pasakt.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            butoni_pasakt.setTextColor(Color.parseColor("#ffffff"));

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(true);
                    finish_test=true;
                }
            }, 500);
        }
        buttton_disable();
    }

    public void buttton_disable(){
        butoni_pasakt.setEnabled(false);
        butoni_sakt.setEnabled(false);
    }

    //Continue to next question
    public void goToNextTest(boolean correctOrIncorrect){
        // Counts the questions left, the current one included.
        int total_testet=testet.length();

        // With one question left, a right answer finishes the level and a wrong one relaunches
        // this same activity on the same question.
        if(total_testet == 1){
            if(correctOrIncorrect){
                // The next growth starts from the bar's current measured width.
                progressWidth=progresBar.getMeasuredWidth();
                // The step is the screen width less 83 dp, split over totalTestet. For example,
                // 1080 px at density 2.625 gives 83 dp = 217 px, and (1080 - 217) / 10 = 86 px for
                // a 10-question level, with integer division dropping the rest.
                progresToAdd = (width - convertDpToPx(83)) / totalTestet;

                //Update Progress bar
                setProgres();

                // Waiting 500 ms lets the progress animation begin before the finish popup covers
                // it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();
                    }
                }, 500);
            }
            else{
                // There is no growth on a wrong answer; the bar keeps its measured width.
                progresToAdd=0;
                Intent intent=new Intent(getApplicationContext(),getClass());
                intent.putExtra("Testet",testet.toString());
                intent.putExtra("randomIndex",randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd",progresToAdd);
                intent.putExtra("totalTestet",totalTestet);
                // finish comes before startActivity so this instance leaves the back stack; the
                // relaunch gets the same questions and index.
                finish();
                startActivity(intent);
            }
        }
        else{

            if(correctOrIncorrect){
                // Only a right answer removes the current question; after a wrong one it stays in
                // the pool and can be drawn again, even straight away.
                testet.remove(randomIndex);
                progresToAdd = (width - convertDpToPx(83)) / totalTestet;
            }
            else{
                progresToAdd = 0;
            }

            Random r = new Random();
            int usableNumber=testet.length();
            // nextInt needs a positive bound, and with one element left the only index is 0.
            if(usableNumber>1){
                randomIndex= r.nextInt(usableNumber);
            }
            else{
                randomIndex=0;
            }

            try {
                testi=testet.getJSONObject(randomIndex);
                // The class is looked up by name: the path_app_name string, then the question's
                // "klasa" value, a dot, and the same value again. Any failure here, such as an
                // unknown class, is caught and printed, and no activity starts.
                className=Class.forName(getString(R.string.path_app_name)+testi.getString("klasa")+"."+testi.getString("klasa"));

                Intent intent=new Intent(getApplicationContext(),className);
                intent.putExtra("Testet",testet.toString());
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

    //-----------------------------PERFUNDOI PUCI ERDHE KOHA PER NIVELE TE REJA------------------------------------------//

    private void perfundoiPopUp() {
        //Merr permasat e ekranit HEIGHT AND WIDTH
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        //Click Animations
        final Animation anim = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);

        // These editors gather the toolbar counters and the level's ready flag; endTest fills and
        // applies them.
        final SharedPreferences.Editor  shared_toolbar_edit = getSharedPreferences("toolbar_memory",MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory",MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level",MODE_PRIVATE).edit();

        int width=displayMetrics.widthPixels;
        int height=displayMetrics.heightPixels;

        final LayoutInflater inflater= (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View inflatedView=inflater.inflate(R.layout.fundi_i_nivelit_popup,findViewById(R.id.container));

        final RelativeLayout layout = inflatedView.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = inflatedView.findViewById(R.id.perfundoj);

        // A focusable popup covering the full screen, so taps cannot reach the question behind it.
        final PopupWindow popUp=new PopupWindow(inflatedView,width,height,true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER,20,20);

        // Hide the reward container when no level is set
        if(shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            layout.setVisibility(View.INVISIBLE);
        }

        // PopUpCounter decides whether this finish is one on which an interstitial should be
        // shown.
        final PopUpCounter popUpCounter = new PopUpCounter(this);

        // The callback is attached before the button is tapped so that closing the interstitial
        // still finishes the level; an ad that loads after this gets it from the button.
        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                }
            });
        }

        // Button Properties
        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot run endTest twice or show the ad again.
                perfundoj.setEnabled(false);
                if(popUpCounter.isReadyToShow()){
                    if (mInterstitialAd != null) {
                        // The ad may have loaded after this popup opened, without the callback
                        // above.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                            }
                        });
                        mInterstitialAd.show(Selektoni_True_False.this);
                    }
                    else {
                        // When an ad is due but none is loaded, resetCounter is called and the
                        // level ends without an ad.
                        popUpCounter.resetCounter();
                        endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                    }
                }
                else {
                    endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                }
            }
        });
    }

    /**
     * Closes the finish popup, saves the hearts count, marks the level as done and raises its
     * counters, then opens Nivelet_Activity. The shared_level parameter is the same preferences
     * file as the field of that name.
     */
    private void endTest(PopupWindow popUp,SharedPreferences.Editor shared_toolbar_edit,SharedPreferences shared_toolbar, SharedPreferences.Editor edito_shared_level,SharedPreferences shared_level){


        popUp.dismiss();

        //  Save number of hearts
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"),numberOfHeartsFinished).apply();

        // Level rewards apply only when a level id is stored; the default "null" text means none
        // is.
        if(!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){
            //Make Level not ready
            edito_shared_level.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string","null"),false);

            // Both counters are keyed by the lower-cased Activity_string and each rises by one;
            // missing keys start at 3 and 1, so a first completion stores 4 and 2.
            shared_toolbar_edit.putInt("mjalta_"+shared_level.getString("Activity_string", "null").toLowerCase(),shared_toolbar.getInt("mjalta_"+shared_level.getString("Activity_string", "null").toLowerCase(), 3)+1);
            shared_toolbar_edit.putInt("copeza_"+shared_level.getString("Activity_string", "null").toLowerCase(),shared_toolbar.getInt("copeza_"+shared_level.getString("Activity_string", "null").toLowerCase(), 1)+1);

        }
        // Both editors are applied even when no level id is stored, in which case they hold no
        // changes.
        edito_shared_level.apply();
        shared_toolbar_edit.apply();

        Intent intent=new Intent(getApplicationContext(),Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        // finish follows startActivity so the level list opens and this question leaves the back
        // stack.
        finish();
    }
    //-----------------------------POP UP E SAKTE OSE TE GABUARAT------------------------------------------------//
    private void showPopup(boolean saktaOsePasakta) {

        //Merr permasat e ekranit HEIGHT AND WIDTH
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        //Click Animations
        final Animation anim = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);

        int width=displayMetrics.widthPixels;
        int height=displayMetrics.heightPixels;

        // Lives are read fresh from preferences here, not taken from numberOfHeartsFinished.
        int diamondNumber = diamonds_shared.getInt("diamonds",0);

        final LayoutInflater inflater= (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        View inflatedView=inflater.inflate(R.layout.correct_incorrect_popup,findViewById(R.id.correctImg));
        final RelativeLayout imgContainer = inflatedView.findViewById(R.id.correctImg);
        final ImageView icon = inflatedView.findViewById(R.id.img);
        final TextView fjala = inflatedView.findViewById(R.id.saktPaSakte);

        // A full-screen, focusable popup serves as the result screen for both outcomes.
        PopupWindow popUp=new PopupWindow(inflatedView,width,height,true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER,20,20);

        if(!saktaOsePasakta){
            icon.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            fjala.setText(getString(R.string.fjala_gabim));
            fjala.setTextColor(Color.parseColor("#7A0909"));


            // A wrong answer costs one life, which is saved at once and then shown in the hearts.
            diamondNumber = diamondNumber - 1;

            // Change number of diamond
            diamonds_shared.edit().putInt("diamonds",diamondNumber).apply();

            // At 0 all three hearts show used; a result below 0 matches no case and leaves the
            // hearts unchanged.
            setUpLives(diamondNumber);
        }

        imgContainer.startAnimation(anim);

        final Animation hide = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_hide);

        // Timeline: at 2000 ms the hide animation starts, at 2300 ms the popup closes, and at 3000
        // ms the next step runs, so the popup is gone before anything new appears.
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


        // Go to next test
        if(diamondNumber < 1){
            // The check uses the count after any loss, so the video offer also appears after a
            // right answer if the stored count was already below 1.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVideoPopup();
                }
            }, 3000);
        }
        else{
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextTest(saktaOsePasakta);
                }
            }, 3000);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending delayed steps so none opens a popup or starts an activity after this one
        // is gone; the three players are then released and must not be started again.
        handler.removeCallbacksAndMessages(null);
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
    }

    @Override
    public void onBackPressed() {
        // Back opens the same leave-level dialog as the exit button instead of closing the
        // activity directly.
        exit_test();
    }
    /*-------------------VIDEO POP UP FUNCTIONS-----------------*/
    private void showVideoPopup() {
        //Merr permasat e ekranit HEIGHT AND WIDTH
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width=displayMetrics.widthPixels;
        int height=displayMetrics.heightPixels;

        final LayoutInflater inflater= (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View inflatedView=inflater.inflate(R.layout.play_rewarded_popup,findViewById(R.id.relativi));

        video =  inflatedView.findViewById(R.id.video_button);
        Button backButton = inflatedView.findViewById(R.id.back_button);

        // Check if Rewarded ad is ready
        if(rewardedVideoAd == null){
            // With no ad loaded, the button is dimmed and disabled and a load starts;
            // onRewardedVideoAdLoaded enables it through the video field when that load ends.
            video.setEnabled(false);
            video.setAlpha(0.4f);

            //Load Video
            loadRewardedVideoAd();
        }
        else{
            //Start Animation
            final Animation animate = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);
            video.startAnimation(animate);

            video.setAlpha(1f);
            video.setEnabled(true);
        }

        // Kept in a field so onRewarded can dismiss it after the reward.
        videoPopUp=new PopupWindow(inflatedView,width,height,true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER,20,20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                video.clearAnimation();
                // showAd returns false when no ad is ready; a toast then tells the player and
                // another load begins.
                if(!showAd()){
                    Toast.makeText(getApplicationContext(),getString(R.string.video_not_loaded),Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        // Leaving from here saves the hearts count and returns to the level list without a new
        // life.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Save number of hearts
                diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"),numberOfHeartsFinished).apply();

                click_inapp.start();
                videoPopUp.dismiss();

                Intent i = new Intent(getApplicationContext(),Nivelet_Activity.class);
                i.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
                startActivity(i);
                finish();
            }
        });
    }

    // exit test
    public void exit_test_onclick(View v){
        click_inapp.start();
        exit_test();
    }

    public void exit_test(){
        // The dialog content comes from the close_level layout, whose yes and no buttons get their
        // handlers below.
        View exitPopupVIew = LayoutInflater.from(this).inflate(R.layout.close_level,null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final AlertDialog deleteDialog = dialogBuilder.create();
        deleteDialog.setView(exitPopupVIew);

        Button yes = exitPopupVIew.findViewById(R.id.yes);
        Button no = exitPopupVIew.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pending delayed steps are cancelled first, so a result popup or a move to the
                // next question cannot fire while leaving.
                handler.removeCallbacksAndMessages(null);
                click_inapp.start();
                final PopUpCounter popUpCounter = new PopUpCounter(Selektoni_True_False.this);

                if (mInterstitialAd != null) {
                    // Once the ad is closed, the next interstitial load starts and then the level
                    // is left.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            loadPopUpAds();
                            goBack(deleteDialog);
                        }
                    });
                }

                if(popUpCounter.isReadyToShow()){
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(Selektoni_True_False.this);
                    }
                    else {
                        popUpCounter.resetCounter();
                        goBack(deleteDialog);
                    }
                }
                else {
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
     * Saves the hearts count, closes the dialog and opens the level list for the stored
     * Activity_string before finishing.
     */
    private void goBack(AlertDialog deleteDialog){
        //Save number of hearts
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"),numberOfHeartsFinished).apply();

        deleteDialog.dismiss();
        // Start Activity
        Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }

    /* -------------------------------------------------------- REWARDED VIDEO FUNCTIONS  ---------------------------*/

    public void loadRewardedVideoAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        //Start Loading Video
        RewardedAd.load(this,getApplicationContext().getString(R.string.ad_rewarded_id),adRequest,new RewardedAdLoadCallback(){
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError){
                rewardedVideoAd = null;
                // A failed load calls onRewardedVideoAdClosed, which starts another load when the
                // button exists, so loading repeats after each failure once the popup has been
                // shown.
                onRewardedVideoAdClosed();
            }

            @Override
            public void onAdLoaded(RewardedAd ad){
                rewardedVideoAd = ad;
                onRewardedVideoAdLoaded();
            }
        });
    }

    private void loadPopUpAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // mInterstitialAd stays null until a load succeeds and is set back to null on failure;
        // each show path checks for null.
        InterstitialAd.load(Selektoni_True_False.this,getString(R.string.popup_id), adRequest, new InterstitialAdLoadCallback() {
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

    //Betohen gjerat qe duhen me ndodhur ne momentin qe e ka krye permbylljen e rewardit
    public boolean showAd(){
        if (rewardedVideoAd!=null){
            // onUserEarnedReward runs only when the ad reports the reward, so closing the video
            // early grants nothing.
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
        }
        return false;
    }

    //Betohen gjerat kur ka fituar rewardin
    private void onRewarded(){
        //Save number of hearts
        diamonds_shared.edit().putInt("diamonds", 1).apply();
        // The reward sets lives to exactly 1, not one more than before.
        setUpLives(1);
        videoPopUp.dismiss();
        // Relaunching with the same intent reloads the same question with the same extras and
        // progress, now with one life.
        startActivity(getIntent());
        finish();
    }
    //Kur mbyllet video e rewardit
    private void onRewardedVideoAdClosed(){
        // video is null until showVideoPopup first runs, so a load that ends before that changes
        // nothing here.
        if (video!=null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }
    }

    //Kur termon loadin e rewardit
    private void onRewardedVideoAdLoaded(){
        if (video!=null){
            //Start Animation
            final Animation animate = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);
            // The bounce marks the button as ready to tap once an ad has loaded.
            video.startAnimation(animate);
            video.setAlpha(1f);
            video.setEnabled(true);
        }
    }

}
