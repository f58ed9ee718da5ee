/*
 * Runs one find-the-misplaced-word quiz screen: it reads the remaining tests as JSON from its
 * launching Intent, takes the sentence, the wrong word and a try count from the test at the given
 * index, and lays each word out as a tappable tile. Tapping the wrong word, or using up the tries,
 * leads through a timed result popup to the next test, a retry, an end-of-level popup or, when the
 * stored lives reach zero, a rewarded-video offer. Lives live in the "diamonds" preference and are
 * mirrored by three heart images, while level progress and rewards go to the "shared_level" and
 * "toolbar_memory" preferences. Interstitial and rewarded ads load on start and are shown at exit
 * points, and the delayed result steps run on one Handler that leaving the screen clears.
 */
package com.example.meso.Nivelet.Cila_Fjale_Eshte_Vendosur_Gabim;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cila_Fjale_Eshte_Vendosur_Gabim extends AppCompatActivity {

    /**
     * fjalia is the whole sentence shown as tiles; fjalaEgabuar is the word the user must find,
     * matched ignoring case.
     */
    String fjalia = null,fjalaEgabuar=null;
    /**
     * The tile whose text matches the wrong word; with duplicates the last matching tile is kept.
     */
    TextView fjalaSakte;
    /**
     * Tests still to do in this level, passed from screen to screen as a JSON string; a correct
     * answer removes the current one before moving on.
     */
    JSONArray testet;
    JSONObject testi;
    RelativeLayout relativi_kryesor,fjaliaContainer,banner;
    Dialog next_text_layout;
    String []fjalaEndare;
    /**
     * progressWidth is the bar's width on arrival and progresToAdd the pixels to grow it by;
     * numberOfHeartsFinished mirrors the last count shown by setUpLives and is saved as the
     * level's hearts on leaving.
     */
    private int totalTestet,width,px,progresToAdd,progressWidth,numberOfHeartsFinished=0;
    /**
     * Index into testet of the test this screen shows.
     */
    int randomIndex;
    private SharedPreferences shared_level,diamonds_shared;
    Class className;
    Animation slide_from_top,click_icon;
    MediaPlayer click_inapp,correct_inapp,incorrect_inapp;
    // Carries the answer's delayed steps, so that leaving the screen can cancel them.
    private final Handler handler = new Handler();
    private Button video;
    private RewardedAd rewardedVideoAd;
    private InterstitialAd mInterstitialAd;
    PopupWindow videoPopUp;
    /**
     * Wrong taps left before the test counts as failed; the test's JSON replaces this value, and
     * it picks the aaa_flower_<n> drawable shown.
     */
    int count_flower = 5;
    /**
     * Running x and y offsets, in pixels, used while placing word tiles.
     */
    private int leftM = 0,topM = 0;

    ImageView flower_icon;
    private FrameLayout progresBar;
    /**
     * Set once a result is due, so taps arriving after that are ignored.
     */
    Boolean finish_test = false;
    private ImageView heartOne,heartTwo,heartThree;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_cila_eshte_vendosur_gabim);
        shared_level = getSharedPreferences("shared_level",MODE_PRIVATE);
        createBanner();
        // Order matters here: the Intent extras must be read before the test is parsed, since
        // parsing needs testet and randomIndex; fjalia must be set before it is split; width and
        // fjaliaContainer must exist before tiles are placed; and the heart views before
        // setUpLives.
        width = getWidth();
        getIntentVariables();
        get_data_from_json();
        setProgres();
        fjaliaContainer = findViewById(R.id.fjaliaContainer);
        flower_icon = findViewById(R.id.flower_icon);
         heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);
        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower,"drawable",getPackageName()));
        click_icon = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);
        // Splits on single spaces, so words keep any attached punctuation and a double space
        // yields an empty tile.
        fjalaEndare = fjalia.split(" ");
        diamonds_shared = getSharedPreferences("diamonds_shared",MODE_PRIVATE);
        int diamonds = diamonds_shared.getInt("diamonds",0);
        // Lives come from the stored diamonds count, 0 when none has been saved.
        setUpLives(diamonds);
        ArrayList<String> lista = new ArrayList<String>();
        Collections.addAll(lista, fjalaEndare);
        Collections.shuffle(lista);
        krijoButonat();
        leftM = 0;
        topM = 0;
        next_text_layout = new Dialog(this);
        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        slide_from_top = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        relativi_kryesor.startAnimation(slide_from_top);
        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);
        // Both ads load in the background; their fields stay null until the callbacks fill them,
        // and each place that shows an ad checks for null first.
        loadRewardedVideoAd();
        loadPopUpAds();

    }
    /**
     * Keeps the loaded interstitial in mInterstitialAd, or null when loading fails, so the later
     * show sites can test for it.
     */
    private void loadPopUpAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,getString(R.string.popup_id), adRequest,
                new InterstitialAdLoadCallback() {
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
     * Adds a new AdView to the banner container and lets BannerAd load it using the default
     * display.
     */
    private void createBanner(){
        banner = findViewById(R.id.banner);
        AdView mAdView = new AdView(this);
        BannerAd banner_class = new BannerAd(this,mAdView);
        Display display = getWindowManager().getDefaultDisplay();
        banner.addView(mAdView);
        banner_class.loadBanner(display);
    }
    /**
     * Maps the lives count to the three heart images, filling from the right: 1 fills only
     * heartThree, 2 fills heartTwo and heartThree. Counts outside 0 to 3 match no case and leave
     * both the images and numberOfHeartsFinished as they were.
     */
    private void setUpLives(int diamonds){
        switch (diamonds){
            case 0:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life_used);
                numberOfHeartsFinished=0;
                break;
            case 1:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished=1;
                break;
            case 2:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished=2;
                break;
            case 3:
                heartOne.setImageResource(R.drawable.aaa_life);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished=3;
                break;
        }

    }
    /**
     * Sets the bar straight to the width it had on the previous screen, then after 200 ms hands
     * AnimateProgress the start and end widths, for example 300 and 300 + 213 = 513 px. The delay
     * is posted on its own Handler, not the shared one.
     */
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        params.width=progressWidth;
        progresBar.setLayoutParams(params);
        final AnimateProgress anim = new AnimateProgress(progresBar);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                anim.setProgres(progressWidth,(progressWidth+progresToAdd));
            }
        },200);
    }
    /**
     * Reads the state the previous screen passed on; a missing int extra becomes 0, and a Testet
     * string that is not valid JSON is logged, leaving testet null.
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
     * Screen width in pixels from the default display, the width budget for tile layout and for
     * the progress step.
     */
    public int getWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }
    /**
     * Converts dp to whole pixels by truncation: at density 2.75, 65 dp gives 178.75, returned as
     * 178. The result is also left in px.
     */
    public int convertDpToPx(int p) {
        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p, getResources().getDisplayMetrics());
        return px;
    }
    /**
     * Places one TextView per word in fjaliaContainer by hand, tracking x in leftM and y in topM.
     * Each tile is measured unconstrained to learn its size and placed after the previous one;
     * when the room left, width minus 65 dp minus leftM, is not more than the tile's width, a new
     * row starts at 5 dp and moves down by the tile height plus 5 px. Example at 1080 px and
     * density 2.75: room is 1080 - 178 - 13 = 889, a 200 px tile fits with leftMargin 15, and
     * leftM becomes 213.
     */
    public void krijoButonat(){
        int margina = convertDpToPx(3);
        leftM = convertDpToPx(5);
        for(int i=0;i<fjalaEndare.length;i++){
            RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            final TextView fjala = new TextView(this);
            fjala.setText(fjalaEndare[i]);
            // Padding is twice the 3 dp margin on every side.
            fjala.setPadding(margina+margina,margina+margina,margina+margina,margina+margina);
            fjala.setBackgroundResource(R.drawable.aaa_fjalia_gabim_bg);
            // Measuring with 0, 0 (unspecified) gives the tile's natural size before it is laid
            // out, needed for the wrap test.
            fjala.measure(0, 0);
            if( fjalaEndare[i].equalsIgnoreCase( fjalaEgabuar ) )
                fjalaSakte = fjala;
            int buttonWidth = fjala.getMeasuredWidth();
            // wrap to a new line when the word does not fit in the remaining width
            if(  (width-convertDpToPx(65)-leftM ) <= buttonWidth){
                leftM = convertDpToPx(5);
                topM+=fjala.getMeasuredHeight()+5;

            }
            // The extra 2 px separates neighbouring tiles.
            params.leftMargin = leftM+2 ;
            params.topMargin = topM;
            fjala.setLayoutParams(params);
            leftM += buttonWidth;
            fjala.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(finish_test)
                        return;
                    // Disables every tile for 500 ms so a second tap cannot land while this one is
                    // being judged.
                    not_clickableView();
                    fjala.startAnimation(click_icon);
                    TextView clicked_item = (TextView) view;
                    clicked_item.setTextColor(Color.WHITE);
                    // Correct only when the tapped text equals the wrong word ignoring case; the
                    // result popup follows after 500 ms, and finish_test then blocks further taps.
                    if( clicked_item.getText().toString().equalsIgnoreCase( fjalaEgabuar ) ){
                        correct_inapp.start();
                        clicked_item.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showPopup(true);
                                finish_test=true;
                            }
                        },500);
                    }else{
                        incorrect_inapp.start();
                        clicked_item.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                        // Each wrong tap costs one flower; at zero or below the test fails and the
                        // result popup follows after 500 ms, otherwise the icon shows the new
                        // count and bounces.
                        count_flower--;
                        if(count_flower <= 0){
                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0","drawable",getPackageName()));
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showPopup(false);
                                    finish_test=true;
                                }
                            },500);
                        }else{
                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower,"drawable",getPackageName()));
                            flower_icon.startAnimation(click_icon);
                        }
                    }
                }
            });
            fjaliaContainer.addView(fjala);
        }
        fjaliaContainer.setGravity(Gravity.CENTER);
    }
    /**
     * Reads the current test: the sentence from the first string of pyetja, the wrong word from
     * the first string of pergjigjja_e_sakte, and the try count. A JSON error is logged and the
     * fields not yet read keep their earlier values.
     */
    public void get_data_from_json(){
        try {
            JSONObject test = testet.getJSONObject(randomIndex);
            // Each array holds one string, read as it is, so a quote or slash shows as itself.
            // Example: ["Une shkoj"] gives Une shkoj.
            String pyetja = test.getJSONArray("pyetja").getString(0);
            String pergjigja = test.getJSONArray("pergjigjja_e_sakte").getString(0);
            fjalia = pyetja;
            fjalaEgabuar = pergjigja;
            count_flower = test.getInt("count_flower");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Covers the screen with the correct or incorrect popup. A wrong result also takes one life
     * from the stored diamonds and redraws the hearts. Then, on the shared handler, the hide
     * animation starts at 2000 ms, the popup closes at 2300 ms, and at 3000 ms comes the next
     * step: the video offer if lives are below 1, else goToNextTest. Example: 2 lives and a fail
     * leave 1, so the next test follows; 1 life leaves 0, so the video offer follows.
     */
    private void showPopup(final boolean isCorrect) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final Animation  correctIncorrect = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);
        int width  = displayMetrics.widthPixels;
        int height  = displayMetrics.heightPixels;
        //initialize pop up window layout
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));
        //get container in case of incorrect answer
        final RelativeLayout imgContainer = layout.findViewById(R.id.correctImg);
        final ImageView img = layout.findViewById(R.id.img);
        final TextView message = layout.findViewById(R.id.saktPaSakte);
        final PopupWindow popUp = new PopupWindow(layout, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        int diamonds = diamonds_shared.getInt("diamonds",0);
        if(!isCorrect){
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            message.setText(getString(R.string.fjala_gabim));
            message.setTextColor(Color.parseColor("#7A0909"));
            diamonds--;
            diamonds_shared.edit().putInt("diamonds",diamonds).apply();
            setUpLives(diamonds);
        }
        imgContainer.startAnimation(correctIncorrect);
        final Animation imgHide = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imgContainer.startAnimation(imgHide);
            }
        },2000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        },2300);
        if(diamonds < 1){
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
                    goToNextTest(isCorrect);
                }
            },3000);
        }
    }

    /**
     * Decides what follows the result. With one test left, success grows the bar one step and
     * opens the end-of-level popup 500 ms later, while failure restarts this screen on the same
     * test with no growth. With more tests, success removes the current one and sets a step of
     * (width - 83 dp) / totalTestet, for example (1080 - 228) / 4 = 213 px, while failure keeps it
     * and adds 0. A random remaining test is then chosen, so a failure can pick the same test
     * again.
     */
    public void goToNextTest(boolean sakte){

        if(testet.length() == 1 ){
            if(sakte){
                // The bar's current width becomes the start of the growth animation.
                progressWidth = progresBar.getMeasuredWidth();
                progresToAdd = (width-convertDpToPx(83))/totalTestet;
                setProgres();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();
                    }
                },500);
            }else{
                progresToAdd = 0;
                Intent intent = new Intent(getApplicationContext(),getClass());
                intent.putExtra("Testet",testet.toString());
                intent.putExtra("randomIndex",randomIndex);
                intent.putExtra("progressWidth",progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd",progresToAdd);
                intent.putExtra("totalTestet",totalTestet);
                // Restarts this screen with the same extras, carrying the bar's current width.
                finish();
                startActivity(intent);
            }

        }else{
            int progress = 0;
            if(sakte){
                testet.remove(randomIndex);
                progress = (width-convertDpToPx(83))/totalTestet;
            }
            Random randomGenerator = new Random();
            if(testet.length() <= 1)
                randomIndex = 0;
            else
                randomIndex = randomGenerator.nextInt(testet.length());
            progresToAdd = progress;
            try {
                testi = testet.getJSONObject(randomIndex);
                // The next screen's class is built from the test's klasa value, used as both the
                // package segment and the class name under path_app_name. Any failure here is
                // logged and this screen stays open, since finish() is reached only after the
                // class resolves.
                className = Class.forName(getString(R.string.path_app_name)+testi.getString("klasa") + "."+testi.getString("klasa"));
                Intent intent = new Intent(getApplicationContext(),className);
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

    /**
     * Shows the end-of-level popup, hiding the reward container when no niveli_id is stored. If
     * PopUpCounter reports an ad is due and an interstitial is loaded, the ad is shown and endTest
     * runs when it is dismissed; otherwise endTest runs at once.
     */
    private void perfundoiPopUp() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final Animation  correctIncorrect = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);
        final SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory",MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory",MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level",MODE_PRIVATE).edit();
        int width  = displayMetrics.widthPixels;
        int height  = displayMetrics.heightPixels;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));
        final RelativeLayout mjaltaContainer = layout.findViewById(R.id.mjaltaContainer);
        Button perfundoBtn = layout.findViewById(R.id.perfundoj);
        final PopupWindow popUp = new PopupWindow(layout, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        String niveli_id = shared_level.getString("niveli_id","null");
        if(niveli_id.equalsIgnoreCase("null"))
            mjaltaContainer.setVisibility(View.INVISIBLE);
        final PopUpCounter popUpCounter = new PopUpCounter(this);
        if (mInterstitialAd != null) {
            // Covers an ad that was already loaded when the popup opened.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                }
            });
        }
        perfundoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so repeated taps cannot run endTest or show the ad twice.
                view.setEnabled(false);
                if(popUpCounter.isReadyToShow()){
                    if (mInterstitialAd != null) {
                        // An ad that loaded after the popup opened has no callback yet.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                            }
                        });
                        mInterstitialAd.show(Cila_Fjale_Eshte_Vendosur_Gabim.this);
                    } else {
                        // No ad to show, so the counter is reset and the level still ends.
                        popUpCounter.resetCounter();
                        endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                    }
                }else{
                    endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                }
            }
        });
    }
    /**
     * Saves the hearts count under the level id; for a known level it also clears that level's
     * isReady flag and adds one to its mjalta and copeza counters, read with defaults 3 and 1, so
     * a first finish stores 4 and 2. Both editors are applied before returning to the level list
     * with the same Activity_string.
     */
    private void  endTest(PopupWindow popUp,SharedPreferences.Editor shared_toolbar_edit,SharedPreferences shared_toolbar,SharedPreferences.Editor shared_level_edit,SharedPreferences shared_level){
        popUp.dismiss();
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();
        if(!shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            shared_level_edit.putBoolean("isReady_"+shared_level.getString("niveli_id","null")+shared_level.getString("Activity_string","null"),false);
            shared_toolbar_edit.putInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar.getInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),3)+1);
            shared_toolbar_edit.putInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar.getInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),1)+1);
        }
        shared_level_edit.apply();
        shared_toolbar_edit.apply();
        Intent intent;
        intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));

        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
    }

    @Override
    public void onBackPressed() {
        exit_test();
    }
    @SuppressLint("ResourceAsColor")
    private void showVideoPopup() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width  = displayMetrics.widthPixels;
        int height  = displayMetrics.heightPixels;

        //initialize rewarded video pop up window
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));
        video = layout.findViewById(R.id.video_button);
        Button backButton = layout.findViewById(R.id.back_button);

        if (rewardedVideoAd == null ){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }else{
            Animation moveButton = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(moveButton);
            video.setAlpha(1f);
            video.setEnabled(true);
        }
        videoPopUp = new PopupWindow(layout, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                if(!showAd()){
                    // No ad ready, so the user is told and another load starts.
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();
                Intent intent;
                intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
                startActivity(intent);
                finish();
            }
        });
    }
    public void exit_test_onclick(View v){
        click_inapp.start();
        exit_test();
    }
    /**
     * Asks whether to leave the level. Leaving clears pending result steps and goes back through
     * goBack, after an interstitial when PopUpCounter reports one is due and one is loaded; once
     * that ad closes a new interstitial is requested. Staying only closes the dialog.
     */
    public void exit_test(){
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.close_level,null);
        final AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
        deleteDialog.setView(dialogView);
        Button close_level = dialogView.findViewById(R.id.yes);
        Button keep_test = dialogView.findViewById(R.id.no);

        close_level.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The answer's pending steps must not open the next test once the user has left.
                handler.removeCallbacksAndMessages(null);
                click_inapp.start();
                final PopUpCounter popUpCounter = new PopUpCounter(Cila_Fjale_Eshte_Vendosur_Gabim.this);
                if (mInterstitialAd != null) {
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
                        mInterstitialAd.show(Cila_Fjale_Eshte_Vendosur_Gabim.this);
                    } else {
                        popUpCounter.resetCounter();
                        goBack(deleteDialog);
                    }
                }else{
                    goBack(deleteDialog);
                }
            }
        });
        keep_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                click_inapp.start();
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    /**
     * Saves the hearts count under the current level id, closes the dialog and returns to the
     * level list for the stored Activity_string.
     */
    private void goBack(AlertDialog deleteDialog) {
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();
        deleteDialog.dismiss();
        Intent intent;
        intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }

    /**
     * Stores the loaded ad and refreshes the video button, or on failure clears the field and dims
     * the button. Once the video popup has created the button, each failed load starts another
     * load.
     */
    public void loadRewardedVideoAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, getApplicationContext().getString(R.string.ad_rewarded_id) , adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedVideoAd = ad;
                        onRewardedVideoAdLoaded();
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        rewardedVideoAd = null;
                        onRewardedVideoAdClosed();
                    }
                });
    }

    /**
     * Returns false when no ad is loaded so the caller can report it and reload.
     */
    public boolean showAd(){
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
     * A watched video restores one life, then restarts this screen with its original Intent, so
     * the same test, bar width and step are used again.
     */
    private void onRewarded() {
        diamonds_shared.edit().putInt("diamonds",1).apply();
        setUpLives(1);
        videoPopUp.dismiss();
        startActivity(getIntent());
        finish();
    }
    /**
     * Re-enables the tiles after 500 ms. The loop repeats the same call once per child of
     * relativi_kryesor, and each pass sets the same state.
     */
    public void not_clickableView(){
        disableEnableControls(false, fjaliaContainer);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int numberOfChildrens = relativi_kryesor.getChildCount();
                for( int i=0;i<numberOfChildrens;i++){
                    disableEnableControls(true, fjaliaContainer);
                }
            }
        },500);
    }
    /**
     * Walks the view tree depth-first, setting the enabled state on every descendant but not on vg
     * itself.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup)child);
            }
        }
    }
    /**
     * video stays null until showVideoPopup runs, so before then a failed load only clears the ad
     * field.
     */
    private void onRewardedVideoAdClosed() {
        if(video != null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }
    }
    /**
     * Lights up and animates the video button if the video popup has already created it.
     */
    private void onRewardedVideoAdLoaded() {
        if(video != null){
            Animation moveButton = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(moveButton);
            video.setAlpha(1f);
            video.setEnabled(true);
        }
    }
}
