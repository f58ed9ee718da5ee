/*
 * Runs one "select the right words" test. It reads the JSON list of tests from the launching
 * Intent, takes the test at randomIndex, and shuffles its correct and wrong words onto eight
 * buttons. Each correct tap hides its button, and each wrong tap spends one flower from
 * count_flower. Finding every correct word, or running out of flowers, shows a result popup; a
 * loss also costs one life, stored as "diamonds". After that, goToNextTest starts the activity
 * named by the next test's "klasa" and passes the remaining JSON and progress values along. The
 * last test ends in a level popup and a return to Nivelet_Activity, and a rewarded-video popup
 * appears when no lives are left.
 */
package com.example.meso.Nivelet.Selekto_Fjalet_Eduhur;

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

public class Selekto_Fjalet_Eduhur extends AppCompatActivity {

    /**
     * Index into testet of the test on screen; it is passed on unchanged when the same test is
     * restarted.
     */
    private int randomIndex;
    /**
     * Pixels the progress bar grows by when this screen opens; the previous activity sends zero
     * after a failed test.
     */
    private int progresToAdd;
    /**
     * Width in pixels the progress bar starts at, as measured by the previous activity before it
     * finished.
     */
    private int progressWidth;
    private int totalTestet;
    private Class className;
    /**
     * Tests still to be passed; a passed test is removed in goToNextTest, so its length counts the
     * tests left.
     */
    private JSONArray testet;
    private JSONObject testi;
    /**
     * Screen width in pixels, filled by getScreenWidth and used to size each progress step.
     */
    private int width = 0;
    private float px = 0;
    MediaPlayer click_inapp, correct_inapp, incorrect_inapp;
    Animation anim_sound_icon, slide_from_top;

    /**
     * Correct words of the current test; tegjithafjalet holds correct and wrong words together and
     * is shuffled before display.
     */
    private ArrayList<String> fjaletEsakta;
    private ArrayList<String> tegjithafjalet;
    Animation hideButtonAnim;
    /**
     * Correct taps so far; the test is won when this reaches teSaktaTotal, the number of correct
     * words in the JSON.
     */
    private int teSaktaCount;
    private int teSaktaTotal;
    LinearLayout fjalitContainer;
    private String kategoria;
    /**
     * Wrong taps still allowed, read from the test's "count_flower"; it also selects the
     * aaa_flower_N drawable shown.
     */
    private int count_flower = 0;
    private ImageView flower_icon,  heartOne, heartTwo, heartThree;
    TextView kategoria_text;
    RelativeLayout relativi_kryesor;
    /**
     * Set once the test is won or lost; after that testoNeseEshteEsakte ignores further taps.
     */
    Boolean finish_test = false;
    /**
     * diamonds_shared holds the life count under "diamonds" and per-level heart counts;
     * shared_level holds the current level id and Activity_string.
     */
    private SharedPreferences diamonds_shared, shared_level;
    private FrameLayout progresBar, progressBar;
    private InterstitialAd mInterstitialAd;
    /**
     * Delayed steps posted here are removed in onDestroy and when the player confirms exit; the
     * Handlers created in setProgres and not_clickableView are separate and are not cleared.
     */
    private final Handler handler = new Handler();
    private RewardedAd rewardedVideoAd;
    private Button video;
    PopupWindow videoPopUp;
    /**
     * Mirrors the heart count last drawn by setUpLives; it is saved under
     * hearts_finished_<niveli_id> whenever the screen is left.
     */
    private int numberOfHeartsFinished = 0;
    private RelativeLayout banner;

    private FrameLayout button1, button2, button3, button4, button5, button6, button7, button8;
    private TextView text1, text2, text3, text4,text5,text6,text7,text8;
    private TextView diamonds;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_selekto_fjalet);

        shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE);



        createBanner();
        getScreenWidth();
        // Must run before setProgres, which reads progressWidth and progresToAdd, and before
        // get_data_from_json, which reads testet and randomIndex.
        getIntentVariables();
        setProgres();
        krijoButtonat();
        // The eight TextViews and kategoria_text must be found before get_data_from_json, because
        // that method writes words and tags into them.
        krijoTekstetNeButtonatOnLoad();
        kategoria_text = findViewById(R.id.kategoria_text);
        get_data_from_json();
        relativi_kryesor = findViewById(R.id.relativi_kryesor);

        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        slide_from_top = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        relativi_kryesor.startAnimation(slide_from_top);

        /// count diamonds
        diamonds_shared = getSharedPreferences("diamonds_shared", Context.MODE_PRIVATE);
        int count_diamonds = diamonds_shared.getInt("diamonds", 0);
        // The heart views are looked up above, so setUpLives can draw them here.
        setUpLives(count_diamonds);

        anim_sound_icon = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);
        hideButtonAnim = AnimationUtils.loadAnimation(this, R.anim.fshije_butonin_e_sakte);

        fjalitContainer = findViewById(R.id.fjalitContainer);
        flower_icon = findViewById(R.id.flower_icon);
        // count_flower has already been read from the test JSON by get_data_from_json, so the
        // matching flower image is shown.
        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower,"drawable", getPackageName()));

        click_inapp = MediaPlayer.create(Selekto_Fjalet_Eduhur.this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(Selekto_Fjalet_Eduhur.this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(Selekto_Fjalet_Eduhur.this, R.raw.button_incorrect_inapp);

        // Both ads start loading now so they may be ready when a popup later needs them.
        loadRewardedVideoAd();
        loadPopUpAds();

    }

    /**
     * Loads one interstitial asynchronously; until onAdLoaded runs, mInterstitialAd stays null and
     * the popups skip the ad.
     */
    private void loadPopUpAds() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.popup_id), adRequest,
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
     * Adds a new AdView to the layout's banner container and lets BannerAd size and load it for
     * the default display.
     */
    private void createBanner() {
        banner = findViewById(R.id.banner);

        AdView adView = new AdView(this);

        BannerAd bannerAd = new BannerAd(this, adView);

        Display display = getWindowManager().getDefaultDisplay();

        // Add the adView to the ViewGroup defined in the layout
        banner.addView(adView);

        // Initiate a generic request to load an ad.
        bannerAd.loadBanner(display);
    }

    /**
     * Draws the three hearts for a life count of 0 to 3, filling from heart three backwards; for
     * example, 2 leaves heart one empty and hearts two and three full. Any other value leaves the
     * images and numberOfHeartsFinished unchanged.
     */
    private void setUpLives(int count_diamonds) {

        switch (count_diamonds){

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
     * Converts dp to pixels with the display density, and the cast drops the fraction; at density
     * 3, 83 dp gives 249 px.
     */
    public int convertDpToPx(int val) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                val,
                r.getDisplayMetrics()
        );
        return (int) px;
    }

    public void getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Selekto_Fjalet_Eduhur.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
    }

    /**
     * Sets the bar to its inherited width at once, then animates it 200 ms later from
     * progressWidth to progressWidth + progresToAdd; for example, 300 + 83 grows it to 383 px.
     */
    public void setProgres() {
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.width = progressWidth;
        progresBar.setLayoutParams(layoutParams);

        final AnimateProgress animateProgress = new AnimateProgress(progresBar);

        // The animation is posted on its own Handler, so pending runs are not removed when the
        // activity is destroyed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateProgress.setProgres(progressWidth, progressWidth + progresToAdd);

            }
        }, 200);

    }

    /**
     * Reads the values the previous test activity passed on; missing numbers default to 0.
     */
    public void getIntentVariables() {

        final Intent intent = getIntent();
        try {
            // If "Testet" is missing or is not a JSON array, the exception is only printed and
            // testet stays null.
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        randomIndex = intent.getIntExtra("randomIndex", 0);
        progressWidth = intent.getIntExtra("progressWidth", 0);
        progresToAdd = intent.getIntExtra("progresToAdd", 0);
        totalTestet = intent.getIntExtra("totalTestet", 0);
    }

    public void krijoButtonat(){
        button1 = findViewById(R.id.selekto_fjalet_button1);
        button2 = findViewById(R.id.selekto_fjalet_button2);
        button3 = findViewById(R.id.selekto_fjalet_button3);
        button4 = findViewById(R.id.selekto_fjalet_button4);
        button5 = findViewById(R.id.selekto_fjalet_button5);
        button6 = findViewById(R.id.selekto_fjalet_button6);
        button7 = findViewById(R.id.selekto_fjalet_button7);
        button8 = findViewById(R.id.selekto_fjalet_button8);

    }

    /**
     * Fills both word lists from the test at randomIndex, which has keys pyetja,
     * pergjigjja_e_sakte, pergjigjja_e_pasakt and count_flower, then shuffles the combined list
     * and shows it.
     */
    public void get_data_from_json() {
        fjaletEsakta = new ArrayList<>();
        tegjithafjalet = new ArrayList<>();
        try {
            JSONObject jsonObject = testet.getJSONObject(randomIndex);
            String pyetja = jsonObject.getJSONArray("pyetja").toString();
            JSONArray fjaletEsakta_aray = jsonObject.getJSONArray("pergjigjja_e_sakte");
            JSONArray fjaletPaSakta_aray = jsonObject.getJSONArray("pergjigjja_e_pasakt");

            count_flower = jsonObject.getInt("count_flower");

           // kategoria string
            // pyetja is the JSON text of a one-element array, so stripping two characters from
            // each end leaves the bare word. For example, ["Fruta"] becomes Fruta. With more than
            // one element, the separators between elements would stay in the title.
            String emriKategorise = pyetja.substring(2, pyetja.length()-2);
            kategoria_text.setText(emriKategorise);
            // Only the number of correct words decides when the test is won; for example, 3
            // correct and 5 wrong words give teSaktaTotal 3 and eight buttons in total.
            teSaktaTotal = fjaletEsakta_aray.length();
            kategoria = emriKategorise;


            for (int i = 0; i < fjaletEsakta_aray.length(); i++) {
                fjaletEsakta.add(fjaletEsakta_aray.get(i).toString());
                // Correct words go into both lists, so after the shuffle each button can be
                // checked against fjaletEsakta.
                tegjithafjalet.add(fjaletEsakta_aray.get(i).toString());

            }

            for (int i = 0; i < fjaletPaSakta_aray.length(); i++) {
                tegjithafjalet.add(fjaletPaSakta_aray.get(i).toString());
            }



        } catch (JSONException e) {
            e.printStackTrace();

        }
        // Runs even after a JSON error, on whatever words were read before it.
        Collections.shuffle(tegjithafjalet);
        krijoTekstinNeBbutona();
    }


    /**
     * Puts the first eight shuffled words on the buttons, which needs at least eight words or get
     * throws IndexOutOfBoundsException. A correct word is tagged with the kategoria String object
     * itself, and a wrong one with a new "jo" + kategoria string, which testoNeseEshteEsakte tells
     * apart by reference.
     */
    public void krijoTekstinNeBbutona(){

        text1.setTag(fjaletEsakta.contains(tegjithafjalet.get(0)) ? kategoria: "jo"+kategoria);
        text2.setTag(fjaletEsakta.contains(tegjithafjalet.get(1)) ? kategoria: "jo"+kategoria);
        text3.setTag(fjaletEsakta.contains(tegjithafjalet.get(2)) ? kategoria: "jo"+kategoria);
        text4.setTag(fjaletEsakta.contains(tegjithafjalet.get(3)) ? kategoria: "jo"+kategoria);
        text5.setTag(fjaletEsakta.contains(tegjithafjalet.get(4)) ? kategoria: "jo"+kategoria);
        text6.setTag(fjaletEsakta.contains(tegjithafjalet.get(5)) ? kategoria: "jo"+kategoria);
        text7.setTag(fjaletEsakta.contains(tegjithafjalet.get(6)) ? kategoria: "jo"+kategoria);
        text8.setTag(fjaletEsakta.contains(tegjithafjalet.get(7)) ? kategoria: "jo"+kategoria);

        text1.setText(tegjithafjalet.get(0));
        text2.setText(tegjithafjalet.get(1));
        text3.setText(tegjithafjalet.get(2));
        text4.setText(tegjithafjalet.get(3));
        text5.setText(tegjithafjalet.get(4));
        text6.setText(tegjithafjalet.get(5));
        text7.setText(tegjithafjalet.get(6));
        text8.setText(tegjithafjalet.get(7));
    }


    public void krijoTekstetNeButtonatOnLoad(){

        text1 = findViewById(R.id.selekto_fjalet_text1);
        text2 = findViewById(R.id.selekto_fjalet_text2);
        text3 = findViewById(R.id.selekto_fjalet_text3);
        text4 = findViewById(R.id.selekto_fjalet_text4);
        text5 = findViewById(R.id.selekto_fjalet_text5);
        text6 = findViewById(R.id.selekto_fjalet_text6);
        text7 = findViewById(R.id.selekto_fjalet_text7);
        text8 = findViewById(R.id.selekto_fjalet_text8);

    }

    /**
     * onClick target for the first word button. A tap on a selected button clears the selection
     * and restores white and black without scoring; otherwise it marks the button selected and
     * scores the tap. Buttons 2 to 8 repeat this with their own views.
     */
    public void selekto_fjalet_button1(View view) {
        if (view.isSelected()) {
            view.setSelected(!view.isSelected());
            text1.setTextColor(Color.BLACK);
            button1.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        } else {
            view.setSelected(true);
            testoNeseEshteEsakte(text1, button1, view);


        }

    };

    public void selekto_fjalet_button2(View view) {
        if (view.isSelected()) {
            view.setSelected(!view.isSelected());
            text2.setTextColor(Color.BLACK);
            button2.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        } else {
            view.setSelected(true);
            testoNeseEshteEsakte(text2, button2, view);

        }
    }
    public void selekto_fjalet_button3(View view) {
        if (view.isSelected()) {
            view.setSelected(!view.isSelected());
            text3.setTextColor(Color.BLACK);
            button3.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        } else {
            view.setSelected(true);
            testoNeseEshteEsakte(text3, button3, view);


        }

    };

    public void selekto_fjalet_button4(View view) {
        if (view.isSelected()) {
            view.setSelected(!view.isSelected());
            text4.setTextColor(Color.BLACK);
            button4.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        } else {
            view.setSelected(true);
            testoNeseEshteEsakte(text4, button4, view);


        }

    };

    public void selekto_fjalet_button5(View view) {
        if (view.isSelected()) {
            view.setSelected(!view.isSelected());
            text5.setTextColor(Color.BLACK);
            button5.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        } else {
            view.setSelected(true);
            testoNeseEshteEsakte(text5, button5, view);


        }

    };

    public void selekto_fjalet_button6(View view) {
        if (view.isSelected()) {
            view.setSelected(!view.isSelected());
            text6.setTextColor(Color.BLACK);
            button6.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        } else {
            view.setSelected(true);
            testoNeseEshteEsakte(text6, button6, view);


        }

    };

    public void selekto_fjalet_button7(View view) {
        if (view.isSelected()) {
            view.setSelected(!view.isSelected());
            text7.setTextColor(Color.BLACK);
            button7.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        } else {
            view.setSelected(true);
            testoNeseEshteEsakte(text7, button7, view);


        }

    };

    public void selekto_fjalet_button8(View view) {
        if (view.isSelected()) {
            view.setSelected(!view.isSelected());
            text8.setTextColor(Color.BLACK);
            button8.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        } else {
            view.setSelected(true);
            testoNeseEshteEsakte(text8, button8, view);
            // Sets the text white again after the check; for a wrong answer, the delayed reset to
            // black still runs 700 ms later.
            text8.setTextColor(Color.WHITE);


        }

    };




    /**
     * Scores one tap. A correct word turns the button green-style, counts it and hides the button
     * after 700 ms. A wrong word flashes the error style, and 700 ms later restores it and spends
     * one flower.
     */
    public void testoNeseEshteEsakte(final TextView textView, final FrameLayout button, final View clickedButton){

                if(finish_test){return;}
                // Disables every button under fjalitContainer for 500 ms, so taps in that window
                // do not reach the click handlers.
                not_clickableView();

                textView.setTextColor(Color.WHITE);
                textView.startAnimation(anim_sound_icon);




                // Reference comparison: it matches only the kategoria object set as the tag in
                // krijoTekstinNeBbutona, never the "jo" + kategoria strings.
                if(textView.getTag() == kategoria){

                    correct_inapp.start();
                    button.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                    teSaktaCount++;

                    // The win check runs inside the delayed step, so finish_test is set 700 ms
                    // after the last correct tap and the result popup follows 500 ms later.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            button.setVisibility(View.INVISIBLE);
                            button.startAnimation(hideButtonAnim);
                            // For example, with teSaktaTotal 3, the third correct tap ends the
                            // test.
                            if(teSaktaCount == teSaktaTotal){
                                finish_test = true;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPopup(true);
                                    }
                                }, 500);
                            }

                        }
                    }, 700);



                }else{

                    incorrect_inapp.start();
                    button.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);


                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            button.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                            textView.setTextColor(Color.BLACK);
                            // Each wrong tap lowers the flower count by one; at 3 it drops to 2
                            // and shows aaa_flower_2, and the tap that reaches 0 ends the test as
                            // lost.
                            count_flower--;

                            if(count_flower <= 0){
                                finish_test = true;
                                flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+0,"drawable", getPackageName()));
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPopup(false);
                                    }
                                }, 500);

                                // Skips the normal flower update below, since the empty flower is
                                // already shown.
                                return;
                            }

                            flower_icon.startAnimation(anim_sound_icon);
                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower,"drawable", getPackageName()));

                        }
                    }, 700);
                    // Clears the selection at once, so the same wrong button can be tapped again
                    // as a fresh attempt.
                    clickedButton.setSelected(false);

                }
    }


    /**
     * Chooses what follows a result; returnTest is true when the test was passed. A pass removes
     * the test and adds one progress step, and a fail keeps the test and adds nothing.
     */
    public void goToNextTest(boolean returnTest) {
        int nrTestet = testet.length();
        // With one test left, nothing remains to pick at random, so the result decides between
        // finishing the level and retrying.
        if (nrTestet == 1) {
            /*
            This is the last remaining test.
            If returnTest is true the progress bar is filled and the end-of-level popup is shown.
            Otherwise the same test is started again.
             */
            if (returnTest) {
                // Each step is the screen width minus 83 dp split evenly over totalTestet; at 1080
                // px and density 3, (1080 - 249) / 10 gives 83 px.
                progressWidth = progresBar.getMeasuredWidth();
                progresToAdd = (width - convertDpToPx(83)) / totalTestet;
                setProgres();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        perfundoiPopUp();
                    }
                }, 500);
            } else {
                // Restarts this same activity with the same test, the current bar width and no
                // growth.
                progresToAdd = 0;
                final Intent intent = new Intent(getApplicationContext(), getClass());
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                // This screen is finished before the next one starts, so screens do not pile up on
                // the back stack.
                Selekto_Fjalet_Eduhur.this.finish();
                startActivity(intent);
            }
        } else {
            if (returnTest) {
                // remove needs API 19 and shifts later tests down by one, so the old randomIndex
                // is not reused; a new one is drawn below.
                testet.remove(randomIndex);
                progresToAdd = (width - convertDpToPx(83)) / totalTestet;
            } else {
                progresToAdd = 0;
            }
            int nextIndex = 0;
            int number_of_tests = testet.length();
            // For example, with 4 tests where index 2 is passed, 3 remain and nextInt(3) picks 0,
            // 1 or 2; after a fail all 4 stay, so the same test can come again.
            if (number_of_tests > 1) {
                Random random = new Random();
                nextIndex = random.nextInt(number_of_tests);
            } else {
                nextIndex = 0;
            }
            randomIndex = nextIndex;
            try {



                testi = testet.getJSONObject(nextIndex);
                String klasa = testi.getString("klasa");


                // The target class name is the resource prefix plus klasa + "." + klasa, so each
                // test type sits in a package named like its class, as this one does.
                className = Class.forName(getString(R.string.path_app_name) + klasa + "." + klasa);
                final Intent intent = new Intent(getApplicationContext(), className);
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                Selekto_Fjalet_Eduhur.this.finish();
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Shows the level-complete popup after the last test is passed; its button leads to endTest,
     * sometimes after an interstitial ad chosen by PopUpCounter.
     */
    private void perfundoiPopUp() {

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        final SharedPreferences.Editor edit = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE).edit();
        final SharedPreferences sharedPreferences = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", Context.MODE_PRIVATE).edit();




        int width = dm.widthPixels;
        int height = dm.heightPixels;


        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));



        final RelativeLayout relativeLayout = popupView.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = popupView.findViewById(R.id.perfundoj);

        // The full-screen, focusable popup keeps touches off the test underneath.
        final PopupWindow popUp = new PopupWindow(popupView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // When no level id is stored ("null"), the reward container is hidden, matching endTest,
        // which then skips the counters.
        if(shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){
            relativeLayout.setVisibility(View.INVISIBLE);
        }

        final PopUpCounter popUpCounter = new PopUpCounter(Selekto_Fjalet_Eduhur.this);


        if (mInterstitialAd != null) {

            // The callback is set before the button can be tapped, so closing the interstitial
            // always leads into endTest; an ad that loads after this gets it from the button.
            // Setting a callback replaces any earlier one on the same ad.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    endTest(popUp, edit, sharedPreferences, shared_level_edit, shared_level);

                }
            });
        }



        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at the first tap so endTest cannot run twice from repeated taps.
                perfundoj.setEnabled(false);
                if (popUpCounter.isReadyToShow()) {
                    if (mInterstitialAd != null) {
                        // The ad may have loaded after this popup opened, without the callback
                        // above.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                endTest(popUp, edit, sharedPreferences, shared_level_edit, shared_level);
                            }
                        });
                        mInterstitialAd.show(Selekto_Fjalet_Eduhur.this);
                    } else {
                        // Counter has hit threshold, but no interstitial is available to
                        // display. Reset counter to zero and try again next time
                        popUpCounter.resetCounter();
                        endTest(popUp, edit, sharedPreferences, shared_level_edit, shared_level);
                    }
                } else {
                    // Show event occurred, but not ready to show ad
                    endTest(popUp, edit, sharedPreferences, shared_level_edit, shared_level);
                }

            }
        });

    }
    /**
     * Closes the popup, records the hearts, and for a known level marks
     * isReady_<id><Activity_string> false and raises the mjalta_ and copeza_ counters by one.
     * Unset counters default to 3 and 1, so the first time they become 4 and 2. Both editors are
     * applied before returning to the level list.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor edit, SharedPreferences sharedPreferences, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level) {
        popUp.dismiss();
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();

        if (!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {

            shared_level_edit.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);
            // Both keys use the lowercased Activity_string, so the read and the write hit the same
            // entry.
            edit.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), sharedPreferences.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);
            edit.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), sharedPreferences.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);

        }


        shared_level_edit.apply();
        edit.apply();


        final Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        Selekto_Fjalet_Eduhur.this.finish();


    }

    /**
     * Shows the correct or wrong result for 2.3 s: it animates in, hides at 2000 ms and is
     * dismissed at 2300 ms. At 3000 ms it moves on. A loss first removes one life from "diamonds"
     * and redraws the hearts.
     */
    private void showPopup(final boolean sakte) {

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        int width = dm.widthPixels;
        int height = dm.heightPixels;


        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));



        final RelativeLayout imgCorrect = popupView.findViewById(R.id.correctImg);
        final ImageView imgIcon = popupView.findViewById(R.id.img);
        final TextView saktePaSakte = popupView.findViewById(R.id.saktPaSakte);
        final PopupWindow popUp = new PopupWindow(popupView, width, height, true);

        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        int diamonds = diamonds_shared.getInt("diamonds", 0);
        if(!sakte){

            imgIcon.setImageResource(R.drawable.aaa_incorrect_icon);
            imgCorrect.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktePaSakte.setText(getString(R.string.fjala_gabim));
            saktePaSakte.setTextColor(Color.parseColor("#7A0909"));
            // For example, 1 life becomes 0 here, setUpLives(0) empties all hearts, and the branch
            // below opens the video popup.
            diamonds--;
            diamonds_shared.edit().putInt("diamonds", diamonds).apply();
            setUpLives(diamonds);

        }

        // show the image and text, then hide them after 2s
        imgCorrect.startAnimation(animation);
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imgCorrect.startAnimation(anim);
            }
        }, 2000);


        // close the popup once the hide animation is over
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        }, 2300);


        // The check uses the stored count whatever the result, so a win while the count is already
        // 0 also leads to the video popup.
        if (diamonds < 1) {
            // No lives left: offer the rewarded video after 3s
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    showVideoPopup();
                }
            }, 3000);


        } else {

            // Move on to the next test after 3s
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextTest(sakte);
                }
            }, 3000);

        }









    }

    /**
     * Offers a rewarded video to regain a life, or a way back to the level list. Storing the
     * button in the video field lets the ad-load callbacks enable or grey it later.
     */
    private void showVideoPopup() {

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));


        video = popupView.findViewById(R.id.video_button);
        Button back = popupView.findViewById(R.id.back_button);

        // Without a loaded ad the button starts greyed and disabled; onRewardedVideoAdLoaded
        // enables it when the load started here succeeds.
        if (rewardedVideoAd == null) {
            video.setEnabled(false);
            video.setAlpha((float) 0.4);
            loadRewardedVideoAd();
        } else {

            // Loading the animation from the xml file
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(animation);
            video.setAlpha((float) 1);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(popupView, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                // showAd returns false only when no ad is loaded, and then a new load is started.
                if (!showAd()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });


        // Leaves without a video; the life count stays as it is, and only the hearts_finished_
        // entry is saved.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();
                final Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
                startActivity(intent);
                Selekto_Fjalet_Eduhur.this.finish();
            }
        });



    }

    /**
     * Removing the pending handler steps stops popups or navigation from running on a destroyed
     * activity; the three players are then released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
    }

    /**
     * The system back key opens the same confirmation dialog as the on-screen exit button.
     */
    @Override
    public void onBackPressed() {
        exit_test();
    }

    public void exit_test_onclick(View v) {
        click_inapp.start();
        exit_test();
    }

    /**
     * Asks whether to leave the test. Yes cancels the pending steps and returns to the level list,
     * possibly after an interstitial; No only closes the dialog.
     */
    public void exit_test() {

        View layoutView = LayoutInflater.from(Selekto_Fjalet_Eduhur.this).inflate(R.layout.close_level, null);
        final AlertDialog deleteDialog =  new AlertDialog.Builder(Selekto_Fjalet_Eduhur.this).create();

        deleteDialog.setView(layoutView);
        Button yes  = layoutView.findViewById(R.id.yes);
        Button no  = layoutView.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops pending steps such as the result popup or goToNextTest from firing while
                // the player leaves.
                handler.removeCallbacksAndMessages(null);
                click_inapp.start();

                final PopUpCounter popUpCounter = new PopUpCounter(Selekto_Fjalet_Eduhur.this);

                // Set before the ad may show, so closing it loads a new interstitial and then
                // leaves through goBack.
                if (mInterstitialAd != null) {

                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            loadPopUpAds();
                            goBack(deleteDialog);
                        }
                    });
                }


                if (popUpCounter.isReadyToShow()) {
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(Selekto_Fjalet_Eduhur.this);
                    } else {
                        // Counter has hit threshold, but no interstitial is available to
                        // display. Reset counter to zero and try again next time
                        popUpCounter.resetCounter();
                        goBack(deleteDialog);
                    }
                } else {
                    // Show event occurred, but not ready to show ad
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
     * Saves the hearts for this level, closes the dialog and returns to Nivelet_Activity with the
     * stored Activity_string.
     */
    private void goBack(AlertDialog deleteDialog) {

        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();
        deleteDialog.dismiss();
        final Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        Selekto_Fjalet_Eduhur.this.finish();
    }

    /**
     * Loads a rewarded ad asynchronously into rewardedVideoAd. A load updates the video button,
     * and a failure greys it and, once the button exists, starts another load.
     */
    public void loadRewardedVideoAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, getApplicationContext().getString(R.string.ad_rewarded_id),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedVideoAd = ad;
                        onRewardedVideoAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        rewardedVideoAd = null;
                        onRewardedVideoAdClosed();
                    }
                });

    }

    /**
     * Shows the ad if one is loaded and returns whether it did; the reward callback restores a
     * life and starts a new load.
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
            return  true;
        }

        return false;
    }

    /**
     * Sets lives to exactly 1, not one more, then restarts this activity with its original Intent,
     * so the same test and progress values are used again.
     */
    private void onRewarded() {
        // Reward the user with one life and restart the test
        diamonds_shared.edit().putInt("diamonds", 1).apply();
        setUpLives(1);
        videoPopUp.dismiss();
        startActivity(getIntent());
        Selekto_Fjalet_Eduhur.this.finish();

    }

    /**
     * The re-enable runs on a separate Handler 500 ms later; the loop repeats the same call once
     * for each child of relativi_kryesor.
     */
    public void not_clickableView() {


        disableEnableControls(false, fjalitContainer);

        // Re-enable the word buttons after 500ms
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                for(int j = 0; j <relativi_kryesor.getChildCount(); j++){
                    disableEnableControls(true, fjalitContainer);
                }

            }
        }, 500);
    }

    /**
     * Walks the view tree depth first, setting enabled on every descendant, not only the direct
     * children.
     */
    private void disableEnableControls(boolean enable, ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

    /**
     * Runs after a failed load. When the video popup has created its button, it greys the button
     * and tries loading again.
     */
    private void onRewardedVideoAdClosed() {

        if(video != null) {
            video.setEnabled(false);
            video.setAlpha((float) 0.4);
            loadRewardedVideoAd();
        }
    }

    /**
     * Runs after a load succeeds. When the video button exists, it bounces it and makes it
     * tappable; before the popup opens there is no button yet.
     */
    private void onRewardedVideoAdLoaded() {

        if(video != null) {
            // Loading the animation from the xml file
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(animation);
            video.setAlpha((float) 1);
            video.setEnabled(true);

        }
    }



}
