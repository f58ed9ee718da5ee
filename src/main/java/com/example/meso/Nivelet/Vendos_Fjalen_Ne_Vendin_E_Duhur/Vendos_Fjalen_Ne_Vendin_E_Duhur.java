/*
 * Runs one fill-in-the-blank question: a sentence is drawn with one word left as an empty slot,
 * and shuffled word tiles, one of them the right word, are drawn below it for the user to drag
 * onto the slot. The question list arrives as a JSON string in the launching intent, and onCreate
 * must run getWidth, getIntentVariables, get_data_from_json and krijoArray before krijoButonat,
 * because each step fills fields the next one reads. A correct drop redraws the sentence with the
 * answer highlighted, shows a result overlay and then goToNextTest. That call removes the solved
 * item and starts whichever activity the next random item names, or opens the end-of-level popup
 * when the last item is solved. Each miss uses up one of count_flower tries, and running out costs
 * one stored life in "diamonds_shared"; with no lives left a rewarded video is offered instead.
 * Lives, level flags and counters are kept across screens in the "diamonds_shared", "shared_level"
 * and "toolbar_memory" preferences.
 */
package com.example.meso.Nivelet.Vendos_Fjalen_Ne_Vendin_E_Duhur;

import android.annotation.SuppressLint;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class Vendos_Fjalen_Ne_Vendin_E_Duhur extends AppCompatActivity {

    /**
     * fjaliaEkrijuar holds the sentence tiles, mainRelative holds the choice tiles as well as
     * fjaliaEkrijuar itself after a redraw, and fjalitContainer is what gets disabled when the
     * tries run out.
     */
    RelativeLayout relativi_kryesor, fjaliaEkrijuar, fjalitContainer;
    private RelativeLayout mainRelative;
    /**
     * Item picked for the next screen in goToNextTest; its "klasa" string names the activity to
     * start.
     */
    private JSONObject testi;
    private JSONArray testet;
    /**
     * Activity class resolved by name from the next item's "klasa" field.
     */
    private Class className;
    private Animation slide_from_top, click_image, anim_sound_icon;
    private TextView diamonds, fjala, perkthimi_textview;
    private SharedPreferences shared_level;
    private SharedPreferences diamonds_shared;
    /**
     * randomIndex selects the current item in testet; progressWidth is the bar width carried over
     * from the previous screen, progresToAdd is how far this screen grows it, and totalTestet is
     * the item count used to size one step.
     */
    private int randomIndex, progressWidth, progresToAdd, totalTestet;
    private FrameLayout progresBar;
    private WindowManager windowManager;
    /**
     * xDelta and yDelta are the offset between the finger and the tile's margins at touch-down;
     * dpTopX holds the most recent dp-to-pixel result; width is the screen width in pixels.
     */
    private int xDelta, yDelta, dpTopX, width;
    private RelativeLayout banner;
    private Button video;
    private ImageView flower_icon;
    /**
     * Set by getWidth to 20dp in pixels.
     */
    private float px;
    MediaPlayer correct_inapp, incorrect_inapp, click_inapp;
    /**
     * fjalia is the full sentence, fjalaEsakte the word to place, and fjalet the wrong words with
     * the right one appended; all three stay empty if the JSON read fails.
     */
    String fjalia = "", fjalaEsakte = "", fjalet = "";
    /**
     * fjalaEsakteEndare is the sentence split into words, and kompletFjalia is the shuffled list
     * of choice words.
     */
    private String[] fjalaEsakteEndare, kompletFjalia;
    /**
     * Layout cursor shared between the two krijoButonat calls: the choice row starts 100dp below
     * wherever the sentence row ended.
     */
    private int leftM = 0, topM = 0;
    /**
     * Kept in a field so onRewarded can dismiss it after the ad reward arrives.
     */
    PopupWindow videoPopUp;


    /**
     * Number of wrong drops still allowed on this item, read from the item's JSON; its value also
     * picks the "aaa_flower_N" drawable.
     */
    private int count_flower = 0;
    /**
     * Every delayed step of the result flow is posted here, so onDestroy and the exit dialog can
     * cancel them all at once.
     */
    private Handler handler = new Handler();
    /**
     * Set after the result overlay is scheduled; once true, krijoButonat draws nothing more.
     */
    Boolean finish_test = false;

    private ImageView heartOne, heartTwo, heartThree;
    /**
     * Mirrors the life count last passed to setUpLives, and is saved as "hearts_finished_<level>"
     * when the user leaves.
     */
    private int numberOfHeartsFinished = 0;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getWidth sets width, which krijoButonat needs for line wrapping, so it must run before
        // the tiles are built.
        setContentView(R.layout.test_vendos_ne_vendin_e_duhur);
        shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);
        createBanner();
        width = getWidth();
        getIntentVariables();
        // Reads the item chosen by randomIndex; it needs testet from getIntentVariables and must
        // run before krijoArray, which splits the strings it sets.
        get_data_from_json();
        // Animates the bar from the width the previous screen reached to that width plus the step
        // passed in.
        setProgres();
        anim_sound_icon = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        click_image = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);
        fjalitContainer = findViewById(R.id.fjalitContainer);
        fjaliaEkrijuar = findViewById(R.id.fjaliaQeDoTeKrijohet);
        mainRelative = findViewById(R.id.mainRelative);
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);
        // Builds the sentence row first, then the choice row; the second call starts from the topM
        // that the first one leaves behind.
        krijoArray();
        krijoButonat(true, false);
        krijoButonat(false, false);


        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        slide_from_top = AnimationUtils.loadAnimation(this, R.anim.fade_activity);

        diamonds_shared = getSharedPreferences("diamonds_shared", MODE_PRIVATE);
        // Stored lives default to 0, so a first run with nothing saved shows all three hearts as
        // used.
        setUpLives(diamonds_shared.getInt("diamonds", 0));

        relativi_kryesor.startAnimation(slide_from_top);
        flower_icon = findViewById(R.id.flower_icon);
        // Resolves the flower image by name from the try count, e.g. 3 tries loads "aaa_flower_3".
        int imgResourceID   = getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName());
        flower_icon.setImageResource(imgResourceID);

        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        // The rewarded ad is loaded early so it can be ready if the video popup opens later.
        loadRewardedVideoAd();
        loadPopUpAds();

    }

    /**
     * Loads an interstitial into mInterstitialAd, or clears it on failure; perfundoiPopUp and
     * exit_test show it only when it is non-null.
     */
    private void loadPopUpAds() {
        AdRequest adRequest = new AdRequest.Builder().build();

        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, getString(R.string.popup_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Adds a new AdView to the banner container and hands it to BannerAd, which loads it sized
     * from the default display.
     */
    private void createBanner() {
        banner = findViewById(R.id.banner);
        AdView adView = new AdView(this);
        BannerAd bannerAd = new BannerAd(this, adView);
        Display display = this.getWindowManager().getDefaultDisplay();
        banner.addView(adView);
        bannerAd.loadBanner(display);
    }

    /**
     * Draws used hearts from the left and live hearts from the right, e.g. 2 gives one used and
     * two live. Values outside 0 to 3 match no case and leave both the images and
     * numberOfHeartsFinished unchanged.
     */
    private void setUpLives(int numberOfLives) {
        switch (numberOfLives) {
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

    public void setProgres() {
        progresBar = findViewById(R.id.progressBar);

        // Starts the bar at the carried-over width so this screen begins where the last one
        // stopped.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.width = progressWidth;
        progresBar.setLayoutParams(params);

        final AnimateProgress anim = new AnimateProgress(progresBar);
        // After 200ms the bar grows by progresToAdd, e.g. from 300px to 350px when 50 was passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                anim.setProgres(progressWidth, progressWidth + progresToAdd);
            }
        }, 200);
    }

    /**
     * Reads the state the previous screen put in the intent; any missing number defaults to 0.
     */
    public void getIntentVariables() {
        Intent intent = getIntent();
        try {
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
     * Besides returning the screen width, this also sets the width and px fields as side effects.
     */
    public int getWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        return displayMetrics.widthPixels;
    }

    /**
     * This converts dp to pixels and also caches the result in dpTopX. Example:
     * 5 at density 3 gives 15.
     */
    public int convertDpToPx(int size) {
        dpTopX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
        return dpTopX;
    }

    /**
     * Splits the sentence on single spaces, then splits and shuffles the choice words; e.g. fjalet
     * "are was is" may become {"is","are","was"}.
     */
    public void krijoArray() {
        fjalaEsakteEndare = fjalia.split(" ");

        List<String> arrayList = new ArrayList<String>();
        Collections.addAll(arrayList, fjalet.split(" "));
        Collections.shuffle(arrayList);
        kompletFjalia = arrayList.toArray(new String[arrayList.size()]);
    }

    /**
     * forSentence picks the row to build (the sentence in fjaliaEkrijuar, or the choices in
     * mainRelative), and correct picks the mode: false draws the empty slot and draggable tiles,
     * true draws the solved sentence with the answer highlighted and no listeners.
     */
    public void krijoButonat(boolean forSentence, boolean correct) {

        if (finish_test == true) {
            return;
        }
        leftM = 0;

        // The sentence row starts 5dp from the top; the choice row starts 100dp below the last
        // sentence row, which is why the sentence has to be built first.
        topM = forSentence ? convertDpToPx(5) : topM+convertDpToPx(100);
        String[] words = forSentence ? fjalaEsakteEndare : kompletFjalia;
        int background = forSentence ? R.drawable.aaa_krijo_fjaline_text_background : R.drawable.aaa_testet_button_white_background;

        for (int i = 0; i < words.length; i++) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            TextView textView = new TextView(this);
            textView.setBackgroundResource(background);
            textView.setTextColor(Color.BLACK);

            int marginLeftRight = forSentence ? 3 : 10;
            int marginTopBottom = forSentence ? 2 : 5;

            if (forSentence) {
                textView.setText(fjalaEsakteEndare[i]+" ");
                // Every sentence tile is tagged with the correct word in lower case, so the slot's
                // tag is what a dropped tile's tag is compared against.
                textView.setTag(fjalaEsakte.toLowerCase());
            } else {
                textView.setText(kompletFjalia[i]);
                textView.setTag(kompletFjalia[i].toLowerCase());

            }

            if (correct == false) {
                // Each sentence word equal to the answer, ignoring case, becomes an empty slot; if
                // the word appears more than once, all copies are blanked and fjala ends up as the
                // last one.
                if (forSentence == true && fjalaEsakteEndare[i].equalsIgnoreCase(fjalaEsakte) == true) {
                    textView.setText("");
                    fjala = textView;
                    marginLeftRight = 0;
                    marginTopBottom = 2;
                }
            } else {
                if (forSentence == true && fjalaEsakteEndare[i].equalsIgnoreCase(fjalaEsakte) == true) {
                    textView.setTextColor(Color.WHITE);
                    textView.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                } else if (forSentence == false) {
                    textView.setTextColor(Color.BLACK);
                }
            }

            // Only choice tiles in unsolved mode get a drag listener, so the solved redraw cannot
            // be dragged.
            if (!correct) {
                if (forSentence == false) {
                    setTouchListeners(textView);

                }


            }
            // The margins start in dp and become pixels here; padding is then twice each value,
            // e.g. 10dp at density 3 is 30px, giving 60px of side padding.
            marginLeftRight = convertDpToPx(marginLeftRight);
            marginTopBottom = convertDpToPx(marginTopBottom);
            textView.setPadding(marginLeftRight + marginLeftRight, marginTopBottom + marginTopBottom, marginLeftRight + marginLeftRight, marginTopBottom + marginTopBottom);
            // measure(0, 0) measures with no constraint, so getMeasuredWidth is the tile's natural
            // width before it is placed.
            textView.measure(0, 0);
            int textViewWidth = textView.getMeasuredWidth();


            // When the remaining width (screen minus 20dp minus the cursor) is no larger than the
            // tile, the tile wraps to a new row whose gap of 5 or 25 is added in raw pixels, not
            // dp.
            int freeSpace = width - convertDpToPx(20) - leftM;
            if (freeSpace <= textViewWidth) {
                leftM = 0;
                topM += textView.getMeasuredHeight() + (forSentence == true ? 5 : 25);
            }

            layoutParams.leftMargin = leftM;
            layoutParams.topMargin = topM;


            textView.setLayoutParams(layoutParams);
            if (forSentence) {
                // Sentence tiles advance by their width minus the side margin, so neighbours
                // overlap slightly; choice tiles advance by their width plus both margins, e.g.
                // 30px + 15px gives a 45px gap.
                leftM = leftM + (textViewWidth - marginLeftRight);
                fjaliaEkrijuar.addView(textView);
            } else {
                leftM = leftM + (textViewWidth + marginLeftRight + marginTopBottom);

                mainRelative.addView(textView);

            }

        }

    }

    public void setTouchListeners(TextView textView) {

        textView.setOnTouchListener(new ChoiceTouchListener());
    }

    /**
     * Reads the first entry of each of the "pyetja", "pergjigjja_e_sakte" and
     * "pergjigjja_e_pasakt" arrays, plus "count_flower" and "perkthimi", from the current item.
     */
    public void get_data_from_json() {
        perkthimi_textview = findViewById(R.id.perkthimi_textview);


        try {
            JSONObject json = testet.getJSONObject(randomIndex);
            JSONArray json_pyetja = json.getJSONArray("pyetja");
            fjalia = json_pyetja.getString(0);
            JSONArray json_pergjigjja_e_sakte = json.getJSONArray("pergjigjja_e_sakte");
            fjalaEsakte = json_pergjigjja_e_sakte.getString(0);
            JSONArray json_pergjigjja_e_pasakt = json.getJSONArray("pergjigjja_e_pasakt");
            fjalet = json_pergjigjja_e_pasakt.getString(0);
            // Adds the right word to the wrong ones so that it appears among the shuffled choices.
            fjalet += " "+fjalaEsakte;
            count_flower = json.getInt("count_flower");


            perkthimi_textview.setText(json.getString("perkthimi"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * sakte_pa_sakte is whether the item was solved. A solved item earns one bar step, (width -
     * 83dp) / totalTestet; e.g. 1080px at density 3 with 5 items gives (1080 - 249) / 5 = 166px.
     */
    public void goToNextTest(boolean sakte_pa_sakte) {
        if (testet.length() == 1) {
            /* If it is the last question */
            if (sakte_pa_sakte) {
                /* If the question is correct */
                progressWidth = progresBar.getMeasuredWidth();
                // Progress starts from the width the bar has now, so setProgres grows it from
                // there.
                progresToAdd = (width - convertDpToPx(83)) / totalTestet;
                setProgres();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();

                    }
                }, 500);
            } else {
                /* If the question is incorrect */
                progresToAdd = 0;
                // A failed last item restarts this same screen with the same list and a zero step,
                // so the bar stays put.
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(intent);
            }
        } else {
            // A wrong answer keeps its item in the list, so it can be drawn again later.
            progresToAdd = 0;
            if (sakte_pa_sakte) {
                /* If the question is correct, remove question from array */
                testet.remove(randomIndex);

                progresToAdd = (width - convertDpToPx(83)) / totalTestet;
            }
            Random rn = new Random();
            int arrayLength = testet.length();
            // Picks the next item at random from what is left; with a single item the index is 0.
            randomIndex = arrayLength > 1 ? rn.nextInt(arrayLength) : 0;


            try {
                testi = testet.getJSONObject(randomIndex);
                // The target activity name is the app's package path, then the item's "klasa"
                // twice with a dot between them, e.g. "X" becomes path + "X.X".
                String klasa = getString(R.string.path_app_name) + testi.getString("klasa") + "." + testi.getString("klasa");
                className = Class.forName(klasa);
                Intent intent = new Intent(getApplicationContext(), className);
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                // Passes the bar's current on-screen width so the next screen's setProgres starts
                // from it.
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

    /**
     * Shows the full-screen end-of-level popup; its button may show an interstitial first, and
     * either way it ends in endTest.
     */
    private void perfundoiPopUp() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", MODE_PRIVATE).edit();


        int dialogWidth = displayMetrics.widthPixels;
        int dialogHeight = displayMetrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));
        RelativeLayout mjalta_container = layout.findViewById(R.id.mjaltaContainer);

        final Button perfundoj = layout.findViewById(R.id.perfundoj);


        final PopupWindow popUp = new PopupWindow(layout, dialogWidth, dialogHeight, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);


        // "null" is the default used when no level id is stored; in that case the reward area is
        // hidden, and endTest skips the counter updates.
        if (shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {
            mjalta_container.setVisibility(View.INVISIBLE);
        }

        // PopUpCounter decides whether an interstitial is due on this exit.
        final PopUpCounter popUpCounter =new PopUpCounter(this);

        // When an interstitial is loaded, endTest runs from its dismissal callback rather than
        // from the click; an ad that loads after this gets the callback from the button.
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
                                endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                            }
                        });
                        mInterstitialAd.show(Vendos_Fjalen_Ne_Vendin_E_Duhur.this);
                    } else {
                        // The counter says an ad is due but none is loaded, so the counter is
                        // reset and the level ends without one.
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
     * Closes the popup, saves the life count for this level, and returns to the level list.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level) {
        popUp.dismiss();

        // The key uses the level id, or "null" when none is stored.
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

        if (shared_level.getString("niveli_id", "null").equalsIgnoreCase("null") == false) {
            shared_level_edit.putBoolean("isReady_"+shared_level.getString("niveli_id", "null")+shared_level.getString("Activity_string", "null"), false);
            // Adds one to each of the two counters kept per lowercase Activity_string; with
            // nothing stored yet they start from 3 and 1, so they become 4 and 2.
            shared_toolbar_edit.putInt("mjalta_"+shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("mjalta_"+shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);
            shared_toolbar_edit.putInt("copeza_"+shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("copeza_"+shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);
        }
        // Both editors are applied only here, after all of their puts are done.
        shared_level_edit.apply();
        shared_toolbar_edit.apply();
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();

    }

    /**
     * Shows the correct or incorrect overlay. A wrong result costs one stored life, e.g. 2 becomes
     * 1, and updates the hearts at once.
     */
    private void showPopup(final boolean sakte_pa_sakte) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final Animation animShow = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        int dialogWidth = displayMetrics.widthPixels;
        int dialogHeight = displayMetrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));
        final RelativeLayout imgContainer = layout.findViewById(R.id.correctImg);
        ImageView img = layout.findViewById(R.id.img);
        TextView textView = layout.findViewById(R.id.saktPaSakte);

        final PopupWindow popUp = new PopupWindow(layout, dialogWidth, dialogHeight, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // Lives are read on every call, so a correct answer with 0 lives stored still leads to the
        // video popup and not to the next item.
        int hearts = diamonds_shared.getInt("diamonds", 0);

        if (sakte_pa_sakte == false) {
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            textView.setText(getString(R.string.fjala_gabim));
            textView.setTextColor(Color.parseColor("#7A0909"));
            hearts -=1;

            diamonds_shared.edit().putInt("diamonds", hearts).apply();

            /* Set up hearts */
            setUpLives(hearts);
        }

        imgContainer.startAnimation(animShow);

        final Animation correctIncorrectHideAnim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);

        // The steps are timed: the hide animation starts at 2000ms, the popup closes at 2300ms,
        // and at 3000ms the flow moves on once the overlay is gone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imgContainer.startAnimation(correctIncorrectHideAnim);
            }
        }, 2000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        }, 2300);

        // No lives left: offer a rewarded video instead of continuing
        if (hearts < 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVideoPopup();
                }
            }, 3000);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextTest(sakte_pa_sakte);
                }
            }, 3000);
        }
    }

    /**
     * Full-screen popup offering a rewarded video to get one life back, or a way back to the level
     * list.
     */
    private void showVideoPopup() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int dialogWidth = displayMetrics.widthPixels;
        int dialogHeight = displayMetrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));
        video = layout.findViewById(R.id.video_button);

        Button back = layout.findViewById(R.id.back_button);
        // With no ad loaded, the button stays dimmed and disabled until onRewardedVideoAdLoaded
        // enables it through the video field.
        if (rewardedVideoAd == null) {
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        } else {

            /* Animate button */
            Animation fade_in_out_anim = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(fade_in_out_anim);
            /* Set the button enable */

            video.setAlpha(1.0f);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(layout,dialogWidth  , dialogHeight, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                // showAd returns false when no ad is loaded, so the user gets a toast and a new
                // load starts.
                if (!showAd()) {
                    Toast.makeText(getApplicationContext(),  getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving saves the current life count for this level before going back to the
                // level list.
                diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();

                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
                startActivity(intent);
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending overlay, popup and navigation runnables so that none of them run after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
    }

    @Override
    public void onBackPressed() {
        exit_test();
    }

    public void exit_test_onclick(View view) {
        click_inapp.start();
        exit_test();
    }

    /**
     * Asks for confirmation before leaving the level; both the back key and the exit button come
     * here.
     */
    public void exit_test() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.close_level, null);
        final AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
        deleteDialog.setView(view);
        final Button yes = view.findViewById(R.id.yes);
        Button no = view.findViewById(R.id.no);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Drops any queued result or navigation steps so that they cannot fire while the
                // user is leaving.
                handler.removeCallbacksAndMessages(null);
                click_inapp.start();

                final PopUpCounter popUpCounter = new PopUpCounter(Vendos_Fjalen_Ne_Vendin_E_Duhur.this);
                if (mInterstitialAd != null) {
                    // After a shown interstitial is dismissed, another is loaded and the user
                    // leaves through goBack.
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
                        mInterstitialAd.show(Vendos_Fjalen_Ne_Vendin_E_Duhur.this);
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
     * Saves the life count under this level's key, closes the dialog and opens the level list for
     * the stored Activity_string.
     */
    private void goBack(AlertDialog deleteDialog) {
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
        deleteDialog.dismiss();
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    private RewardedAd rewardedVideoAd;

    /* Call this method to load rewarded add */
    public void loadRewardedVideoAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(this, getApplicationContext().getString(R.string.ad_rewarded_id), adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        rewardedVideoAd = null;
                        // On failure, onRewardedVideoAdClosed dims the button and starts another
                        // load, as long as the popup's button exists.
                        onRewardedVideoAdClosed();
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        rewardedVideoAd = rewardedAd;
                        onRewardedVideoAdLoaded();
                    }
                });
    }

    /**
     * Shows the loaded rewarded ad and returns true, or returns false when none is loaded.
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
        }
        return false;
    }

    /**
     * The reward sets lives to exactly 1 and restarts this screen from its own intent, so the same
     * item comes back.
     */
    private void onRewarded(){
            diamonds_shared.edit().putInt("diamonds", 1).apply();
         setUpLives(1);
            videoPopUp.dismiss();
        startActivity(getIntent());
        finish();
    }

    /**
     * Blocks taps on every tile for 500ms so that a redrawn layout cannot be dragged while it
     * settles.
     */
    public void not_clickableView() {
        disableEnableControls(false, mainRelative);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < relativi_kryesor.getChildCount(); i++) {
                    disableEnableControls(true, mainRelative);
                }
            }
        }, 500);
    }

    /**
     * Walks the view tree depth-first and sets enabled and clickable on every descendant.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            child.setClickable(enable);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

    /* Call this to disable the "play video" button when the video isn't loaded */
    private void onRewardedVideoAdClosed() {
        // video is null until the video popup has been opened once, so there is no button to
        // update before then.
        if (video != null) {
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }
    }

    /* Call this to enable the "play video" button when the video is loaded */
    private void onRewardedVideoAdLoaded() {
        if (video != null) {

            /* Animate button */

            Animation fade_in_out_anim = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(fade_in_out_anim);
            /* Set the button enable */

            video.setAlpha(1.0f);
            video.setEnabled(true);

        }
    }


    /**
     * Drags a choice tile with the finger and, on release, checks whether its centre landed on the
     * empty slot.
     */
    private final class ChoiceTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final int X = (int) event.getRawX();
            final int Y = (int) event.getRawY();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // Saves how far the finger is from the tile's margins, so the tile does not
                    // jump to the finger when the drag starts.
                    xDelta = X - lParams.leftMargin;
                    yDelta = Y - lParams.topMargin;
                    mainRelative.invalidate();
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    layoutParams.leftMargin = X - xDelta;
                    // The tile follows the finger but sits 50dp higher than where it was grabbed.
                    layoutParams.topMargin = (Y - yDelta) - convertDpToPx(50);
                    // The negative right and bottom margins keep RelativeLayout from shrinking the
                    // tile when it is dragged near those edges.
                    layoutParams.rightMargin = -250;
                    layoutParams.bottomMargin = -250;
                    view.setLayoutParams(layoutParams);
                    mainRelative.invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    int width = view.getMeasuredWidth();
                    int height = view.getMeasuredHeight();
                    int[] loc_slot = new int[2];
                    int[] loc_draggedObject = new int[2];
                    fjala.getLocationInWindow(loc_slot);// Position of the empty slot in the sentence
                    view.getLocationInWindow(loc_draggedObject);// Position of the dragged word when it is released

                    // Counts as a hit when the tile's centre is within 20px left to 50px right of
                    // the slot's left edge, and within 50px above or below its top, e.g. slot
                    // (400,600) and a 120x60 tile at (350,580) give centre (410,610), which is
                    // inside.
                    if ((loc_draggedObject[0] + width / 2 >= loc_slot[0] - 20) && (loc_draggedObject[0] + width / 2 <= loc_slot[0] + 50) && (loc_draggedObject[1] + height / 2 >= loc_slot[1] - 50) && (loc_draggedObject[1] + height / 2 <= loc_slot[1] + 50)) {
                        // It is between the area
                        String draged = view.getTag().toString();
                        String dropped = fjala.getTag().toString();
                        // Both tags are lower case: the tile's is its own word and the slot's is
                        // the answer, so case does not matter.
                        if (draged.equals(dropped)) {
                            //Correct
                            view.setVisibility(View.INVISIBLE);
                            correct_inapp.start();
                            // The tile views are removed, the sentence container is put back into
                            // mainRelative, and both rows are redrawn in solved mode.
                            mainRelative.removeAllViewsInLayout();
                            fjaliaEkrijuar.removeAllViewsInLayout();
                            mainRelative.addView(fjaliaEkrijuar);
                            krijoButonat(true, true);
                            krijoButonat(false, true);
                            not_clickableView();



                            // finish_test is set only after the 500ms delay, when the overlay is
                            // shown, and stops any later krijoButonat call.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showPopup(true);
                                    finish_test = true;

                                }
                            }, 500);

                            return true;
                        } else {
                            incorrect_inapp.start();
                            // A wrong word on the slot redraws both rows unsolved, which sends
                            // every tile back to its place in the same shuffled order.
                            mainRelative.removeAllViewsInLayout();
                            fjaliaEkrijuar.removeAllViewsInLayout();
                            mainRelative.addView(fjaliaEkrijuar);
                            krijoButonat(true, false);
                            krijoButonat(false, false);


                            count_flower -=1;

                            // At zero tries left, the sentence area is disabled, the empty flower
                            // is shown, and the failure overlay follows after 500ms.
                            if (count_flower <= 0) {
                                disableEnableControls(false, fjalitContainer);
                                int imgResourceID   = getResources().getIdentifier("aaa_flower_0", "drawable", getPackageName());
                                flower_icon.setImageResource(imgResourceID);

                                handler.postDelayed(new Runnable() {
                                                              @Override
                                                              public void run() {
                                                                  showPopup(false);
                                                                  finish_test = true;

                                                              }
                                                          }, 500);
                                return true;
                            }

                            not_clickableView();
                            flower_icon.startAnimation(anim_sound_icon);
                            int imgResourceID   = getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName());
                            flower_icon.setImageResource(imgResourceID);
                        }
                    } else {
                        // A release outside the slot also counts as a miss, including a tap that
                        // never moved the tile off its starting place.
                        incorrect_inapp.start();
                        count_flower -=1;
                        // On the last miss the tiles are not redrawn, so the dragged tile stays
                        // where it was dropped until the overlay appears.
                        if (count_flower <= 0) {
                            disableEnableControls(false, fjalitContainer);
                            int imgResourceID   = getResources().getIdentifier("aaa_flower_0", "drawable", getPackageName());
                            flower_icon.setImageResource(imgResourceID);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showPopup(false);
                                    finish_test = true;

                                }
                            }, 500);
                            return true;
                        }

                        flower_icon.startAnimation(anim_sound_icon);
                        int imgResourceID   = getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName());
                        flower_icon.setImageResource(imgResourceID);


                        // Redraws both rows only after the try count and flower image have been
                        // updated, which puts the dropped tile back.
                        mainRelative.removeAllViewsInLayout();
                        fjaliaEkrijuar.removeAllViewsInLayout();
                        mainRelative.addView(fjaliaEkrijuar);
                        krijoButonat(true, false);
                        krijoButonat(false, false);

                        not_clickableView();
                    }
                    return true;
            }
            return false;
        }

    }

}
