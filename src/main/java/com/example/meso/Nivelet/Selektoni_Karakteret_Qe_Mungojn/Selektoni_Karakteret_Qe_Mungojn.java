/*
 * Runs one missing-letters exercise: it reads the current test from a JSON array passed in the
 * intent, shows the foreign word as a row of letter slots with a shuffled selection of them
 * blanked, and offers shuffled letter buttons made of the blanked letters plus decoy letters. Taps
 * must supply the blanked letters from left to right, and each wrong tap lowers count_flower;
 * reaching zero fails the test and costs one stored diamond. After a result popup, goToNextTest
 * launches the next test's activity with the remaining tests, shows the level-end popup, or offers
 * a rewarded video when diamonds run out. Hearts, diamonds and level rewards are kept in
 * SharedPreferences, and onCreate must parse the intent and JSON before it builds any views.
 */
package com.example.meso.Nivelet.Selektoni_Karakteret_Qe_Mungojn;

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
import android.widget.GridLayout;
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
 * Each instance handles a single test; moving on always finishes this activity and starts another,
 * carrying the test list and progress values as intent extras.
 */
public class Selektoni_Karakteret_Qe_Mungojn extends AppCompatActivity {

    /**
     * Remaining tests of the level, parsed from the "Testet" extra. A test is removed only after a
     * correct answer, and the shrunken array is passed on to the next activity.
     */
    private JSONArray testet;
    private JSONObject testi;
    /**
     * randomIndex is the current test's position in testet. progressWidth and progresToAdd are the
     * starting pixel width and growth of the progress bar. totalTestet is the divisor for each
     * step's growth.
     */
    private int progresToAdd, randomIndex, progressWidth, width, totalTestet;
    private MediaPlayer sound;
    private Animation  slide_from_top, anim_sound_icon,  showButtonAnim, hideButtonAnim;
    private SharedPreferences shared_level;

    /**
     * Filled by get_data_from_json: the prompt, the answer whose letters become slots, and the
     * decoy letters added to the buttons.
     */
    String string_fjala_amtare = "", string_fjala_huaj = "", karaktere_shtes = "";
    ArrayList<Character> array_karakteret_lart  = new ArrayList<>();
    /**
     * Starts as the index of every non-space letter and is then cut down. What remains, sorted
     * ascending, are the slots that are blanked and must be filled in this order.
     */
    ArrayList<Integer> array_tag = new ArrayList<>();
    /**
     * One TextView per character of the answer, spaces included, so the list position equals the
     * character index and the tag.
     */
    ArrayList<TextView> array_textview = new ArrayList<>();
    /**
     * Letters shown on the buttons: the blanked letters plus karaktere_shtes, shuffled.
     */
    ArrayList<Character> array_textview_tjera = new ArrayList<>();
    /**
     * The blanked letters in slot order, so entry n is the expected answer when count_char_sakt is
     * n.
     */
    ArrayList<Character> array_textview_hide = new ArrayList<>();
    /**
     * Number of slots filled so far; it is also the read position in array_tag and
     * array_textview_hide.
     */
    int count_char_sakt = 0;

    private  Class className;
    private Handler handler = new Handler();
    /**
     * Wrong taps still allowed. It is set from the test's JSON and also picks the flower drawable
     * "aaa_flower_<n>".
     */
    private int count_flower = 0;
    private ImageView flower_icon, heartOne, heartTwo, heartThree;
    private SharedPreferences diamonds_shared;
    /**
     * Set only inside the delayed end runnables, so clicks are ignored once a result popup has
     * started.
     */
    Boolean finish_test = false;
    private TextView diamonds;
    /**
     * Mirrors the heart count last drawn by setUpLives. It is saved as hearts_finished_<niveli_id>
     * whenever the activity leaves for the level list.
     */
    private int numberOfHeartsFinished = 0;
    MediaPlayer click_inapp, correct_inapp, incorrect_inapp;
    private Button video;
    private RelativeLayout relativi_kryesor, banner;
    private RewardedAd rewardedVideoAd;
    PopupWindow videoPopUp;
    private FrameLayout progresBar;
    TextView fjala_amtare;
    GridLayout hapsira_karakterece_shtypur;
    /**
     * Null until a load succeeds or after a load fails. Every show is guarded by a null check.
     */
    private InterstitialAd mInterstitialAd; //deklarimi i popUp

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_selektoni_karakteret_qe_mungojn);

        shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);

        createBanner();//banner

        width = getWidth();//Gjeresia e ekranit ne piksel
        // Sets the bar's width from progressWidth at once. The runnable posted inside reads
        // progressWidth and progresToAdd 200 ms later, by which time getIntentVariables below has
        // filled them from the intent.
        setProgres();//I japim gjeresine progresBarit

        getIntentVariables();//Variablat e pranuara nga aktiviteti
        // Must run before the flower image and krijoKarakteret, which both use the values parsed
        // here.
        get_data_from_json();//Te dhenat prej JSON-it

        //Tekstview e fjales se kerkuar/shqip
        fjala_amtare = findViewById(R.id.fjala_amtare);
        //ImageView per zemrat
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);
        //Sjellim kete fjale nga JSON-i
        fjala_amtare.setText(string_fjala_amtare);

        hapsira_karaktereve_duke_dalur = findViewById(R.id.hapsira_karaktereve_duke_dalur);
        hapsira_karakterece_shtypur = findViewById(R.id.hapsira_karakterece_shtypur);

        anim_sound_icon = AnimationUtils.loadAnimation(Selektoni_Karakteret_Qe_Mungojn.this, R.anim.sound_icon_animation);
        //animacion hapsire kur shtyp saktu
        showButtonAnim = AnimationUtils.loadAnimation(Selektoni_Karakteret_Qe_Mungojn.this, R.anim.shfaq_butonin_e_sakte_animation);
        hideButtonAnim = AnimationUtils.loadAnimation(Selektoni_Karakteret_Qe_Mungojn.this, R.anim.fshije_butonin_e_sakte);
        //flower
        flower_icon = findViewById(R.id.flower_icon);
        // For example, count_flower 3 gives "aaa_flower_3". getIdentifier returns 0 when no
        // drawable has that name.
        int imageResource = getResources().getIdentifier("aaa_flower_"+count_flower, "drawable", getPackageName());
        flower_icon.setImageResource(imageResource);

        //Diamonds
        diamonds_shared = getSharedPreferences("diamonds_shared", MODE_PRIVATE);
        // A missing "diamonds" value counts as 0, which draws all three hearts as used.
        int diamonds = diamonds_shared.getInt("diamonds",0);
        setUpLives(diamonds);

        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        //Animacioni i relativi-it kryesor
        slide_from_top = AnimationUtils.loadAnimation(Selektoni_Karakteret_Qe_Mungojn.this,R.anim.fade_activity);
        relativi_kryesor.startAnimation(slide_from_top);

        //In-app sounds-et!
        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        // Needs hapsira_karaktereve_duke_dalur, hapsira_karakterece_shtypur and the parsed
        // strings, which are all set above.
        krijoKarakteret();

        // Loaded at start so a video may be ready if the player runs out of diamonds.
        loadRewardedVideoAd();//Rewarded video ad!



        loadPopUpAds();
    }
    //Kerkojme nje ad popUp per momentin kur perfundon testi!
    private void loadPopUpAds(){
        // The loaded ad is kept in mInterstitialAd for the level-end and exit flows. A failed load
        // leaves it null.
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,getString(R.string.popup_id), adRequest,
                new InterstitialAdLoadCallback() {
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
    //banner ad stuff
    private void createBanner()  {

        banner = findViewById(R.id.banner);

        AdView mAdView = new AdView(Selektoni_Karakteret_Qe_Mungojn.this); /*Passing in the current reference of the adView object and the activity*/
        BannerAd bannerAd = new BannerAd(Selektoni_Karakteret_Qe_Mungojn.this, mAdView);
        Display display = getWindowManager().getDefaultDisplay();

        banner.addView(mAdView);  /*Adding the adView to our layout*/
        bannerAd.loadBanner(display); /*Loading the banner*/
    }

    /**
     * Draws `lives` filled hearts from the right. A value outside 0 to 3, such as -1 after losing
     * with no diamonds, matches no case and leaves the images and numberOfHeartsFinished
     * unchanged.
     */
    private void setUpLives(int lives){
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
     * Builds the slot row and the answer buttons. It lays out every answer character, chooses
     * which non-space slots to blank, then creates one button per candidate letter whose click
     * handler checks the next expected slot.
     */
    public void krijoKarakteret(){

        //me te marri fjalen ne gjuhen e huaj dhe mi kalu te Character-ja, edhe i vendosim neper array
        char[] char_array_karakteret_lart = string_fjala_huaj.toCharArray();
        //Karakteret e fjales ne gjuhen huaj
        for(char chaar:char_array_karakteret_lart){
            array_karakteret_lart.add(chaar);
        }


        //Karakteret per secilen line
        int karaktere_ne_nje_linje = 14;

        //Marzhina e siperme per rreshtin aktual:
        int marginTop = 0;
        //Marzhina e majte e karakterit aktual
        int marginLeft = 0;

        // Each character gets a 14 dp cell placed by absolute margins in the RelativeLayout. Lines
        // wrap only at a space.
        for (int i = 0; i < array_karakteret_lart.size(); i++)
        {
            //Deklarimi i Textview dhe formatimi i tij!
            RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Uses densityDpi/160. At 480 dpi that is 3.0, so each cell is 42 px wide.
            layoutparams.width = (int)convertDpToPixel(14,getApplicationContext());

            final TextView tv = new TextView(Selektoni_Karakteret_Qe_Mungojn.this);

            tv.setText(array_karakteret_lart.get(i).toString());
            tv.setLayoutParams(layoutparams);
            tv.setTextColor(Color.GRAY);
            tv.setTextSize(18f);

            //Baze position

            layoutparams.setMargins(marginLeft,marginTop,0,0);
            tv.setGravity(Gravity.CENTER);

            //Karakteret qe nuk jane hapesire marrin tag dhe sfond
            if (!array_karakteret_lart.get(i).toString().equalsIgnoreCase(" ")){
                // The tag equals i, so array_textview.get(tag) finds this slot later. Spaces get
                // no tag and are never blanked.
                tv.setTag(i);
                array_tag.add(i);
                tv.setBackgroundResource(R.drawable.aaa_only_button_div);
            }

            array_textview.add(tv);

            //Nese rreshti ka kapur kufirin e vet kap tjetrin.
            if (i >= karaktere_ne_nje_linje && array_karakteret_lart.get(i).toString().equalsIgnoreCase(" ")) {
                // setMargins already ran with the old values, so the wrapping space stays at the
                // end of its line. The next line starts 30 dp lower, and after the += below its
                // first letter sits at 14 dp. For example, a space at i=15 moves the next wrap
                // limit to 29.
                karaktere_ne_nje_linje = i + 14;
                marginTop += convertDpToPixel(30,getApplicationContext());
                //Largohemi nga marzhina e majte dhe fillojme lineat prej zeros!
                marginLeft = 0;
            }

            // The view keeps the layoutparams object, so the margins set above are the ones it
            // uses.
            hapsira_karaktereve_duke_dalur.addView(tv);

            //Zhvendosim marzhinen e majte per karakterin e radhes
            marginLeft += convertDpToPixel(14,getApplicationContext());

        }

        //Heqim afersisht gjysmen e tageve; karakteret me tag-et e mbetura do fshihen
        int removeNext = 1;

        // Shuffling first makes the removals below drop random letters rather than the leftmost
        // ones.
        Collections.shuffle(array_tag); // I perziejme arrayin

        // Removal shifts later elements left while i still advances, so the loop removes one
        // element, skips one, and repeats. Tracing [a,b,c,d,e,f] removes a and then d, leaving b,
        // c, e and f to be blanked. With a single non-space letter the list ends empty, so nothing
        // is blanked.
        for (int i =0; i < array_tag.size(); i++){
            if(removeNext == 1){
                array_tag.remove(i);
                removeNext = 0;
            }else{
                if(removeNext == 0){
                    removeNext = 1;
                }
            }

        }

        // Sorting makes the blanked slots fill from left to right.
        Collections.sort(array_tag);


        // contains() compares the Integer tag by equals; spaces have a null tag and never match.
        for (int i = 0; i < array_textview.size(); i++){
            if(array_tag.contains(array_textview.get(i).getTag())){
                // Taken before the text is cleared. Because array_textview is walked in index
                // order, this list lines up with the sorted array_tag.
                array_textview_hide.add(array_textview.get(i).getText().toString().charAt(0));
                array_textview_tjera.add(array_textview.get(i).getText().toString().charAt(0));
                array_textview.get(i).setText("");
            }
        }

        //Karakteret shtese (te pasakta)
        for(char chaar: karaktere_shtes.toCharArray()){
            // Decoys are added after the real letters, so the shuffle below mixes both kinds.
            array_textview_tjera.add(chaar);
        }

        Collections.shuffle(array_textview_tjera); // I perziejme arrayin


        //Butonat poshte per zgjedhjen e karaktereve
        for (int i = 0; i < array_textview_tjera.size(); i=i+1)
        {
            //Deklarimi i Textview dhe formatimi i tij!
            final TextView Butonat_posht = new TextView(Selektoni_Karakteret_Qe_Mungojn.this);

            // The same letter can appear on several buttons, and any one of them fills a matching
            // slot.
            Butonat_posht.setText(array_textview_tjera.get(i).toString());
            Butonat_posht.setTextColor(Color.BLACK);
            Butonat_posht.setGravity(Gravity.CENTER);
            Butonat_posht.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
            // Each button is a 45 dp square in the GridLayout.
            Butonat_posht.setWidth((int)convertDpToPixel(45,getApplicationContext()));
            Butonat_posht.setHeight((int)convertDpToPixel(45,getApplicationContext()));

            //Klikimet e ketyre butonave poshte
            Butonat_posht.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps once a result popup has been scheduled.
                    if(finish_test == true){
                        return;
                    }
                    // Disables every button for 500 ms so a burst of taps is handled one at a
                    // time.
                    not_clickableView();

                    // Blocks taps in the 500 ms before finish_test is set. The match below
                    // compares the button letter with the next blanked letter, ignoring case.
                    if(count_char_sakt >= array_tag.size()){
                        System.out.println("ska mo");
                        return;
                    }
                    //nese butoni i shtypur perputhet me pergjigjjen e sakte!
                    if(Butonat_posht.getText().toString().equalsIgnoreCase(array_textview_hide.get(count_char_sakt).toString())){
                        //correct!
                        correct_inapp.start();
                        // Correct tap: the button turns green at once and hides 300 ms later.
                        Butonat_posht.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                        Butonat_posht.setTextColor(Color.WHITE);
                        // Posted on the shared handler, so onDestroy and the exit dialog cancel
                        // it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Butonat_posht.setVisibility(View.INVISIBLE);
                                Butonat_posht.startAnimation(hideButtonAnim);

                            }
                        },300);

                        // array_tag gives the slot index, which is also its position in
                        // array_textview.
                        array_textview.get(array_tag.get(count_char_sakt)).setText(Butonat_posht.getText().toString());
                        array_textview.get(array_tag.get(count_char_sakt)).startAnimation(showButtonAnim);

                        // Advancing the counter moves the expectation to the next blanked slot.
                        count_char_sakt ++;
                        // The last slot is filled: the success popup opens after 500 ms.
                        if(count_char_sakt >= array_tag.size()){
                            System.out.println("finishhh test");
                            // finish_test is set only in this runnable, after the 500 ms delay.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    showPopup(true);
                                    finish_test = true;
                                }
                            }, 500);
                            return;
                        }

                    }else{
                        //incorrect!!!
                        incorrect_inapp.start();

                        Butonat_posht.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                        Butonat_posht.setTextColor(Color.WHITE);
                        // Each wrong tap costs one flower. Starting from count_flower 1, the first
                        // mistake reaches 0 and fails the test.
                        count_flower --;
                        // The failure branch returns early, so the button stays red and is never
                        // restored.
                        if(count_flower <= 0){
                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+0, "drawable", getPackageName()));
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    showPopup(false);
                                    finish_test = true;
                                }
                            }, 500);

                            return;
                        }
                        // A wrong tap that still leaves flowers shows the smaller flower. The
                        // button turns white again after 300 ms.
                        flower_icon.startAnimation(anim_sound_icon);
                        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower, "drawable", getPackageName()));

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Butonat_posht.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                                Butonat_posht.setTextColor(Color.BLACK);
                            }
                        },300);
                        System.out.println("so mir");
                    }


                }
            });



            hapsira_karakterece_shtypur.addView(Butonat_posht);

        }
    }


    /**
     * Holds the slot TextViews, which krijoKarakteret positions by margins.
     */
    RelativeLayout hapsira_karaktereve_duke_dalur;

    //Converto dp ne pixels (int)
    public int convertDpToPx(int dp){
        // Rounds down through the cast. At a density of 2.625, 83 dp becomes 217 px.
        Resources r = this.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
    //Converto dp ne pixels (float)
    public static float convertDpToPixel(float dp, Context context){
        // Gives a float and is static, so it can be used with any Context.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // At 320 dpi the factor is 2.0, so 30 dp becomes 60 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Full display width in pixels, used to size each progress step.
     */
    public int getWidth(){
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        return dm.widthPixels;
    }
    /**
     * Sets the progress bar's width, then hands AnimateProgress the start and end widths 200 ms
     * later.
     */
    public void setProgres(){

        //ProgresBar
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams paramsProgres = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // WRAP_CONTENT is overwritten by the explicit pixel width.
        paramsProgres.width = progressWidth;
        progresBar.setLayoutParams(paramsProgres);

        final AnimateProgress anim = new AnimateProgress(progresBar);

        // Uses a new Handler rather than the field, so onDestroy's removeCallbacksAndMessages does
        // not cancel this post.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                anim.setProgres(progressWidth, progressWidth + progresToAdd);
            }
        }, 200);
    }
    /**
     * Reads the extras that goToNextTest, or the activity that opened the level, put in the
     * intent. A missing int extra defaults to 0.
     */
    public void getIntentVariables() {

        Intent intent =  getIntent();

        try {
            // A parse failure is only printed and leaves testet null.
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
     * Reads the test at randomIndex. Each of the three fields is a JSON array turned into text,
     * with the outer bracket and quote cut from both ends: ["dog"] has length 7, and substring(2,
     * 5) gives dog.
     */
    public void get_data_from_json(){
        //Testi ne index-in randomIndex
        //Sjell te dhenat qe i ke nga JSONi


        try {
            // Testet JSONArray
            JSONObject jsonObject = testet.getJSONObject(randomIndex);

            // JSONArray.toString writes a one-string array as ["..."]. With more than one element,
            // the inner "," separators would stay in the result.
            String pyetja = jsonObject.getJSONArray("pyetja").toString();
            String pergjigjja_e_sakte = jsonObject.getJSONArray("pergjigjja_e_sakte").toString();
            String pergjigjja_e_pasakt = jsonObject.getJSONArray("pergjigjja_e_pasakt").toString();

            //Heqim kllapat dhe thonjezat nga vlerat e JSON-it
            //Pyetja
            string_fjala_amtare =  pyetja.substring(2, pyetja.length() -2);
            //pergjigjja ne gjuhe te huaj
            string_fjala_huaj = pergjigjja_e_sakte.substring(2, pergjigjja_e_sakte.length() -2);
            //Karakteret shtese qe perzihen me ato te sakta
            karaktere_shtes = pergjigjja_e_pasakt.substring(2, pergjigjja_e_pasakt.length() -2);


            //pamja e luletes qe ne fillim!
            count_flower = jsonObject.getInt("count_flower");

        } catch (JSONException e) {
            // On a JSON error, fields already assigned keep their values and the rest stay at
            // their defaults.
            e.printStackTrace();

        }

    }

    //Kalojme te testi i radhes
    public void goToNextTest(boolean sakte){

        // With one test left, a correct answer ends the level. A wrong one restarts this same
        // class with the same single test.
        if(testet.length() == 1){
            //IF testet ka vetem nje objekt
            if(sakte){
                // Measured width in pixels is the bar's current on-screen width, used as the new
                // starting point.
                progressWidth = progresBar.getMeasuredWidth();//Gjeresia e progres barit
                // For example, width 1080 px, 83 dp = 217 px and 10 tests give (1080 − 217) / 10 =
                // 86 px per step. Integer division drops the remainder.
                progresToAdd = ((width-convertDpToPx(83))/totalTestet);//Mas secilit ju shtuan
                setProgres();//I japim animimin


                // Gives the 200 ms progress animation time to start before the level-end popup
                // covers the screen.
                handler.postDelayed(new Runnable() {
                    public void run() {
                       perfundoiPopUp();
                    }
                }, 500);
            }else{
                // A wrong answer grows the bar by nothing.
                progresToAdd = 0;

                // Relaunches this class with the same extras, apart from the measured bar width,
                // so the test and the bar carry over.
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);

                // Finishing this activity before launching a new one keeps a single test activity
                // on the back stack.
                finish();
                startActivity(intent);
            }

        }else{

            // Reset first, so a wrong answer passes 0 and the bar stays put.
            progresToAdd = 0;

            if(sakte){
                // Only correct answers shrink the list, so a failed test stays and may be drawn
                // again.
                testet.remove(randomIndex);//remove current test

                // The same per-test step as in the one-test branch.
                progresToAdd = ((width-convertDpToPx(83))/totalTestet);//Mas secilit ju shtuan
            }

            //IF testet ka me shum se nje objekt

            Random r = new Random();
            // If only one test remains, the index stays 0 and no random draw is needed.
            int nextIndex = 0;
            int testetLength = testet.length();

            // For example, 3 tests with a correct answer leave 2, and nextInt(2) returns 0 or 1.
            if(testetLength > 1){
                // Zgjedhim rastesisht testin e radhes
                nextIndex = r.nextInt(testetLength); // nga 0 - length -1
            }


            // Saved so the next activity reads the same test through its randomIndex extra.
            randomIndex = nextIndex;

            try {
                testi  = testet.getJSONObject(nextIndex);
                // The activity class is found by reflection: the prefix string, then klasa, a dot,
                // and klasa again. A klasa of "X" gives <prefix>X.X.
                className = Class.forName(getString(R.string.path_app_name)+testi.getString("klasa")+"."+testi.getString("klasa"));

                Intent intent = new Intent(getApplicationContext(), className);
                intent.putExtra("Testet", testet.toString());//Pra do thirret JSON
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);

                // The new activity receives the updated array, index and progress values.
                finish();
                startActivity(intent);

            } catch (Exception e) {
                // If the class lookup or JSON read fails, the error is only printed and this
                // activity stays open.
                e.printStackTrace();
            }

        }

    }


    /**
     * Shows the full-screen level-end popup. Its button, or a dismissed interstitial, leads to
     * endTest, which records the rewards and returns to the level list.
     */
    private void perfundoiPopUp() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Two editors and one reader are created here and passed to endTest. Nothing is written
        // until endTest applies them.
        SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", MODE_PRIVATE).edit();
        SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);
        SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", MODE_PRIVATE).edit();

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflate the fundi_i_nivelit_popup.xml
        View popupView = layoutInflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));
        RelativeLayout perfunduamContainer = popupView.findViewById(R.id.mjaltaContainer);
        Button perfundoj = popupView.findViewById(R.id.perfundoj);

        // focusable is true, so the popup takes input in place of the activity underneath.
        PopupWindow popUp = new PopupWindow(popupView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // A missing niveli_id reads as "null". In that case the reward container is hidden and
        // endTest skips the rewards.
        if(shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){

            perfunduamContainer.setVisibility(View.INVISIBLE);
        }

        // The counter decides whether this completion shows an interstitial.
        PopUpCounter popUpCounter = new PopUpCounter(this);


        // The callback is set before show(), so closing the ad continues to endTest; an ad that
        // loads after this gets it from the button. Without a loaded ad, the counter is reset and
        // the level ends at once.
        if(mInterstitialAd != null){
            //berja fullscreen ad plot
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit, shared_level);
                }
            });
        }



        // The button or the ad callback is the only way forward from this popup.
        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button stops a second tap from starting endTest or the ad again.
                perfundoj.setEnabled(false); // disable the button so it doesn't show the popup more than once.
                // Only when the counter reports ready is an interstitial shown, and then endTest
                // runs from the ad's dismiss callback.
                if(popUpCounter.isReadyToShow()){
                    if (mInterstitialAd != null) { //Ne rast se ad ka mbush me kal
                        // The ad may have loaded after this popup opened, without the callback
                        // above.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit, shared_level);
                            }
                        });
                        mInterstitialAd.show(Selektoni_Karakteret_Qe_Mungojn.this);
                    }else{
                        //Reseto counterin ne rast se ad s'ka mbush
                        popUpCounter.resetCounter();
                        // Without a loaded ad, the counter is reset and the level ends at once.
                        endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit, shared_level);

                    }

                }else{
                    endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit, shared_level);
                }

            }
        });

    }
    /**
     * Dismisses the level-end popup, saves the hearts and the level rewards, then opens
     * Nivelet_Activity with the same Activity_string.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level){
        popUp.dismiss();

        // Saved even without a niveli_id, in which case the key becomes hearts_finished_null.
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"),numberOfHeartsFinished).apply();

        // The rewards below are granted only when a level id was stored.
        if(!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){
            // Builds the key from the level id and the activity string, for example
            // "isReady_5Abc", and stores false.
            shared_level_edit.putBoolean("isReady_"+ shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);
            // Adds one to a counter whose default is 3, keyed by the lowercase activity string, so
            // the first completion stores 4.
            shared_toolbar_edit.putInt("mjalta_"+shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("mjalta_"+shared_level.getString("Activity_string", "null").toLowerCase(),3)+1);
            // Same pattern with a default of 1, so the first completion stores 2.
            shared_toolbar_edit.putInt("copeza_"+shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("copeza_"+shared_level.getString("Activity_string", "null").toLowerCase(),1)+1);
        }

        // apply() writes in the background; both editors are committed before the activity is
        // left.
        shared_level_edit.apply();
        shared_toolbar_edit.apply();

        // finish() comes after startActivity here, the reverse of goToNextTest; either order
        // leaves this activity closed.
        Intent intent = new Intent(getApplicationContext(),  Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();

    }


    /**
     * Flashes a correct or incorrect overlay for 2.3 s. At 3 s it continues to goToNextTest, or to
     * the video offer when no diamonds remain.
     */
    private void showPopup(boolean sakte) {

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Animation showAnim = AnimationUtils.loadAnimation(Selektoni_Karakteret_Qe_Mungojn.this, R.anim.correct_incorrect_anim);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));

        RelativeLayout correct_incorrect_relativi = popupView.findViewById(R.id.correctImg);
        ImageView imazhi = popupView.findViewById(R.id.img);
        TextView saktPaSakte = popupView.findViewById(R.id.saktPaSakte);

        PopupWindow popUp = new PopupWindow(popupView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // A correct answer leaves the stored diamond count unchanged; only a failure changes it
        // below.
        int diamonds = diamonds_shared.getInt("diamonds", 0);

        // Only a failure changes the overlay and costs a diamond.
        if(!sakte){       //Nese gabon ne fundin e testit!
            imazhi.setImageResource(R.drawable.aaa_incorrect_icon);
            correct_incorrect_relativi.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
            // Nothing stops the count below 0. From 0 it becomes -1, which setUpLives ignores.
            diamonds = diamonds -1;
            diamonds_shared.edit().putInt("diamonds",diamonds).apply();
            setUpLives(diamonds);
        }

        correct_incorrect_relativi.startAnimation(showAnim);

        final Animation hideAnim  = AnimationUtils.loadAnimation(Selektoni_Karakteret_Qe_Mungojn.this,R.anim.correct_incorrect_hide);

        // The hide animation starts 2000 ms in, and the popup is dismissed at 2300 ms, just after
        // it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                correct_incorrect_relativi.startAnimation(hideAnim);
            }
        },2000);

        // All three posts use the shared handler, so leaving through the exit dialog cancels them.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        },2300);

        // Below one diamond, the video offer replaces moving on. A correct answer with 0 stored
        // diamonds also lands here.
        if(diamonds < 1){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVideoPopup();
                }
            },3000);
        }else{
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextTest(sakte);
                }
            },3000);
        }
    }



    /**
     * Offers a rewarded video or a way back to the level list. The video button tracks the ad
     * state through onRewardedVideoAdLoaded and onRewardedVideoAdClosed.
     */
    private void showVideoPopup() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));
        video = popupView.findViewById(R.id.video_button);
        Button prapa = popupView.findViewById(R.id.back_button);

        // With no ad ready, the button is dimmed and a load begins; the load callback enables it
        // later.
        if(rewardedVideoAd == null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }else{
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(animation);
            video.setAlpha(1);
            video.setEnabled(true);
        }

        // Kept in a field so onRewarded can dismiss it.
        videoPopUp = new PopupWindow(popupView, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();

                // showAd returns false when no ad is ready, so the user sees a toast and another
                // load starts.
                if(!showAd()){
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }

            }
        });

        prapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving saves the current hearts just like the other exit paths, then opens the
                // level list.
                diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"),numberOfHeartsFinished).apply();

                click_inapp.start();
                videoPopUp.dismiss();
                Intent intent = new Intent(getApplicationContext(),  Nivelet_Activity.class);
                intent.putExtra("Activity_string",shared_level.getString("Activity_string", "null"));
                startActivity(intent);
                finish();
            }
        });

    }



    /**
     * Cleans up when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every pending post on the shared handler, so no popup or navigation fires after
        // destroy.
        handler.removeCallbacksAndMessages(null);
        // Frees the three players made in onCreate.
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
    }

    @Override
    public void onBackPressed() { //exit test
        // The back key asks for confirmation instead of closing the activity.
        exit_test();
    }



    //Largohem nga leksioni!
    public void  exit_test_onclick(View view){
        click_inapp.start();
        exit_test();
    }

    /**
     * Asks whether to leave the test. Confirming may show an interstitial first, and then goBack
     * returns to the level list.
     */
    public void exit_test(){

        LayoutInflater factory = LayoutInflater.from( this );
        final View deleteDialogView = factory.inflate(R.layout.close_level, null);
        final AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
        deleteDialog.setView(deleteDialogView);
        Button yes =  deleteDialogView.findViewById(R.id.yes);
        Button no = deleteDialogView.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels pending result popups and test changes so they cannot fire while
                // leaving.
                handler.removeCallbacksAndMessages(null);
                click_inapp.start();
                PopUpCounter popUpCounter = new PopUpCounter(Selektoni_Karakteret_Qe_Mungojn.this);
                // The dismiss callback also reloads an interstitial before leaving.
                if(mInterstitialAd != null){
                    //berja fullscreen ad plot
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            loadPopUpAds();
                            goBack(deleteDialog);
                        }
                    });
                }
                // Same counter rule as the level-end popup: without a loaded ad the counter is
                // reset and the user leaves at once.
                if(popUpCounter.isReadyToShow()){
                    if (mInterstitialAd != null) { //Ne rast se ad ka mbush me kal
                        mInterstitialAd.show(Selektoni_Karakteret_Qe_Mungojn.this);
                    }else{
                        popUpCounter.resetCounter();
                        goBack(deleteDialog);

                    }
                }else{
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
     * Closes the dialog, saves the hearts, and opens Nivelet_Activity with the stored
     * Activity_string.
     */
    private void goBack(AlertDialog deleteDialog){
        deleteDialog.dismiss();
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"),numberOfHeartsFinished).apply();
        Intent intent = new Intent(getApplicationContext(),  Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }


    /**
     * Stores the loaded ad in rewardedVideoAd and updates the popup's video button through the two
     * handlers below.
     */
    public void loadRewardedVideoAd() {
        String AD_UNIT_ID = getApplicationContext().getString(R.string.ad_rewarded_id);

        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(Selektoni_Karakteret_Qe_Mungojn.this, AD_UNIT_ID,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        rewardedVideoAd = null;
                        // Dims the button and loads again if the video popup exists, so failures
                        // keep retrying while it is open.
                        onRewardedVideoAdClosed();
                    }

                    @Override
                    public void onAdLoaded(RewardedAd mRewardedAd) {
                        // Enables the video button if the popup has already been built.
                        rewardedVideoAd = mRewardedAd;
                        onRewardedVideoAdLoaded();
                    }

                });


    }

    /**
     * Returns whether an ad was shown. The reward callback grants the reward and loads the next
     * ad.
     */
    public boolean showAd() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.show(Selektoni_Karakteret_Qe_Mungojn.this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {

                    // Handle the reward.
                    onRewarded();
                    // The ad is reloaded after the reward is earned.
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
     * The reward is a single diamond, whatever the earlier count. Restarting with this activity's
     * own intent repeats the same test with the same progress extras.
     */
    private void onRewarded() {
        diamonds_shared.edit().putInt("diamonds", 1).apply();
        setUpLives(1);
        videoPopUp.dismiss();

        startActivity(getIntent());
        finish();
    }

    /**
     * Locks the answer buttons for 500 ms.
     */
    public void not_clickableView(){
        // Only the button grid is touched; the rest of the screen stays enabled.
        disableEnableControls(false, hapsira_karakterece_shtypur);
        // A separate Handler, so onDestroy does not cancel the re-enable.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                for(int i= 0; i < relativi_kryesor.getChildCount(); i++){
                    disableEnableControls(true, hapsira_karakterece_shtypur);
                }
            }
        }, 500);
    }

    /**
     * Walks the view tree depth first and sets enabled on every descendant, not just direct
     * children.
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

    private void onRewardedVideoAdClosed() {

        // video is null until showVideoPopup first runs, so loads started before then change
        // nothing here.
        if(video != null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }


    }

    /**
     * Enables the video button and makes it bounce once an ad is ready.
     */
    private void onRewardedVideoAdLoaded() {
        if (video != null) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(animation);
            video.setAlpha(1);
            video.setEnabled(true);
        }
    }



}
