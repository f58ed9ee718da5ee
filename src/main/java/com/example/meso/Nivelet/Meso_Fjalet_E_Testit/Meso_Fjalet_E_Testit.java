/*
 * Runs a paged word test whose questions come from a JSON asset chosen by the launching intent.
 * onCreate reads the intent extras and parses the asset into parallel lists, where index i holds
 * every field of question i. It hands those lists to SliderAdapter inside a ViewPager. Page
 * changes redraw the dot indicator, record mCurrentPage and relabel the Next and Previous buttons,
 * and the Next and Previous clicks move the pager from mCurrentPage. Leaving, whether by Finish or
 * by back, passes through the same interstitial-ad gate governed by PopUpCounter, and the ad loads
 * asynchronously at the end of onCreate.
 */
package com.example.meso.Nivelet.Meso_Fjalet_E_Testit;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.example.meso.BannerAd;
import com.example.meso.PopUpCounter;
import com.example.meso.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Meso_Fjalet_E_Testit extends AppCompatActivity {

    private ViewPager mSlideViewPager;
    private LinearLayout mDotLayout;
    private LinearLayout mDotLayout2;

    private Button  nextBtn;
    private Button prevBtn;

    private TextView[] mDots;

    RelativeLayout banner;
    private SliderAdapter sliderAdapter;
    private Animation anim_click_button;
    private String level;
    private String level_string;
    /**
     * Parallel lists filled by json_files in asset order. The same index in each list refers to
     * the same question, so they are only ever appended together.
     */
    ArrayList<JSONArray> pergjigjja_e_sakte = new ArrayList<>();
    ArrayList<JSONArray> pergjigjja_e_pasakte = new ArrayList<>();
    ArrayList<String> klasa = new ArrayList<>();
    ArrayList<String> perkthimi = new ArrayList<>();
    ArrayList<JSONArray> pyetjet = new ArrayList<>();
    ArrayList<JSONArray> sound_sakt = new ArrayList<>();
    ArrayList<JSONArray> fotot = new ArrayList<>();
    int[] klasat_int = null;
    /**
     * Index of the page last reported by onPageSelected; the Next and Previous clicks step from
     * it.
     */
    private int mCurrentPage;
    private InterstitialAd mInterstitialAd;
    PopUpCounter popUpCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meso_fjalet_e_testit);
        popUpCounter = new PopUpCounter(this);
        createBanner();
        // niveli picks which level arrays are merged and niveli_string names the asset file; both
        // must be set before json_files runs.
        level = getIntent().getStringExtra("niveli");
        level_string = getIntent().getStringExtra("niveli_string");
        json_files();

        mSlideViewPager = findViewById(R.id.slideViewPapaer);
        mDotLayout = findViewById(R.id.dotsLayout);
        mDotLayout2 = findViewById(R.id.dotsLayout2);

        anim_click_button = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);

        prevBtn = findViewById(R.id.prevBtn);

        nextBtn = findViewById(R.id.nextBtn);




        // Built after json_files, so the adapter receives lists that are already populated.
        sliderAdapter = new SliderAdapter(this, pergjigjja_e_sakte,pyetjet,sound_sakt,fotot,klasa,perkthimi,pergjigjja_e_pasakte);
        mSlideViewPager.setAdapter(sliderAdapter);
        // Draws the dots for page 0 here, because the listener is only attached afterwards.
        addDotsIndicator(0);
        mSlideViewPager.addOnPageChangeListener(viewListener);



        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The Next button's label doubles as the end-of-test flag: onPageSelected sets it
                // to finish_test only on the last page.
                if(nextBtn.getText().toString().equalsIgnoreCase(getString(R.string.finish_test))){
                    if (mInterstitialAd != null) {
                        // Set before the decision below, so that if the ad is shown, the activity
                        // finishes once the user dismisses it.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                finish();
                            }
                        });
                    }

                    // Three outcomes: if the counter is ready and an ad is loaded, the ad is
                    // shown; if it is ready but there is no ad, the counter is reset and the
                    // activity closes; if it is not ready, the activity closes at once.
                    if(popUpCounter.isReadyToShow()){
                        if (mInterstitialAd != null) {
                            mInterstitialAd.show(Meso_Fjalet_E_Testit.this);
                        } else {
                            popUpCounter.resetCounter();
                            finish();
                        }
                    }else{
                        finish();
                    }

                }

                // Reached on every click, including the finish path; the pager step is relative to
                // mCurrentPage.
                v.startAnimation(anim_click_button);
                mSlideViewPager.setCurrentItem(mCurrentPage + 1);

            }
        });

        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(anim_click_button);
                mSlideViewPager.setCurrentItem(mCurrentPage - 1);
            }
        });



        TabLayout tabs = findViewById(R.id.indicatorsTab);
        // Binds the tab indicator to the same pager, so it follows the adapter's pages.
        tabs.setupWithViewPager(mSlideViewPager, true);
        loadPopUpAds();
    }
    private void loadPopUpAds() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // Loads asynchronously with the ad unit id from resources. The callbacks overwrite
        // mInterstitialAd, so the finish and back gates see whichever result has arrived.
        InterstitialAd.load(this,getString(R.string.popup_id),adRequest,new InterstitialAdLoadCallback(){
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Cleared on failure so that the exit gates take their no-ad branch.
                mInterstitialAd = null;

            }
        });
    }
    private void createBanner() {
        banner = findViewById(R.id.banner);
        // The AdView is added to the banner container before BannerAd loads it with the default
        // display.
        AdView mAdView = new AdView(this);
        BannerAd banner_ad = new BannerAd(this,mAdView);
        Display display = getWindowManager().getDefaultDisplay();
        banner.addView(mAdView);
        banner_ad.loadBanner(display);
    }

    /**
     * Reads the asset named by level_string plus .json in a single read into a buffer sized by
     * available(), decodes it as UTF-8, and returns null if opening or reading throws.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open(level_string+".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public void json_files(){
        try {
            JSONObject jsonObject = new JSONObject(loadJSONFromAsset());
            String json ="";
            // Levels are cumulative: Fillestar uses its own array, Mesatar prepends fillestar, and
            // Avancuar prepends fillestar and mesatar. Any other value leaves json empty and
            // yields no questions.
            if(level.equalsIgnoreCase("Fillestar")){
                // Each array is merged by removing the outer brackets from its string form. For
                // example, [{a}] and [{b}] become {a},{b}, which is wrapped back into [{a},{b}]
                // below.
                json += jsonObject.getJSONArray(level.toLowerCase()).toString().substring(1,jsonObject.getJSONArray(level.toLowerCase()).toString().length()-1);
            }else if(level.equalsIgnoreCase("Mesatar")){
                json += jsonObject.getJSONArray("fillestar").toString().substring(1,jsonObject.getJSONArray("fillestar").toString().length()-1)+",";
                json += jsonObject.getJSONArray(level.toLowerCase()).toString().substring(1,jsonObject.getJSONArray(level.toLowerCase()).toString().length()-1);
            }else if(level.equalsIgnoreCase("Avancuar")){
                json += jsonObject.getJSONArray("fillestar").toString().substring(1,jsonObject.getJSONArray("fillestar").toString().length()-1)+",";
                json += jsonObject.getJSONArray("mesatar").toString().substring(1,jsonObject.getJSONArray("mesatar").toString().length()-1)+",";
                json += jsonObject.getJSONArray(level.toLowerCase()).toString().substring(1,jsonObject.getJSONArray(level.toLowerCase()).toString().length()-1);
            }

            json = "["+json+"]";
            JSONArray jsonArray = new JSONArray(json);
            // Every object must carry all seven keys. A missing key throws JSONException, which
            // the catch reports, keeping only the questions added before it. Because all keys are
            // read before any add, the lists stay equal in length.
            for( int i=0; i < jsonArray.length(); i++){
                JSONObject obj = jsonArray.getJSONObject(i);
                String klasa_string = obj.getString("klasa");
                JSONArray pyetja= obj.getJSONArray("pyetja");
                JSONArray sakt= obj.getJSONArray("pergjigjja_e_sakte");
                JSONArray pasakt= obj.getJSONArray("pergjigjja_e_pasakt");
                JSONArray sound= obj.getJSONArray("sound_sakt");
                JSONArray fotoja= obj.getJSONArray("foto_sakt");
                String perkthimi_string= obj.getString("perkthimi");
                pyetjet.add(pyetja);
                pergjigjja_e_sakte.add(sakt);
                pergjigjja_e_pasakte.add(pasakt);
                klasa.add(klasa_string);
                sound_sakt.add(sound);
                fotot.add(fotoja);
                perkthimi.add(perkthimi_string);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void addDotsIndicator(int position){
        // One dot per question, using sound_sakt's size as the question count; every dot is
        // rebuilt on each page change.
        mDots =  new TextView[sound_sakt.size()];
        mDotLayout.removeAllViews();
        mDotLayout2.removeAllViews();
        for (int i = 0; i <mDots.length; i++) {
            mDots[i] = new TextView(this);
            mDots[i].setText(Html.fromHtml("&#8226"));
            mDots[i].setTextSize(35);
            mDots[i].setTextColor(Color.parseColor("#FFF4B05D"));

            // Indices 0 to 12 fill the first row and the rest go to the second, so 20 questions
            // give 13 dots and 7 dots.
            if(i<=12){
                mDotLayout.addView(mDots[i]);
            }else{
                mDotLayout2.addView(mDots[i]);
            }
        }

        // Guards against an empty test, where position 0 would be out of range.
        if(mDots.length > 0){
            mDots[position].setTextColor(Color.parseColor("#FFB3B2B2"));
        }
    }
    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            addDotsIndicator(position);
            mCurrentPage = position;

            // The first-page check comes first, so a single-page test keeps the Next label and
            // never shows finish_test.
            if(position == 0){
                nextBtn.setEnabled(true);
                prevBtn.setEnabled(false);
                prevBtn.setVisibility(View.INVISIBLE);
                nextBtn.setText(getString(R.string.next_test));
                prevBtn.setText("");
            }else if( position == mDots.length - 1) {
                nextBtn.setEnabled(true);
                prevBtn.setEnabled(true);
                prevBtn.setVisibility(View.VISIBLE);
                nextBtn.setText(getString(R.string.finish_test));
                prevBtn.setText(getString(R.string.previus_test));
            }else{
                nextBtn.setEnabled(true);
                prevBtn.setEnabled(true);
                prevBtn.setVisibility(View.VISIBLE);
                nextBtn.setText(getString(R.string.next_test));
                prevBtn.setText(getString(R.string.previus_test));
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the adapter's sound object, when one exists, as the activity goes away.
        if (sliderAdapter.sound != null) {
            sliderAdapter.sound.release();
        }
    }

    @Override
    public void onBackPressed() {
        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                @Override
                public void onAdDismissedFullScreenContent() {
                    finish();
                }
            });
        }

        if(popUpCounter.isReadyToShow()){
            if (mInterstitialAd != null) {
                mInterstitialAd.show(this);
            } else {
                popUpCounter.resetCounter();
                finish();
            }
        }else{
            finish();
        }

    }
}
