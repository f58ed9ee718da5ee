/*
 * Runs one listening question of a level. It reads the chosen test from a JSON array passed in the
 * intent, shows its sentence, and tags four tappable frames with shuffled sound resource names:
 * one correct, the rest wrong. Tapping a frame plays its sound and selects it. The next button,
 * tagged with the correct sound, checks the selection after short delays, shows a result popup
 * and, on a wrong answer, takes one life from shared preferences. The same delayed chain then
 * offers a rewarded video when lives run out, opens the activity of another test with the
 * remaining tests and progress values, or ends the level.
 */
package com.example.meso.Nivelet.Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte;

import android.annotation.SuppressLint;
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
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte extends AppCompatActivity {

    /**
     * Tests still left in this level, parsed from the "Testet" extra. A correct answer removes the
     * current entry before the array is passed on, so its length shrinks toward one.
     */
    private JSONArray testet;
    /**
     * Position in testet of the test shown here. It is read from the intent and reused when this
     * same test is restarted.
     */
    private int randomIndex;
    /**
     * Sound resource names for the four frames: the correct one plus the entries of sound_pasakt,
     * shuffled before tagging.
     */
    private ArrayList<String> sounds;
    private JSONObject testi;
    private String soundSakte;
    private String fjalaSakte;
    private Class className;
    private Button nextButton;
    /**
     * Width in pixels the progress bar starts at, and how many pixels it grows when this screen
     * opens. Both come from the intent and are recomputed in goToNextTest for the next screen.
     */
    private int progressWidth,progresToAdd;
    private float px;
    /**
     * Screen width in pixels, filled by getScreenWidth. It is used only to size the progress step.
     */
    private int width = 0;
    private float initialProgress = 0;
    /**
     * Number of tests the level started with. It divides the bar's usable width into equal steps,
     * so it must be above zero when a correct answer is scored.
     */
    private int totalTestet;
    private FrameLayout image1;
    private FrameLayout image2;
    private FrameLayout image3;
    private FrameLayout image4;
    private FrameLayout progresBar;
    private TextView pergjigja;
    /**
     * The four answer frames in order, used to move the selected state from one frame to another.
     */
    private ArrayList<FrameLayout> imagesArray;
    private TextView diamonds;
    /**
     * diamonds_shared holds the remaining lives under the key "diamonds". shared_level holds the
     * current level id and activity string.
     */
    private SharedPreferences shared_level,diamonds_shared;
    private ImageView heartOne;
    private ImageView heartTwo;
    private ImageView heartThree;
    /**
     * Set once the result popup is shown, so later taps on the next button are ignored.
     */
    Boolean finish_test = false;
    /**
     * Lives left as last drawn by setUpLives. It is saved under hearts_finished_<level id>
     * whenever the user leaves the level.
     */
    private int numberOfHeartsFinished = 0;
    RelativeLayout relativi_kryesor;
    Animation click_icon,slide_from_top;
    private Button video;
    private MediaPlayer imageSound;
    PopupWindow videoPopUp;
    private RewardedAd rewardedVideoAd;
    private RelativeLayout banner;

    private InterstitialAd mInterstitialAd;
    
    /**
     * Short effect sounds created once in onCreate and released in onDestroy.
     */
    private MediaPlayer click_inapp, correct_inapp, incorrect_inapp;
    // Carries the answer's delayed steps, so that leaving the screen can cancel them.
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The work below runs in an order: getIntentVariables must fill the progress values before
        // setProgres, the sentence view must be found before get_data_from_json writes to it, and
        // soundSakte must be parsed before it becomes the next button's tag.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_degjo_fjaline_dhe_gjej_kuptimin);

        shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);

        //Banner
        createBanner();

        getIntentVariables();

        setProgres();

        nextButton = findViewById(R.id.nextButton);

        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);


        pergjigja = findViewById(R.id.pergjigja);

        get_data_from_json();

        diamonds_shared = getSharedPreferences("diamonds_shared", MODE_PRIVATE);
        // The stored life count picks the heart images. A missing key counts as zero lives.
        setUpLives(diamonds_shared.getInt("diamonds", 0));

        // The correct sound name becomes the next button's tag, and nextButtonClick compares the
        // selected frame's tag against it.
        nextButton.setTag(soundSakte);

        getScreenWidth();

        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        slide_from_top = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        relativi_kryesor.startAnimation(slide_from_top);

        click_icon = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);

        //Efekti i klikimit dhe i pergjigjeve sakte/pasakte
        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        //Load RewardedVideoAd
        loadRewardedVideoAd();

        //Ads
        loadPopUpAds();

    }

    /**
     * Keeps a loaded interstitial in mInterstitialAd or clears it on failure. The exit and finish
     * paths show it only when it is not null.
     */
    private void loadPopUpAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,getString(R.string.popup_id), adRequest, new InterstitialAdLoadCallback() {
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
     * Adds a fresh AdView to the banner container and passes it to BannerAd along with the default
     * display.
     */
    private void createBanner() {
        banner = findViewById(R.id.banner);
        AdView mAdView = new AdView(this);
        BannerAd bannerAd = new BannerAd(this, mAdView);
        Display display = getWindowManager().getDefaultDisplay();
        banner.addView(mAdView);
        bannerAd.loadBanner(display);
    }

    /**
     * Draws used hearts from the left and full hearts on the right, and records the count. For
     * example, 2 gives one used heart and two full ones. Values other than 0 to 3 leave both the
     * images and numberOfHeartsFinished unchanged.
     */
    private void setUpLives(int valueOfLives) {

        switch (valueOfLives){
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

    public int convertDpToPx(int dp){
        // The cast drops the fraction. For example, 83 dp at a density of 2.625 gives 217.875,
        // returned as 217 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Sets the bar to its starting width at once, then after 200 ms asks AnimateProgress to go
     * from that width to the width plus the increment. With an increment of zero the bar stays
     * where it is.
     */
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        params.width = progressWidth;
        progresBar.setLayoutParams(params);
        AnimateProgress anim = new AnimateProgress(progresBar);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                anim.setProgres(progressWidth, progressWidth + progresToAdd);
            }
        },200);
    }

    /**
     * Reads the state passed from the previous test screen. Missing int extras default to 0. A
     * JSONException is only printed, which leaves testet unset.
     */
    public void getIntentVariables(){
        Intent intent = getIntent();
        try {
            //Gets the json array of tests we got from the parent activity
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        randomIndex = intent.getIntExtra("randomIndex",0);
        progressWidth = intent.getIntExtra("progressWidth",0);
        progresToAdd = intent.getIntExtra("progresToAdd",0);
        totalTestet = intent.getIntExtra("totalTestet", 0);
    }

    /**
     * Only width is used later, to compute the progress step when a correct answer is scored.
     */
    public void getScreenWidth() {
        // Get the display metrics
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Get the width in pixels
        width = displaymetrics.widthPixels;

        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources().getDisplayMetrics() );
    }

    /**
     * Needs at least four entries in sounds, the correct one plus three from sound_pasakt. Entries
     * beyond the fourth get no frame.
     */
    public void setImagesTags() {

        krijoFotot();

        //Image1 tag
        image1.setTag(sounds.get(0));

        //Image2 tag
        image2.setTag(sounds.get(1));

        //Image3 tag
        image3.setTag(sounds.get(2));

        //Image4 tag
        image4.setTag(sounds.get(3));

    }

    /**
     * Rebuilds imagesArray in frame order each time tags are assigned.
     */
    public void krijoFotot(){

        image1 = findViewById(R.id.image1);
        image2 = findViewById(R.id.image2);
        image3 = findViewById(R.id.image3);
        image4 = findViewById(R.id.image4);

        imagesArray = new ArrayList<>();
        imagesArray.add(image1);
        imagesArray.add(image2);
        imagesArray.add(image3);
        imagesArray.add(image4);
    }

    public void foto1Click(View view) {
        playSound(view);
    }
    public void foto2Click(View view) {
        playSound(view);
    }
    public void foto3Click(View view) {
        playSound(view);
    }
    public void foto4Click(View view) {
        playSound(view);
    }


    /**
     * The sound to play is looked up by name among the raw resources using the tapped frame's tag.
     * The same tag also decides which frame is marked selected, which nextButtonClick later reads.
     */
    public void playSound(View view) {

        view.startAnimation(click_icon);

        String soundTag = (String) view.getTag();
        kontrollo_volumin();
        setImagesBackground();
        view.setBackgroundResource(R.drawable.aaa_pergjigja_waiting);

        // Stops overlapping playback by releasing a sound that is still playing before the new one
        // is created.
        if(imageSound != null && imageSound.isPlaying()){
            imageSound.release();
        }

        imageSound = MediaPlayer.create(this,getResources().getIdentifier(soundTag,"raw", getPackageName()));

        // Every frame whose tag matches the tapped one becomes selected, and all others are
        // cleared, so at most one distinct answer is pending.
        for (int i=0; i<imagesArray.size(); i++) {
            if(imagesArray.get(i).getTag().equals(view.getTag())){
                imagesArray.get(i).setSelected(true);
            }else {
                imagesArray.get(i).setSelected(false);
            }
        }

        try {
            imageSound.start();

            // When playback ends, the player is released and the field cleared, so the next tap
            // creates a new one.
            imageSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    imageSound.release();

                    imageSound = null;
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void setImagesBackground(){
        image1.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        image2.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        image3.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        image4.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
    }

    /**
     * Compares the music stream's current volume against 2. At 0 or 1 it shows a long custom toast
     * from popup_increase_volume along the bottom of the screen. Playback goes ahead either way.
     */
    public void kontrollo_volumin(){
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if(currentVolume < 2){

            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View customToastroot = inflater.inflate(R.layout.popup_increase_volume, null);
            Toast customToast = new Toast(getApplicationContext());
            customToast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.BOTTOM, 0, 0);
            customToast.setDuration(Toast.LENGTH_LONG);
            customToast.setView(customToastroot);
            customToast.show();
        }
    }

    /**
     * The answer is checked 1000 ms after the tap, and the sound and popup follow 500 ms later.
     * Both steps go through the shared handler, so leaving the screen cancels them.
     */
    public void nextButtonClick(View view) {

        if(finish_test){
            return;
        }

        Button  button = (Button) view;

        // The temporary frame only carries the selected frame's tag. It stays null when no frame
        // is selected.
        FrameLayout img = new FrameLayout(this);

        for(int i = 0; i < imagesArray.size(); i++){
            if(imagesArray.get(i).isSelected()){
                img.setTag(imagesArray.get(i).getTag());
            }
        }

        if(img.getTag() == null){
            Toast.makeText(getApplicationContext(), getString(R.string.selektoni_nje_button), Toast.LENGTH_LONG).show();
            return;
        }

        // The button stays disabled for the rest of this screen, because every later path leaves
        // this activity.
        nextButton.setEnabled(false);

        button.setBackgroundResource(R.drawable.aaa_pergjigja_waiting);
        button.setTextColor(Color.WHITE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Compares the selected sound name with soundSakte, which was stored as the
                // button's tag in onCreate.
                if(img.getTag().equals(button.getTag())){
                    button.setTextColor(Color.WHITE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            correct_inapp.start();
                            showPopup(true);
                            finish_test = true;
                        }
                    },500);
                } else {
                    button.setTextColor(Color.WHITE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            incorrect_inapp.start();
                            showPopup(false);
                            finish_test = true;
                        }
                    },500);
                }
            }
        },1000);

    }

    /**
     * Builds the question from the test at randomIndex: the correct sound, the sentence to show,
     * and the wrong sounds. It then shuffles and tags the frames.
     */
    public void get_data_from_json(){

        sounds = new ArrayList<>();

        try {
            JSONObject random_test_proffile = testet.getJSONObject(randomIndex);

            JSONArray sound_sakt = random_test_proffile.getJSONArray("sound_sakt");
            JSONArray fjala_sakt = random_test_proffile.getJSONArray("pyetja");

            // Cuts the first two and last two characters of the array's text. For example, ["x"]
            // gives x. This expects sound_sakt to hold exactly one string.
            String soundTag = sound_sakt.toString().substring(2, sound_sakt.toString().length() - 2);
            // The sentence is read as a string, so a quote or slash shows as itself.
            String fjala = fjala_sakt.getString(0);

            fjalaSakte = fjala;
            soundSakte = soundTag;

            sounds.add(soundTag);
            pergjigja.setText(fjala);

            // Each entry of sound_pasakt becomes a wrong answer. Three are needed to fill the four
            // frames.
            for (int i = 0; i < random_test_proffile.getJSONArray("sound_pasakt").length(); i++) {
                sounds.add(random_test_proffile.getJSONArray("sound_pasakt").getString(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Shuffle the soundsTag, to make different order of text everytime it loads
        Collections.shuffle(sounds);

        //Assign tags to each image(button)
        setImagesTags();

    }

    /**
     * Shows a full-screen result popup. A wrong answer also costs one stored life. The popup's
     * hide animation starts at 2000 ms and the popup closes at 2300 ms. At 3000 ms the flow either
     * continues to the next test or, when lives are gone, offers the rewarded video.
     */
    private void showPopup(boolean correct) {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final Animation correct_incorrect_anim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));
        final RelativeLayout imgContainer = layout.findViewById(R.id.correctImg);
        final ImageView img = layout.findViewById(R.id.img);
        TextView saktPaSakte =  layout.findViewById(R.id.saktPaSakte);

        final PopupWindow popUp = new PopupWindow(layout, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // A correct answer leaves the stored count as it is. A wrong one lowers it by one, saves
        // it, and redraws the hearts. For example, 1 life and a wrong answer gives 0.
        int tempDiamonds = diamonds_shared.getInt("diamonds", 0);

        if(!correct) {
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
            tempDiamonds--;
            diamonds_shared.edit().putInt("diamonds", tempDiamonds).apply();
            setUpLives(tempDiamonds);
        }

        imgContainer.startAnimation(correct_incorrect_anim);

        //Fshij shenjen pasi qendron ne ekran nje kohe, 2000 ms
        final Animation correct_incorrect_hide = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imgContainer.startAnimation(correct_incorrect_hide);
            }
        },2000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        },2300);

        // The count after this answer decides the path. For example, 1 life and a wrong answer
        // leaves 0, so the rewarded-video popup opens instead of the next test.
        if(tempDiamonds < 1){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVideoPopup();
                }
            },3000);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextTest(correct);
                }
            },3000);
        }

    }

    /**
     * Decides what follows an answer. If this was the only test left, a correct answer fills the
     * bar and finishes the level, while a wrong one restarts this same screen with the same data.
     * If more tests remain, it picks one at random and opens its activity, passing the progress
     * state along.
     */
    public void goToNextTest(boolean correct){

        if(testet.length() == 1){
            if(correct) {
                //Ndrysho te dhenat per progress barin
                progressWidth = progresBar.getMeasuredWidth();

                //Llogarit se sa fare progressi duhet te shtohet gjat nje ndryshimi
                progresToAdd = (width - convertDpToPx(83)) / totalTestet;

                setProgres();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();
                    }
                },500);
            } else {
                // A wrong answer on the last test adds no progress. The screen is relaunched from
                // its own class with the same single test, and the bar keeps its current width.
                progresToAdd = 0;

                Intent intent = new Intent(getApplicationContext(), this.getClass());
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex",randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                // finish comes before startActivity here, while endTest and goBack start the level
                // list first and finish afterwards.
                finish();
                startActivity(intent);

            }
        } else {
            //Ndrysho te dhenat per progress barin
            if(correct) {
                // Only a correct answer removes the test, so a test answered wrongly stays in the
                // pool and can be drawn again.
                testet.remove(randomIndex);

                progresToAdd = (width - convertDpToPx(83)) / totalTestet;

            } else {
                progresToAdd = 0;
            }

            Random rand = new Random();
            //Merr nje tjeter index
            int n = testet.length();
            // nextInt(n) gives 0 to n-1. With a single test left, that test is at index 0.
            if(n > 1){
                randomIndex = rand.nextInt(n);
            } else {
                randomIndex = 0;
            }
            try {
                testi = testet.getJSONObject(randomIndex);

                //Hap aktivitetin e testit te radhes sipas emrit te klases
                className = Class.forName(getString(R.string.path_app_name) + testi.getString("klasa") + "." + testi.getString("klasa"));

                Intent intent = new Intent(getApplicationContext(), className);
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex",randomIndex);
                // The measured width is passed on so the next screen starts the bar where this one
                // ended.
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    //Popup per perfundimin e testeve ne nivel
    private void perfundoiPopUp(){

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", MODE_PRIVATE).edit();

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));

        RelativeLayout mjalta = layout.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = layout.findViewById(R.id.perfundoj);

        final PopupWindow popUp = new PopupWindow(layout, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // The string "null" is the default used throughout for a missing level id.
        if(shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){
            mjalta.setVisibility(View.INVISIBLE);
        }

        //PopUp Counter
        PopUpCounter popUpCounter = new PopUpCounter(Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte.this);

        //Check if Interstitial AD is loaded and showed, on On Dismiss
        if(mInterstitialAd != null) {
            // If an ad is already loaded, its dismissal is routed to endTest so the level still
            // closes after the ad.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                }
            });
        }

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Disable the button so the user don't be able to spam the button and open the ads 2x in a time
                perfundoj.setEnabled(false);

                //Show interstitial ad when the counter is ready
                if(popUpCounter.isReadyToShow()) {

                    if (mInterstitialAd != null) {
                        // An ad that loaded after the popup opened has no callback yet.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                            }
                        });
                        mInterstitialAd.show(Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte.this);

                    } else {

                        // With no loaded ad, the counter is reset and the level ends at once.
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
     * Saves the lives left for this level and returns to the level list. When a level id exists,
     * it also marks isReady_<id><activity string> false and adds one to the honey and piece counts
     * of the activity, whose defaults are 3 and 1. So a first finish stores 4 and 2.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level) {

        popUp.dismiss();

        // The key is built even without a level id, in which case it ends in the text "null".
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

        if(!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {
            shared_level_edit.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);
            //Shton nje ndryshim ne mjaltat per kete aktivitet
            shared_toolbar_edit.putInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar.getInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),3)+1);
            shared_toolbar_edit.putInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar.getInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),1)+1);
        }

        // Both editors are applied only after all their puts, so the level flag and the counters
        // are written together.
        shared_level_edit.apply();
        shared_toolbar_edit.apply();

        //Kthehet prapa tek lista e nivelve
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any answer, popup or next-test step still queued on the handler, so none of them
        // runs after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
        if (imageSound != null) {
            imageSound.release();
        }
    }

    @Override
    public void onBackPressed() {
        exit_test();
    }

    /**
     * Shown when no lives remain. The video button is enabled only if a rewarded ad is already
     * loaded; otherwise it is dimmed and a load starts, which re-enables it through
     * onRewardedVideoAdLoaded. The back button saves the hearts and returns to the level list.
     */
    private void showVideoPopup(){

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.play_rewarded_popup,findViewById(R.id.relativi));
        video = layout.findViewById(R.id.video_button);
        Button kthehu = layout.findViewById(R.id.back_button);

        if(rewardedVideoAd == null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        } else {
            final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(myAnim);
            video.setAlpha(1f);
            video.setEnabled(true);
        }
        videoPopUp = new PopupWindow(layout, width , height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);


        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();

                // showAd returns false when no ad is loaded. A toast then reports it and another
                // load starts.
                if(!showAd()){
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        kthehu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Records the current hearts under this level's key before leaving, as goBack and
                // endTest do.
                diamonds_shared.edit().putInt("hearts_finished_"+ shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();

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
     * Asks whether to leave the level. Confirming cancels queued answer steps and may show an
     * interstitial first, depending on PopUpCounter. Every confirming path ends in goBack, either
     * directly or when the ad is dismissed.
     */
    public void exit_test(){
        View dialogView = LayoutInflater.from(this).inflate(R.layout.close_level, null);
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

                //PopUp Counter
                PopUpCounter popUpCounter = new PopUpCounter(Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte.this);

                if(mInterstitialAd != null){
                    // After the ad closes, a fresh interstitial starts loading and then the user
                    // leaves the level.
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
                        mInterstitialAd.show(Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte.this);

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
            public void onClick(View v) {
                click_inapp.start();
                deleteDialog.dismiss();
            }
        });

        deleteDialog.show();

    }

    /**
     * Closes the dialog, saves the hearts for this level, and opens the level list with the
     * current activity string.
     */
    private void goBack(final AlertDialog deleteDialog) {
        deleteDialog.dismiss();

        diamonds_shared.edit().putInt("hearts_finished_"+ shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();

        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    /**
     * Results arrive through callbacks. A loaded ad is stored and the video button is enabled. A
     * failure clears the ad and goes through onRewardedVideoAdClosed, which starts another load
     * when the video button exists.
     */
    public void loadRewardedVideoAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(
                this,
                getApplicationContext().getString(R.string.ad_rewarded_id),
                adRequest,
                new RewardedAdLoadCallback(){
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        rewardedVideoAd = null;
                        onRewardedVideoAdClosed();
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedVideoAd = ad;
                        onRewardedVideoAdLoaded();
                    }
                }
        );
    }

    public boolean showAd(){

        if(rewardedVideoAd!=null){
            // The reward callback grants a life and starts loading another ad for later.
            rewardedVideoAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem item) {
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

    /**
     * Sets the stored lives to exactly 1, not one more, then relaunches this screen with its
     * original intent, so the same test and progress values return.
     */
    private void onRewarded() {
        diamonds_shared.edit().putInt("diamonds",1).apply();
        setUpLives(1);
        videoPopUp.dismiss();
        startActivity(getIntent());
        finish();
    }

    /**
     * Only acts once the video popup has created its button. Before that, a failed load is not
     * retried here.
     */
    private void onRewardedVideoAdClosed() {
        if(video!=null) {
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }
    }

    /**
     * Animates and enables the video button when an ad arrives while the popup is showing.
     */
    private void onRewardedVideoAdLoaded() {
        if(video!=null) {
            final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(myAnim);
            video.setAlpha(1f);
            video.setEnabled(true);
        }
    }

}
