/*
 * Runs one spelling test. The screen shows a prompt, a row of empty slots for the letters of the
 * correct word, and shuffled letter tiles that mix that word's letters with those of a wrong word;
 * the player taps tiles to fill the slots in order. onCreate reads the remaining test pool and
 * progress from the intent, builds both tile sets through krijoButonat and loads ads. Wrong taps
 * spend flowers; at zero, or once every slot is filled, showPopup shows the result, updates the
 * stored diamonds that back the hearts, and then offers a rewarded video or moves on through
 * goToNextTest. When the pool's last test is answered right, perfundoiPopUp and endTest record the
 * level in shared preferences and return to the levels screen, while delayed steps on the handler
 * field can be cancelled by onDestroy and the exit dialog.
 */
package com.example.meso.Nivelet.Perkthe_Fjalen;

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
 * An instance handles a single test; the paths onward finish it and start another activity,
 * handing over the test pool and progress as intent extras.
 */
public class Perkthe_Fjalen extends AppCompatActivity  {

    /**
     * Root layout; the popups are anchored to it and it plays the fade-in.
     */
    RelativeLayout relativi_kryesor;
    /**
     * Pool of tests still to answer, parsed from the "Testet" extra; a test is removed only when
     * answered right, so a wrongly answered test can be drawn again.
     */
    private JSONArray testet;
    /**
     * Position in testet of the test shown here; goToNextTest removes the test at this position
     * after a right answer.
     */
    private int randomIndex;
    private JSONObject testi;
    private Class className;
    /**
     * progressWidth is the bar's width in pixels on arrival and progresToAdd the growth to
     * animate; totalTestet splits the bar into equal steps, one per test.
     */
    private int totalTestet,progressWidth,progresToAdd;
    private MediaPlayer sound;
    /**
     * width is the screen width in pixels, used to wrap tile rows and size progress steps; px
     * keeps the last convertDpToPx result.
     */
    private int px,width;
    private TextView fjalia,diamonds;
    private ArrayList<Button> butonat;
    /**
     * fjalaEsakte is the word to spell; the letters of fjalaEpasakte are mixed in among the tiles.
     */
    private String fjalaEsakte=null,fjalaEpasakte=null,sound_i_fjales;
    /**
     * fjalaEsakteEndare holds the correct word's letters in order, one per slot; kompletFjalia
     * holds the shuffled letters of both words, one per tile.
     */
    private String[] fjalaEsakteEndare,kompletFjalia;
    private Animation slide_from_top,showButtonAnim,hideButtonAnim,soundAnim;
    private FrameLayout progresBar,soundButton;
    /**
     * Slot views in the order of the correct word's letters, filled from the first onward.
     */
    private ArrayList<View> teGjithaFjaletEsakta;
    /**
     * Layout cursor in pixels shared by both krijoButonat passes; onCreate resets it between them
     * so each tile set starts at the top-left of its own container.
     */
    private int leftM=0,topM=0;
    private RelativeLayout fjaliaEkrijuar;
    private RelativeLayout fjaliteContainer;
    /**
     * One entry per filled slot; its size is the index of the next slot to fill.
     */
    private ArrayList<Integer> fjaletEklikuara;
    ImageView flower_icon;
    /**
     * Wrong taps left for this test, loaded from the test's count_flower value and shown as the
     * drawable aaa_flower_ followed by the count.
     */
    int count_flower = 0;
    /**
     * Turned true by the delayed result step; while true, tile taps are ignored.
     */
    Boolean finish_test = false;

    MediaPlayer click_inapp,correct_inapp,incorrect_inapp;
    // Carries the answer's delayed steps, so that leaving the screen can cancel them.
    private final Handler handler = new Handler();


    private ImageView heartOne,heartTwo,heartThree;

    /**
     * Holds the count last given to setUpLives and is saved under hearts_finished_ plus niveli_id
     * when the screen is left.
     */
    private int numberOfHeartsFinished=0;

    /**
     * diamonds_shared holds the diamond count that the hearts display; shared_level holds
     * niveli_id and Activity_string for the level being played.
     */
    private SharedPreferences shared_level,diamonds_shared;



    // Reklamat
    RelativeLayout banner;
    /**
     * Kept in a field so onRewarded can dismiss it after the reward.
     */
    PopupWindow videoPopUp;
    /**
     * Both ads are null until their load callback delivers one; the rewarded ad is cleared again
     * as soon as it is shown.
     */
    private RewardedAd rewardedVideoAd;
    private InterstitialAd mInterstitialAd;
    private Button video;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //layout
        setContentView(R.layout.test_perkthe_fjalen);

        // banner

        createBanner();

        // Sherbej sharedPreferencet
        shared_level = getSharedPreferences("shared_level",MODE_PRIVATE);

        // Read before krijoButonat runs, since row wrapping depends on it.
        width = getWidth();

        fjalia = findViewById(R.id.fjalia);

        // The intent must be read first: get_data_from_json indexes testet with randomIndex, and
        // it writes the prompt into fjalia found just above.
        getIntentVariables();

        get_data_from_json();


        // Needs progressWidth and progresToAdd from the intent.
        setProgres();

        // Animations

        showButtonAnim =AnimationUtils.loadAnimation(this,R.anim.shfaq_butonin_e_sakte_animation);
        hideButtonAnim =AnimationUtils.loadAnimation(this,R.anim.fshije_butonin_e_sakte);
        soundAnim =AnimationUtils.loadAnimation(this,R.anim.sound_icon_animation);

        fjaletEklikuara = new ArrayList<>();

        fjaliaEkrijuar = findViewById(R.id.fjaliaQeDoTeKrijohet);
        fjaliteContainer = findViewById(R.id.wordsContainer);
        soundButton = findViewById(R.id.soundContainerDegjoFjaline);
        // "ska" marks a word with no audio; otherwise sound_sakt names a raw resource.
        if(sound_i_fjales.equalsIgnoreCase("ska")) soundButton.setVisibility(View.GONE);
        else sound = MediaPlayer.create(this,getResources().getIdentifier(sound_i_fjales,"raw",getPackageName()));


        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        diamonds_shared = getSharedPreferences("diamonds_shared",MODE_PRIVATE);

        // Diamonds serve as lives; a count from 0 to 3 maps onto the three heart icons.
        setUpLives(diamonds_shared.getInt("diamonds",0));

        butonat = new ArrayList<Button>();

        // Splitting at every position except the start gives one string per character with no
        // leading empty entry, so "dita" becomes d, i, t, a.
        fjalaEsakteEndare = fjalaEsakte.split("(?!^)");
        String[] fjalaEpasakteEndare = fjalaEpasakte.split("(?!^)");


        List<String> tempList = new ArrayList<String>();

        Collections.addAll(tempList, fjalaEsakteEndare);
        Collections.addAll(tempList, fjalaEpasakteEndare);

        // The tiles hold both words' letters in random order, so the position of a tile gives no
        // hint.
        Collections.shuffle(tempList);
        kompletFjalia = tempList.toArray(new String[tempList.size()]);

        // The slot pass runs first and ends by filling teGjithaFjaletEsakta, which the tile click
        // handlers compare against.
        krijoButonat(true);

        // Without this reset the tiles would start where the last slot ended.
        leftM = 0;
        topM =0;

        krijoButonat(false);

        relativi_kryesor = findViewById(R.id.relativi_kryesor);

        slide_from_top = AnimationUtils.loadAnimation(this,R.anim.fade_activity);
        relativi_kryesor.startAnimation(slide_from_top);

        flower_icon  = findViewById(R.id.flower_icon);
        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower, "drawable", getPackageName()));


        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);


        // Both ads are requested up front so they may be ready when a popup needs them.
        loadRewardedVideoAd();
        loadPopUpAds();

    }

    /**
     * Puts a new AdView into the banner container and has BannerAd load it with the current
     * display.
     */
    private void createBanner() {

        banner= findViewById(R.id.banner);
        AdView  mAdView = new AdView(this);
        BannerAd mBanner = new BannerAd(this,mAdView);
        Display display = getWindowManager().getDefaultDisplay();
        banner.addView(mAdView);
        mBanner.loadBanner(display);

    }


    /**
     * Hearts fill from the right: a count of 2 shows heartTwo and heartThree full and heartOne
     * used. A count outside 0 to 3 matches no case and leaves the icons and numberOfHeartsFinished
     * as they were.
     */
    private void setUpLives(int currentLives) {

        switch (currentLives) {
            case 0:
                this.heartOne.setImageResource(R.drawable.aaa_life_used);
                this.heartTwo.setImageResource(R.drawable.aaa_life_used);
                this.heartThree.setImageResource(R.drawable.aaa_life_used);
                this.numberOfHeartsFinished = 0;
                break;
            case 1:
                this.heartOne.setImageResource(R.drawable.aaa_life_used);
                this.heartTwo.setImageResource(R.drawable.aaa_life_used);
                this.heartThree.setImageResource(R.drawable.aaa_life);
                this.numberOfHeartsFinished = 1;
                break;
            case 2:
                this.heartOne.setImageResource(R.drawable.aaa_life_used);
                this.heartTwo.setImageResource(R.drawable.aaa_life);
                this.heartThree.setImageResource(R.drawable.aaa_life);
                this.numberOfHeartsFinished = 2;
                break;
            case 3:
                this.heartOne.setImageResource(R.drawable.aaa_life);
                this.heartTwo.setImageResource(R.drawable.aaa_life);
                this.heartThree.setImageResource(R.drawable.aaa_life);
                this.numberOfHeartsFinished = 3;
                break;
        }
    }

    /**
     * Sets the bar to its arrival width at once, then after 200 ms has AnimateProgress grow it by
     * progresToAdd; with progresToAdd 0 it stays put. goToNextTest calls it again after
     * recomputing both values.
     */
    public void setProgres(){

        progresBar = findViewById(R.id.progressBar);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        params.width = progressWidth;

        progresBar.setLayoutParams(params);

        final AnimateProgress anim = new AnimateProgress(progresBar);

        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                anim.setProgres(progressWidth,progressWidth+progresToAdd);
            }
        }, 200);
    }


    /**
     * Missing int extras fall back to 0; unparseable "Testet" JSON is only printed, leaving testet
     * null.
     */
    public  void getIntentVariables() {

        Intent getTestIntent = getIntent();

        try {
            testet = new JSONArray(getTestIntent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        randomIndex=getTestIntent.getIntExtra("randomIndex",0);

        progressWidth = getTestIntent.getIntExtra("progressWidth",0);

        progresToAdd = getTestIntent.getIntExtra("progresToAdd",0);

        totalTestet = getTestIntent.getIntExtra("totalTestet",0);

    }

    public int getWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Converts with the screen density, e.g. 10 dp at density 3.0 gives 30 px; the fraction is
     * truncated by the int cast.
     */
    public int convertDpToPx(int dp){
        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics());
        return px;

    }

    /**
     * Places each letter TextView by hand inside a RelativeLayout using left and top margins from
     * the shared cursor. With true it builds the answer slots at 2 dp spacing with no gap between
     * them; with false it builds the tappable tiles at 10 dp spacing with a margin-wide gap and a
     * click handler each.
     */
    public void krijoButonat(boolean krijoFjaliaQeDuhetKrijuar){

        int margin,background,lenght;

        if(krijoFjaliaQeDuhetKrijuar){
            margin = convertDpToPx(2);
            background= R.drawable.aaa_krijo_fjaline_text_background;
            lenght=fjalaEsakteEndare.length;
        }else{
            background=R.drawable.aaa_foto_background_shadow;
            margin = convertDpToPx(10);
            lenght=kompletFjalia.length;

        }

        for(int i=0; i< lenght; i++){

            RelativeLayout.LayoutParams textViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            final TextView textView=new TextView(this);
            if(krijoFjaliaQeDuhetKrijuar){
                textView.setText(fjalaEsakteEndare[i].toUpperCase());
            }else{
                textView.setText(kompletFjalia[i].toUpperCase());
                textView.setTextColor(Color.parseColor("#000000"));
            }

            // Padding is twice the margin: 4 dp around a slot letter, 20 dp around a tile letter.
            textView.setPadding(margin+margin,margin+margin,margin+margin,margin+margin);

            textView.setBackgroundResource(background);

            // Measuring with 0, 0 means an unspecified size, which gives the tile's natural width
            // and height before it has been laid out.
            textView.measure(0, 0);

            int tileWidth = textView.getMeasuredWidth();



            // Kalon ne rreshtin tjeter kur butoni nuk ka vend
            if(width-convertDpToPx(20)-leftM<=tileWidth){

                leftM=0;
                topM=topM+textView.getMeasuredHeight()+(krijoFjaliaQeDuhetKrijuar?5:10);
            }

            textViewLayout.leftMargin=leftM;
            textViewLayout.topMargin=topM;

            textView.setLayoutParams(textViewLayout);

            if(krijoFjaliaQeDuhetKrijuar){

                leftM+=tileWidth;

            }else {

                leftM+=tileWidth+margin;

            }

            if(krijoFjaliaQeDuhetKrijuar){
                // A transparent letter keeps the slot sized to its letter while hiding it until a
                // right tap turns it black.
                textView.setTextColor(Color.TRANSPARENT);
                fjaliaEkrijuar.addView(textView);
            }else{
                fjaliteContainer.addView(textView);
            }

            if(!krijoFjaliaQeDuhetKrijuar){


                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {


                        final TextView currentView = (TextView)view;

                        // Once the result step has run, further taps do nothing.
                        if(finish_test)
                        {
                            return;
                        }


                        // Disables every tile for 500 ms so a second tap cannot land while this
                        // one's feedback plays.
                        not_clickableView();




                        // All slots already filled: the tile only flashes red for 700 ms and costs
                        // nothing.
                        if(fjaletEklikuara.size()==teGjithaFjaletEsakta.size()){

                            currentView.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                            currentView.setTextColor(Color.parseColor("#FFFFFF"));

                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    currentView.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                    currentView.setTextColor(Color.parseColor("#000000"));
                                }
                            }, 700);



                            return;

                        }else{

                            // Each tap is settled on the loop's first pass, since both branches
                            // end by breaking or returning.
                            for(int inside=0;inside<teGjithaFjaletEsakta.size();inside++){

                                final TextView target = (TextView) teGjithaFjaletEsakta.get(inside);

                                // No slot filled yet, so the tile is compared with the first slot.
                                if(inside==0&&fjaletEklikuara.size()==0) {



                                    // Both texts were uppercased when the views were built, so
                                    // case plays no part.
                                    if (currentView.getText().equals(target.getText())) {
                                        correct_inapp.start();

                                        target.setTextColor(Color.parseColor("#000000"));
                                        currentView.setVisibility(View.INVISIBLE);

                                        target.startAnimation(showButtonAnim);
                                        currentView.startAnimation(hideButtonAnim);


                                        fjaletEklikuara.add(inside);

                                        // A one-letter word is complete with its first letter.
                                        showPopupWhenComplete();

                                        break;

                                    } else {

                                        incorrect_inapp.start();
                                        currentView.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                                        currentView.setTextColor(Color.parseColor("#FFFFFF"));
                                        // A wrong tap costs one flower.
                                        count_flower=count_flower-1;

                                        // Out of flowers: the failure popup opens after 500 ms and
                                        // the test is marked finished, so the red flash is not
                                        // undone.
                                        if(count_flower<=0)
                                        {
                                            //me e zi loje

                                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0", "drawable", getPackageName()));
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    showPopup(false);
                                                    finish_test=true;

                                                }
                                            }, 500);




                                            return;
                                        }
                                        // me show anine flower_num_ dhe me i bo shiko korrect ose incorrent

                                        flower_icon.startAnimation(soundAnim);
                                        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower, "drawable", getPackageName()));

                                        // With flowers left, the tile returns to its normal look
                                        // after 700 ms.
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                currentView.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                                currentView.setTextColor(Color.parseColor("#000000"));
                                            }
                                        }, 700);



                                        break;

                                    }
                                }else  if(fjaletEklikuara.size()>0){


                                    TextView nextSlot = (TextView) teGjithaFjaletEsakta.get(fjaletEklikuara.size());

                                    if (currentView.getText().equals(nextSlot.getText())) {
                                        correct_inapp.start();

                                        nextSlot.setTextColor(Color.parseColor("#000000"));


                                        nextSlot.startAnimation(showButtonAnim);
                                        currentView.startAnimation(hideButtonAnim);
                                        currentView.setVisibility(View.INVISIBLE);
                                        fjaletEklikuara.add(inside);

                                        showPopupWhenComplete();



                                    } else {

                                        incorrect_inapp.start();
                                        currentView.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                                        currentView.setTextColor(Color.parseColor("#FFFFFF"));
                                        count_flower=count_flower-1;


                                        // me iu mbush 1 mbas 1 0 si ka xanas
                                        if(count_flower<=0)
                                        {

                                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0", "drawable", getPackageName()));
                                            handler.postDelayed(new Runnable() {
                                                public void run() {

                                                    showPopup(false);
                                                    finish_test=true;

                                                }
                                            }, 500);


                                            return;
                                        }
                                        // me show anine flower_num_ dhe me i bo shiko korrect ose incorrent
                                        flower_icon.startAnimation(soundAnim);
                                        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower, "drawable", getPackageName()));



                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                currentView.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                                currentView.setTextColor(Color.parseColor("#000000"));
                                            }
                                        }, 700);

                                    }

                                    // Leaves the loop after this single comparison.
                                    break;

                                }

                            }

                        }



                    }
                });

            }



        }


        // Reads the slots back as the container's children in creation order, so child r is the
        // slot for letter r.
        if(krijoFjaliaQeDuhetKrijuar){

            teGjithaFjaletEsakta = new ArrayList<>();

            for(int r=0;r<fjalaEsakteEndare.length;r++){

                teGjithaFjaletEsakta.add(fjaliaEkrijuar.getChildAt(r));

            }

        }

        // Centers each tile block as a whole within its container.
        fjaliaEkrijuar.setGravity(Gravity.CENTER);

        fjaliteContainer.setGravity(Gravity.CENTER);

    }

    /**
     * Bound from the layout; plays the word's audio and pulses the button. With no audio, sound
     * stays null and the start call throws, which the catch absorbs, though the button is hidden
     * in that case.
     */
    public void soundButtonClick(View v){

        try {
            sound.start();
            v.startAnimation(soundAnim);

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
     * Each field of the test is the first element of a JSON array, except count_flower, which is a
     * plain int; on any JSONException the remaining fields keep their earlier values.
     */
    public void get_data_from_json(){

        try{



            JSONObject currentTest = testet.getJSONObject(randomIndex);

            String pyetja = currentTest.getJSONArray("pyetja").getString(0);
            String correct_ans = currentTest.getJSONArray("pergjigjja_e_sakte").getString(0);
            String incorrect_ans  = currentTest.getJSONArray("pergjigjja_e_pasakt").getString(0);
            sound_i_fjales = currentTest.getJSONArray("sound_sakt").getString(0);

            // Each array holds one string, read as it is, so ["dita"] gives dita and a quote or
            // slash shows as itself.
            fjalaEsakte = correct_ans;
            fjalaEpasakte = incorrect_ans;

            fjalia.setText(pyetja);

            count_flower = currentTest.getInt("count_flower");

        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * After a right answer the current test leaves the pool and the bar gains one step; after a
     * wrong one it stays and the bar keeps its width. The next activity is then built from the
     * pool, or the level-end popup opens when the last test is passed.
     */
    public void goToNextTest(boolean correct) {

        // Last test in the pool.
        if(testet.length()==1){

            if (correct) {
                // Testi u krye

                progressWidth = progresBar.getMeasuredWidth();
                // Worked step: with width 1080, 83 dp as 249 px and totalTestet 5, (1080 - 249) /
                // 5 = 166 px after integer division. totalTestet must be above 0 here.
                progresToAdd = (width - convertDpToPx(83)) / totalTestet;
                setProgres();

                handler.postDelayed(new Runnable() {
                    public void run() {
                        perfundoiPopUp();

                    }
                }, 500);
            } else {

                // A wrong answer on the last test relaunches this same class with the same test
                // and no progress step.
                progresToAdd=0;

                Intent i = new Intent(getApplicationContext(), getClass());
                i.putExtra("Testet", testet.toString());
                i.putExtra("randomIndex", randomIndex);

                i.putExtra("progressWidth", progresBar.getMeasuredWidth());
                i.putExtra("progresToAdd", progresToAdd);
                i.putExtra("totalTestet", totalTestet);

                finish();
                startActivity(i);


            }

        }else {

        // Randomi tanimi.
            progresToAdd = 0;
        // progresToAdd starts at 0, so a wrong answer keeps the bar where it is.
        if (correct) {
            testet.remove(randomIndex);
            progresToAdd = (width - convertDpToPx(83)) / totalTestet;
        }

        Random randomGenerator = new Random();

        int size = testet.length();

        int tani = 0;

        // nextInt needs a bound above 0, so with one test left the index stays 0.
        if (size > 1) {
            tani = randomGenerator.nextInt(size);
        }

        randomIndex = tani;

        try {
            testi = testet.getJSONObject(tani);

            // The test's klasa value names both a package and a class, e.g. klasa Perkthe_Fjalen
            // yields the path_app_name string followed by Perkthe_Fjalen.Perkthe_Fjalen; if lookup
            // fails the exception is only printed and this activity stays open.
            className = Class.forName(getString(R.string.path_app_name) + testi.getString("klasa") + "." + testi.getString("klasa"));

            Intent i = new Intent(getApplicationContext(), className);

            i.putExtra("Testet", testet.toString());
            i.putExtra("randomIndex", tani);

            i.putExtra("progressWidth", progresBar.getMeasuredWidth());
            i.putExtra("progresToAdd", progresToAdd);
            i.putExtra("totalTestet", totalTestet);

            finish();
            startActivity(i);


        } catch (Exception e) {
            e.printStackTrace();
        }
    } }


    /**
     * Shows the full-screen level-end popup; its button goes to endTest, first through an
     * interstitial when PopUpCounter says one is due and one is loaded.
     */
    private void perfundoiPopUp() {


        // get D / W!
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        Animation correct_incorrect_anim=AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);

        SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory",MODE_PRIVATE).edit();
        SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory",MODE_PRIVATE);
        SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level",MODE_PRIVATE).edit();



        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        // inflate
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));
        RelativeLayout mjaltaContainer = popupView.findViewById(R.id.mjaltaContainer);

        Button perfundoj = popupView.findViewById(R.id.perfundoj);


        // A focusable popup the size of the screen, so taps cannot reach the test underneath.
        final PopupWindow popUp = new PopupWindow(popupView, width, height, true);

        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);


        // With no niveli_id the reward view is hidden, matching endTest, which grants nothing in
        // that case.
        if(shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            mjaltaContainer.setVisibility(View.INVISIBLE);
        }

        // Counter per pop up ad
        final PopUpCounter popUpCounter = new PopUpCounter(this);


        if(mInterstitialAd != null) {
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

                // Disabled at once so a second tap cannot run endTest twice.
                perfundoj.setEnabled(false);

                if (popUpCounter.isReadyToShow()) {

                    if (mInterstitialAd != null) {
                        // An ad that loaded after the popup opened has no callback yet.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {

                                endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);

                            }
                        });
                        mInterstitialAd.show(Perkthe_Fjalen.this);

                    } else {

                        // Due but not loaded: the counter restarts and the level ends without an
                        // ad.
                        popUpCounter.resetCounter();
                        endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                    }

                } else {

                    endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                }
            }
        });

    }


    /**
     * Saves the heart count for the level, marks it done and raises the honey and cope counters
     * for the activity, then returns to the levels screen.
     */
    private void endTest(PopupWindow popUP, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar , SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level){

        popUP.dismiss();



        // Written even without a niveli_id, under a key ending in null.
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();


        if (!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {
            shared_level_edit.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);
            // Counters read their old value through shared_toolbar before the editor applies: a
            // first finish stores mjalta as 3 + 1 = 4 and copeza as 1 + 1 = 2.
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);

            // Cope zat
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);


        }

        shared_level_edit.apply();

        shared_toolbar_edit.apply();


        Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }


    /**
     * Shows the result popup for 2.3 s and at 3 s either offers the video or moves on; all three
     * delays run on the handler field so leaving can cancel them.
     */
    private void showPopup(boolean correct){

        // get D / W!
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        Animation correct_incorrect_anim=AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);

        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        // inflate
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));

        final RelativeLayout imgContainer=popupView.findViewById(R.id.correctImg);
        final ImageView img = popupView.findViewById(R.id.img);
        TextView saktPaSakte = popupView.findViewById(R.id.saktPaSakte);

        final PopupWindow popUp = new PopupWindow(popupView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        int diamondet = diamonds_shared.getInt("diamonds",0);


        // A wrong result costs one stored diamond and updates the hearts; from 3, two wrong tests
        // leave 1.
        if(!correct){
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));

            diamondet--;
            diamonds_shared.edit().putInt("diamonds",diamondet).apply();

            setUpLives(diamondet);

        }

        imgContainer.startAnimation(correct_incorrect_anim);

        final Animation correct_incorrect_hide = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_hide);

        // Hide animation starts at 2000 ms and the popup closes at 2300 ms, giving the animation
        // 300 ms to play.
        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        imgContainer.startAnimation(correct_incorrect_hide);
                    }
                }, 2000);


        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        popUp.dismiss();
                    }
                }, 2300);



        // Picks by the diamond count left after any decrement: below 1 the video popup, otherwise
        // the next test.
        if(diamondet<1){

            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            showVideoPopup();
                        }
                    }, 3000);

        }else {


            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            goToNextTest(correct);
                        }
                    }, 3000);

        }
    }

    /**
     * Once every slot is filled, the success popup opens after 500 ms, letting the
     * animations play first.
     */
    private void showPopupWhenComplete() {
        if(fjaletEklikuara.size()==teGjithaFjaletEsakta.size()){
            handler.postDelayed(new Runnable() {
                public void run() {
                    showPopup(true);
                    finish_test=true;
                }
            }, 500);
        }
    }

    /**
     * Cancels the handler's pending popups and navigation so none runs after destruction, then
     * releases the players created in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
        if (sound != null) {
            sound.release();
        }
    }

    /**
     * The back key opens the exit confirmation instead of leaving at once.
     */
    @Override
    public void onBackPressed() {
        exit_test();
    }

    /**
     * Out of lives: offers a rewarded video to continue, or a way back to the levels screen.
     */
    private void showVideoPopup(){

        // get D / W!
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);


        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        // inflate
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));


        video = popupView.findViewById(R.id.video_button);
        Button back = popupView.findViewById(R.id.back_button);


        // With no ad ready the button is dimmed and disabled while a new load runs;
        // onRewardedVideoAdLoaded enables it when one arrives.
        if(rewardedVideoAd == null){
            video.setEnabled(false);

            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }
        else{
            Animation anim = null;
            anim = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(anim);
            video.setAlpha(1f);

            video.setEnabled(true);

        }




        // Kept in videoPopUp so onRewarded can close it.
        videoPopUp = new PopupWindow(popupView, width, height, true);

        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);


        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();

                // showAd returns false when no ad is held; the toast explains and another load
                // starts.
                if (!showAd()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });


        // Leaving here saves the heart count and returns to the levels screen without another
        // test.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();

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
     * Bound from the layout's exit button; adds the click sound before the dialog.
     */
    public void exit_test_onclick(View view){
        click_inapp.start();
        exit_test();
    }

    /**
     * Asks for confirmation; on yes, leaves through an interstitial when PopUpCounter says one is
     * due and one is loaded, otherwise directly through goBack.
     */
    public void exit_test() {


        View dialogView = LayoutInflater.from(this).inflate(R.layout.close_level, null);

        final AlertDialog deleteDialog = new AlertDialog.Builder(this).create();

        deleteDialog.setView(dialogView);

        Button yes= dialogView.findViewById(R.id.yes);

        Button no= dialogView.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The answer's pending steps must not open the next test once the user has left.
                handler.removeCallbacksAndMessages(null);
                click_inapp.start();
                final PopUpCounter popUpCounter = new PopUpCounter(Perkthe_Fjalen.this);
                // The dismissal callback loads the next interstitial before leaving.
                if(mInterstitialAd != null) {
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
                        mInterstitialAd.show(Perkthe_Fjalen.this);
                    } else {
                        // Due but not loaded: the counter restarts and the screen is left without
                        // an ad.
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
            public void onClick(View v) {
                click_inapp.start();
                deleteDialog.dismiss();

            }
        });

        deleteDialog.show();

    }

    /**
     * Saves the heart count for the level, closes the dialog and returns to the levels screen for
     * the current Activity_string.
     */
    private void goBack(AlertDialog deleteDialog){
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();
        deleteDialog.dismiss();

        Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }






    /**
     * Requests a rewarded ad; success stores it and enables the video button, failure clears it.
     */
    public void loadRewardedVideoAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(Perkthe_Fjalen.this, getApplicationContext().getString(R.string.ad_rewarded_id),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.

                        rewardedVideoAd = null;

                        // Once the video popup exists, this handler starts another load right
                        // after each failure.
                        Perkthe_Fjalen.this.onRewardedVideoAdClosed();

                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {

                        // Ready

                        rewardedVideoAd = ad;


                        Perkthe_Fjalen.this.onRewardedVideoAdLoaded();

                    }
                });
    }


    /**
     * Holds a loaded interstitial in mInterstitialAd, or null after a failed load.
     */
    private void loadPopUpAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.popup_id), adRequest, new InterstitialAdLoadCallback() {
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
     * Returns true when an ad was shown; the reward listener grants the life and requests the next
     * ad.
     */
    public boolean showAd(){

        if(rewardedVideoAd != null) {
            rewardedVideoAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {

                    Perkthe_Fjalen.this.onRewarded();
                    loadRewardedVideoAd();

                }
            });
            // An ad shows only once: a later tap finds none and loads another.
            rewardedVideoAd = null;
            return true;
        }
        return false;
    }

    /**
     * Sets diamonds to exactly 1 and restarts with the intent this activity was opened with, so
     * the same test pool, index and progress values are used again.
     */
    private void onRewarded() {
        diamonds_shared.edit().putInt("diamonds",1).apply();

        setUpLives(1);

        videoPopUp.dismiss();

        startActivity(getIntent());

        finish();


    }

    /**
     * Re-enables the tiles after 500 ms on a separate Handler, which onDestroy does not clear.
     */
    public void not_clickableView(){

        disableEnableControls(false, fjaliteContainer);

        // Ktu ben vonesa ..


        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {

                        for (int i=0;i<relativi_kryesor.getChildCount();i++){
                            disableEnableControls(true, fjaliteContainer);
                        }
                    }
                }, 500);

    }

    /**
     * Walks the view tree depth first, setting every descendant, not only direct children.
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
     * Runs when a rewarded load fails: the button is dimmed and disabled and another load begins,
     * if the video popup has been built.
     */
    private void onRewardedVideoAdClosed() {


        if (video != null) {

            video.setEnabled(false);
            video.setAlpha(0.4f);

            loadRewardedVideoAd();
        }
    }


    /**
     * When an ad arrives after the video popup is built, the button bounces, turns fully opaque
     * and is enabled.
     */
    private void onRewardedVideoAdLoaded() {

        if (video != null) {

            Animation anim = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(anim);
            video.setAlpha(1f);
            video.setEnabled(true);

        }
    }



}
