/*
 * Runs one drag-and-drop question: a word is shown with three images, and the player drags the
 * matching image onto a target frame. onCreate reads the question list, the chosen index and the
 * progress values from the launching Intent, fills in the word and the shuffled images, and shows
 * lives from the stored "diamonds" count. A drop is judged by comparing the dragged frame's tag
 * with the target's tag. A result popup then runs on timed handler callbacks that either offer a
 * rewarded video when lives run out or call goToNextTest. goToNextTest hands the remaining list,
 * the next index and the progress forward by Intent to the next question's activity, or ends the
 * level through perfundoiPopUp and endTest, which update SharedPreferences and return to
 * Nivelet_Activity.
 */
package com.example.meso.Nivelet.Terhiq_Foton_Mbi_Fjale;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import androidx.core.content.res.ResourcesCompat;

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
 * Expects the Intent extras "Testet" (a JSON array string of questions), "randomIndex",
 * "progressWidth", "progresToAdd" and "totalTestet", and passes the same extras on to whichever
 * activity comes next.
 */
public class Terhiq_Foton_Mbi_Fjale extends AppCompatActivity {

    /**
     * Pixel width the progress bar starts at for this question, as handed over by the previous
     * question.
     */
    private int progressWidth;
    /**
     * Extra pixels the bar animates onto progressWidth; zero when the previous answer was wrong.
     */
    private int progresToAdd;
    /**
     * Number of questions in the whole level, used as the divisor for each progress step, so it
     * must be nonzero whenever a correct answer computes a step.
     */
    private int totalTestet;
    private float px;
    /**
     * Mirrors the lives that setUpLives last drew; it is saved under a hearts_finished_ key
     * whenever the player leaves the level.
     */
    private int numberOfHeartsFinished = 0;


    private TextView fjala;
    private ArrayList<String> fotot;
    /**
     * Name of the correct image; it also becomes the drop target's tag, and the image frames are
     * tagged with their own names so a drop is judged by string equality.
     */
    private String pergjigjaSakte;
    private FrameLayout esakteContainer;

    RelativeLayout relativi_kryesor;
    Animation slide_from_top;
    Animation anim_sound;
    private int width = 0;


    private Button video;

    private ImageView heartOne;
    private ImageView heartTwo;
    private ImageView heartThree;

    private ImageView foto_1, foto_2, foto_3;
    private FrameLayout foto1, foto2, foto3;


    /**
     * Questions still to answer in this level; a question is removed only after a correct answer.
     */
    private JSONArray testet;
    private JSONObject testi;
    /**
     * Position in testet of the question shown now.
     */
    private int randomIndex;
    private Class className;
    private FrameLayout progresBar;
    private TextView  diamonds;
    private float initialProgress = 0;

    Boolean finish_test = false;

    MediaPlayer click_inapp;
    MediaPlayer correct_inapp;
    MediaPlayer incorrect_inapp;

    /**
     * Holds the "diamonds" lives count and the per-level hearts_finished_ values.
     */
    private SharedPreferences diamonds_shared;
    /**
     * Holds "niveli_id" and "Activity_string", which name the current level and the screen to
     * return to.
     */
    private SharedPreferences shared_level;

    /**
     * Null until a rewarded ad has loaded, and set back to null once it is shown or fails to load.
     */
    private RewardedAd rewardedVideoAd;
    PopupWindow videoPopUp;

    private RelativeLayout banner;
    /**
     * Null until an interstitial has loaded; every caller checks it before use.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Every delayed step except the progress animation is posted here, so
     * removeCallbacksAndMessages(null) in onDestroy and in the exit dialog cancels the pending
     * popups and navigation.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_terhiq_fjalen_mbi_foto);

        shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);

        createBanner();
        // getScreenWidth must run before any answer is judged, because goToNextTest derives the
        // progress step from width.
        getScreenWidth();
        // getIntentVariables must come before setProgres, which reads progressWidth and
        // progresToAdd.
        getIntentVariables();
        setProgres();
        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        slide_from_top = AnimationUtils.loadAnimation(this,R.anim.fade_activity);
        relativi_kryesor.startAnimation(slide_from_top);

        fjala = findViewById(R.id.terhiqfotonFjala);

        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);


        // Needs fjala already found because it sets the word text, and it must run before
        // krijoFototDheFjalen, which reads fotot entries 0 to 2.
        get_data_from_json();

        krijoFototDheFjalen();
        // Set only after both calls above, since they create pergjigjaSakte and esakteContainer;
        // the drop listener compares against this tag.
        esakteContainer.setTag(pergjigjaSakte);

        diamonds_shared = getSharedPreferences("diamonds_shared", MODE_PRIVATE);
        int diamonds_int = diamonds_shared.getInt("diamonds", 0);
        // A stored count outside 0 to 3 matches no case, so the hearts keep their layout images
        // and numberOfHeartsFinished stays 0.
        setUpLives(diamonds_int);

        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        slide_from_top = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        // anim_sound is loaded only here and played on the dragged view when it is dropped.
        anim_sound = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);
        relativi_kryesor.startAnimation(slide_from_top);

        // The three players live for the whole activity and are released in onDestroy.
        click_inapp =  MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp =  MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp =  MediaPlayer.create(this, R.raw.button_incorrect_inapp);
        // Both ad types start loading now so that one may be ready by the time a result or the
        // exit dialog needs it.
        loadRewardedVideoAd();
        loadPopUpAds();
    }

    //=================================================== ADS SETTINGS ===================================================
    private void loadPopUpAds() {
        // Loading is asynchronous, so mInterstitialAd stays null until the callback runs, and a
        // failed load leaves it null.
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
     * Adds a new AdView into the banner layout, then BannerAd loads an ad sized for the default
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
    //==================================================== END ADS================================================

    private void setUpLives(int diamondCount){
        // Fills hearts from the right. For example, a count of 2 shows the first heart as used and
        // the second and third as full, and sets numberOfHeartsFinished to 2.
        switch (diamondCount) {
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
     * Sets the bar to progressWidth at once, then after 200 ms animates it to progressWidth +
     * progresToAdd. For example, 300 and 60 animate from 300 to 360 pixels.
     */
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.width = progressWidth;
        progresBar.setLayoutParams(params);

        AnimateProgress anim = new AnimateProgress(progresBar);
        // A fresh Handler is used here rather than the field, so the exit dialog's and onDestroy's
        // cancel calls do not stop this animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                anim.setProgres(progressWidth, progressWidth + progresToAdd);
            }
        },200);

    }

    public void getIntentVariables() {
        Intent i = getIntent();

        try {
            // If the extra is missing or is not a JSON array, the exception is printed and testet
            // stays null.
            testet = new JSONArray(i.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each number defaults to 0 when the extra is absent, for example on a first launch
        // without progress.
        randomIndex = i.getIntExtra("randomIndex", 0);
        progressWidth = i.getIntExtra("progressWidth",0);
        progresToAdd = i.getIntExtra("progresToAdd",0);
        totalTestet = i.getIntExtra("totalTestet",0);
    }

    /**
     * Converts density-independent pixels to whole screen pixels, truncating. For example, 83 dp
     * at density 3 gives 249.
     */
    public int convertDpToPx(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void getScreenWidth(){
        //Screen width
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Full screen width in pixels; goToNextTest takes 83 dp off it and splits the rest across
        // totalTestet questions.
        width = outMetrics.widthPixels;
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
    }

    /**
     * Merr nga json ate cka perkon variablat dhe triperkon variablat qe jan arrayList
     */
    public void get_data_from_json(){
        // Rebuilt on each call, so the images come only from the current question.
        fotot = new ArrayList<>();

        try {

            // A local variable that shadows the testi field; the field is not set here.
            JSONObject testi = testet.getJSONObject(randomIndex);


            JSONArray pyetja = testi.getJSONArray("pyetja");
            String pyetjaString = pyetja.toString();

            JSONArray foto_sakte = testi.getJSONArray("foto_sakt");
            String foto_sakte_string = foto_sakte.toString();

            JSONArray foto_pasakte = testi.getJSONArray("foto_pasakt");



            //get correct photo
            String tempPyetjaSakte = foto_sakte_string.substring(2, foto_sakte_string.length() - 2);
            pergjigjaSakte = tempPyetjaSakte;
            fotot.add(tempPyetjaSakte);


            //get question
            String tempPyetja = pyetjaString.substring(2, pyetjaString.length() - 2);
            fjala.setText(tempPyetja);

            //get incorrect photos
            for (int i = 0; i < foto_pasakte.length(); i++) {
                // The wrong image names are added as they are; krijoFototDheFjalen uses only the
                // first three entries after shuffling.
                fotot.add(foto_pasakte.get(i).toString());
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shuffling keeps the correct image from always landing in the first frame. It runs even
        // when parsing failed, in which case fotot holds whatever was added before the exception.
        Collections.shuffle(fotot);
    }

    public void krijoFototDheFjalen(){
        foto_1 = findViewById(R.id.terhiq_foto_1);
        foto_2 = findViewById(R.id.terhiq_foto_2);
        foto_3 = findViewById(R.id.terhiq_foto_3);

        foto1 = findViewById(R.id.foto_1_frame);
        foto2 = findViewById(R.id.foto_2_frame);
        foto3 = findViewById(R.id.foto_3_frame);

        // Each frame's tag is its image name, which is what the drop check compares. At least
        // three names are required, or get throws.
        foto1.setTag(fotot.get(0));
        foto2.setTag(fotot.get(1));
        foto3.setTag(fotot.get(2));


        setFotoImage(foto_1, fotot.get(0));
        setFotoImage(foto_2, fotot.get(1));
        setFotoImage(foto_3, fotot.get(2));

        esakteContainer = findViewById(R.id.fjalaEsakteTerhiq);

        setFotoListeners();

    }

    /**
     * Disabled views no longer deliver touch events to their OnTouchListener, so after one drop no
     * new drag can start on any image.
     */
    public void disable_button() {
        foto_1.setEnabled(false);
        foto_2.setEnabled(false);
        foto_3.setEnabled(false);

        foto1.setEnabled(false);
        foto2.setEnabled(false);
        foto3.setEnabled(false);

    }


    public void setFotoImage(ImageView img, String fotoEmri){

        // Resolves the drawable by its name at run time; getIdentifier returns 0 when no drawable
        // has that name.
        int resID = getResources().getIdentifier("@drawable/" + fotoEmri,
                null , getPackageName());

        img.setImageDrawable(ResourcesCompat.getDrawable(getResources(),resID,null));

    }

    /**
     * Only the three frames start drags and only the target frame listens for drops, so dropping
     * anywhere else does nothing.
     */
    public void setFotoListeners(){
        foto1.setOnTouchListener(new ChoiceTouchListener());
        foto2.setOnTouchListener(new ChoiceTouchListener());
        foto3.setOnTouchListener(new ChoiceTouchListener());
        esakteContainer.setOnDragListener(new ChoiceDragListener());
    }

    /**
     * On finger down, starts a system drag with an empty ClipData and the touched frame as the
     * local state, which is how the drop listener learns which image arrived. Returning true
     * consumes the down event, and every other action returns false.
     */
    private final class ChoiceTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ClipData data = ClipData.newPlainText("", "");

                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                view.startDrag(data, shadowBuilder, view, 0);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returning true for every event, including ACTION_DRAG_STARTED, is what registers the target
     * for the drag so that it later receives ACTION_DROP.
     */
    private class ChoiceDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:
                    // The local state is the frame passed to startDrag in ChoiceTouchListener.
                    View view = (View) event.getLocalState();

                    view.startAnimation(anim_sound);
                    // Tags are image names, so a wrong image that shares the correct name would
                    // also count as right.
                    if (view.getTag().equals(esakteContainer.getTag())) {

                        view.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                        correct_inapp.start();

                        disable_button();

                        // The 500 ms delay lets the colour change and sound play before the
                        // full-screen result popup covers them.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                showPopup(true);

                                finish_test = true;

                            }
                        }, 500);


                    }else{
                        view.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                        incorrect_inapp.start();

                        disable_button();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                showPopup(false);


                                finish_test = true;

                            }
                        }, 500);


                    }


                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * With only one question left, a correct answer grows the bar and ends the level, while a
     * wrong one relaunches this activity on the same question with no progress added. With more
     * questions left, a correct answer removes the current one and the next question is picked at
     * random from the rest.
     */
    public void goToNextTest(boolean isCorrect) {
        if(testet.length() == 1) {

            if (isCorrect) {
                // Starts from the bar's current on-screen width, so the final step adds to
                // whatever width has been reached.
                progressWidth = progresBar.getMeasuredWidth();

                // For example, a width of 1080 px with 83 dp = 249 px and 5 questions gives (1080
                // - 249) / 5 = 166 px.
                progresToAdd = (width - convertDpToPx(83)) / totalTestet;
                setProgres();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();
                    }
                }, 500);

            }else{
                progresToAdd = 0;

                // getClass() reopens this same activity type with the unchanged list and index.
                Intent i = new Intent(getApplicationContext(), getClass());

                i.putExtra("Testet", testet.toString());
                i.putExtra("randomIndex", randomIndex);
                i.putExtra("progressWidth", progresBar.getMeasuredWidth());
                i.putExtra("progresToAdd", progresToAdd);
                i.putExtra("totalTestet", totalTestet);

                // Finishing before starting keeps only one question screen on the back stack.
                finish();
                startActivity(i);
            }


        }else {
            if (isCorrect) {
                // Only correctly answered questions leave the pool, so wrong ones can come up
                // again.
                testet.remove(randomIndex);
                progresToAdd = (width - convertDpToPx(83))/ totalTestet;
            }else{
                progresToAdd = 0;
            }
            Random rand = new Random();

            int jsonLength = testet.length();
            // nextInt needs a positive bound, and with a single question left the only valid index
            // is 0.
            if (jsonLength > 1) {
                randomIndex =  rand.nextInt(jsonLength);
            }else{
                randomIndex = 0;
            }


            try {
                testi = testet.getJSONObject(randomIndex);

                String name = testi.getString("klasa");

                // The class name is the path_app_name string followed by the question's "klasa"
                // value, a dot and that value again. If the key is missing or no such class
                // exists, the exception is printed and no navigation happens.
                className = Class.forName(getString(R.string.path_app_name) + name + "." +name);

                Intent nxt = new Intent(getApplicationContext(), className);

                nxt.putExtra("Testet", testet.toString());
                nxt.putExtra("randomIndex", randomIndex);
                nxt.putExtra("progressWidth", progresBar.getMeasuredWidth());
                nxt.putExtra("progresToAdd", progresToAdd);
                nxt.putExtra("totalTestet", totalTestet);

                finish();
                startActivity(nxt);


            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Shows the full-screen end-of-level popup; its button optionally shows an interstitial and
     * then calls endTest, either directly or from the ad's dismissal callback.
     */
    private void perfundoiPopUp() {
        //Screen width
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        SharedPreferences.Editor editor = getSharedPreferences("toolbar_memory", MODE_PRIVATE).edit();
        SharedPreferences shared = getSharedPreferences("toolbar_memory", MODE_PRIVATE);
        SharedPreferences.Editor shared_level_editor = getSharedPreferences("shared_level", MODE_PRIVATE).edit();


        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));
        final RelativeLayout mjaltaLevel_container = popupView.findViewById(R.id.mjaltaContainer);
        Button perfundoj = popupView.findViewById(R.id.perfundoj);

        final PopupWindow popUp = new PopupWindow(
                popupView,
                width,
                height,
                true
        );

        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // Without a stored niveli_id the lookup returns the default text "null", and the reward
        // container is hidden because endTest will not award anything.
        if (shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {
            mjaltaLevel_container.setVisibility(View.INVISIBLE);
        }

        // PopUpCounter decides whether an interstitial is due on this exit.
        final PopUpCounter popUpCounter = new PopUpCounter(this);
        if (mInterstitialAd != null) {
            // This callback is set before the button is clicked, so closing the interstitial also
            // ends the test. An ad that loads after this gets the same callback from the button.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    endTest(popUp, editor, shared, shared_level_editor, shared_level);

                }

            });
        }

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so that repeated taps cannot run endTest or show the ad more
                // than once.
                perfundoj.setEnabled(false);

                if (popUpCounter.isReadyToShow()) {
                    if (mInterstitialAd != null) {
                        // The ad may have loaded after this popup opened, without the callback
                        // above.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                endTest(popUp, editor, shared, shared_level_editor, shared_level);
                            }
                        });
                        mInterstitialAd.show(Terhiq_Foton_Mbi_Fjale.this);

                    } else {
                        // The ad was due but none had loaded, so the counter is reset and the
                        // level ends without an ad.
                        popUpCounter.resetCounter();

                        endTest(popUp, editor, shared, shared_level_editor, shared_level);

                    }
                } else {
                    endTest(popUp, editor, shared, shared_level_editor, shared_level);

                }
            }
        });


    }

    /**
     * Dismisses the popup, saves the heart count, and, when a level id is stored, marks that level
     * as not ready and raises the mjalta_ and copeza_ counters by one under the lowercased
     * Activity_string. For example, with no stored mjalta_ value, 3 + 1 = 4 is written. Both
     * editors are applied even when nothing was put, and then Nivelet_Activity opens.
     */
    private void endTest(PopupWindow popupWindow, SharedPreferences.Editor editor, SharedPreferences shared, SharedPreferences.Editor shared_level_editor, SharedPreferences shared_level) {
        popupWindow.dismiss();

        // When no level id is stored, the key ends in the text "null".
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

        if(!(shared_level.getString("niveli_id", "null").equalsIgnoreCase("null"))){

            shared_level_editor.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"),false);

            editor.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);
            editor.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);

        }
        shared_level_editor.apply();
        editor.apply();
        Intent nxt = new Intent(getApplicationContext(), Nivelet_Activity.class);

        nxt.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(nxt);
        finish();
    }

    /**
     * Shows a full-screen result overlay. The image animates in at 0 ms, animates out at 2000 ms,
     * the overlay is dismissed at 2300 ms, and the next step runs at 3000 ms.
     */
    private void showPopup(boolean isRight) {


        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        Animation correct_incorrect_anim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;


        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));

        RelativeLayout img_container = popupView.findViewById(R.id.correctImg);
        ImageView img = popupView.findViewById(R.id.img);
        TextView saktPaSakte = popupView.findViewById(R.id.saktPaSakte);

        final PopupWindow popUp = new PopupWindow(
                popupView,
                width,
                height,
                true
        );

        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // A wrong answer takes one life, stores it and redraws the hearts; a right answer leaves
        // the count as read.
        int diamondCount = diamonds_shared.getInt("diamonds",0);

        if (!isRight) {



            img.setImageResource(R.drawable.aaa_incorrect_icon);
            img_container.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
            diamondCount -= 1;

            diamonds_shared.edit().putInt("diamonds", diamondCount).apply();
            setUpLives(diamondCount);

        }

        img_container.startAnimation(correct_incorrect_anim);

        final Animation correct_incorrect_hide = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                img_container.startAnimation(correct_incorrect_hide);
            }
        }, 2000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }

        }, 2300);

        // Uses the count after any loss. For example, 1 life and a wrong answer leaves 0, so the
        // video offer opens instead of the next question. A right answer with a stored count below
        // 1 also leads to the offer.
        if ((diamondCount) < 1){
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
                    goToNextTest(isRight);
                }
            }, 3000);
        }
    }

    /**
     * Offers a rewarded video to regain a life, or a way back to the level list.
     */
    private void showVideoPopup() {


        //Screen width
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;

        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));

        // Kept in a field so that the rewarded-ad load callbacks can enable or dim this button
        // after the popup is open.
        video = popupView.findViewById(R.id.video_button);
        Button back_button = popupView.findViewById(R.id.back_button);

        // With no ad ready, the button is dimmed and disabled and a load starts;
        // onRewardedVideoAdLoaded enables it if the load succeeds.
        if (rewardedVideoAd == null) {
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        } else{
            Animation kosherja_bounce = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);

            video.startAnimation(kosherja_bounce);
            video.setAlpha(1);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(
                popupView,
                width,
                height,
                true
        );

        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();

                // showAd returns false when no ad is held; the player is told so and another load
                // starts.
                if (!showAd()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });







        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                 // Saves the current hearts under this level's key before returning to the level
                 // list.
                 diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

                 click_inapp.start();
                 videoPopUp.dismiss();
                 Intent i = new Intent(getApplicationContext(), Nivelet_Activity.class);
                 i.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
                 startActivity(i);
                 finish();
             }

         });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending result popups and navigation so they cannot run after the activity
        // is gone; the MediaPlayers are then released.
        handler.removeCallbacksAndMessages(null);
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
    }

    @Override
    public void onBackPressed() {
        exit_test();
    }

    /**
     * Handler for the exit button; it plays the click sound before asking for confirmation.
     */
    public void exit_test_onclick(View v) {
        click_inapp.start();
        exit_test();
    }

    /**
     * Asks for confirmation before leaving. Yes may show an interstitial and then returns to the
     * level list through goBack; No only closes the dialog.
     */
    public void exit_test() {
        // Initialize a new instance of
        // Alert Dialog Builder class


        View dialogLayout = LayoutInflater.from(Terhiq_Foton_Mbi_Fjale.this).inflate(R.layout.close_level, null);


        final AlertDialog myDialog = new AlertDialog.Builder(this).create();
        myDialog.setView(dialogLayout);


        Button yes = dialogLayout.findViewById(R.id.yes);
        Button no = dialogLayout.findViewById(R.id.no);




        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pending delayed steps from a drop are cancelled first, so a result popup or move
                // to the next question cannot fire after the player has chosen to leave.
                handler.removeCallbacksAndMessages(null);
                click_inapp.start();
                 final PopUpCounter popUpCounter = new PopUpCounter(Terhiq_Foton_Mbi_Fjale.this);
                 if (mInterstitialAd != null) {
                     // Set before show so that closing the ad starts a new interstitial load and
                     // then leaves through goBack.
                     mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                         @Override
                         public void onAdDismissedFullScreenContent() {
                             loadPopUpAds();
                             goBack(myDialog);

                         }

                     });
                 }
                 if (popUpCounter.isReadyToShow()) {
                     if (mInterstitialAd != null) {
                         mInterstitialAd.show(Terhiq_Foton_Mbi_Fjale.this);

                     } else {
                         popUpCounter.resetCounter();

                         goBack(myDialog);

                     }
                 } else {
                     goBack(myDialog);

                 }

             }
         });

         no.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 click_inapp.start();
                 myDialog.dismiss();
             }
         });

         myDialog.show();
     }

     /**
      * Closes the dialog, saves the hearts for this level, and opens Nivelet_Activity with the
      * stored Activity_string.
      */
     private void goBack(AlertDialog myDialog) {
         myDialog.dismiss();

         diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

         Intent i = new Intent(getApplicationContext(), Nivelet_Activity.class);
         i.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
         startActivity(i);
         finish();
     }

    //=================================================== ADS SETTINGS ===================================================
     public void loadRewardedVideoAd() {


         // Loading is asynchronous: success stores the ad and enables the video button, and
         // failure clears the ad and goes through onRewardedVideoAdClosed.
         AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, getApplicationContext().getString(R.string.ad_rewarded_id),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        rewardedVideoAd = rewardedAd;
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
     * Returns whether an ad was shown. The reward callback restores a life and starts the next
     * load.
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
        }else{
            return false;
        }
     }



    private void onRewarded() {

        // Sets lives to exactly 1 rather than adding one.
        diamonds_shared.edit().putInt("diamonds", 1).apply();
        setUpLives(1);

        videoPopUp.dismiss();

        // Restarts this activity with its original Intent, so the same question appears again with
        // the same progress extras.
        startActivity(getIntent());
        finish();

    }




    /**
     * video is null until showVideoPopup has run, so before then a failed load only clears the ad.
     * Once the popup exists, a failure dims the button and tries again.
     */
    private void onRewardedVideoAdClosed() {
        if (video != null) {
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }
    }


    /**
     * Does nothing to the UI before the video popup exists; afterwards it makes the video button
     * tappable and animates it.
     */
    private void onRewardedVideoAdLoaded() {
        if (video != null) {
            Animation kosherja_bounce = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);

            video.startAnimation(kosherja_bounce);
            video.setAlpha(1);
            video.setEnabled(true);
        }
    }
//==================================================== END ADS================================================
}
