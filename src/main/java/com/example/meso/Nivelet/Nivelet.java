/*
 * Builds the horizontally scrolling level map for one difficulty and starts tests from it. The
 * constructor reads level names, icons and test file names from the nivelet.json asset into three
 * parallel lists and begins loading an interstitial ad. setLevel must be called next, then
 * createLevels turns the lists into NiveliObject entries using saved lock, ready and heart state,
 * and createButtons lays them out as clickable cells. A click opens a dialog whose buttons lead,
 * sometimes after an ad, either to a word page or to a randomly chosen test activity. Progress is
 * kept in three SharedPreferences files.
 */
package com.example.meso.Nivelet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.example.meso.Nivelet.Meso_Fjalet_E_Testit.Meso_Fjalet_E_Testit;
import com.example.meso.Nivelet_Activity;
import com.example.meso.PopUpCounter;
import com.example.meso.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Nivelet {

    private int px = 0;
    private int top = 0;
    private Context context;
    private LinearLayout.LayoutParams params;
    /**
     * Its horizontal offset is saved under pozicioni_fundit when the dialog's start button is
     * pressed.
     */
    public HorizontalScrollView horizontalScroll;
    /**
     * Filled by createButtons and returned to the caller; it is never cleared, so each further
     * call adds more columns to the same container.
     */
    private LinearLayout buttonContainer;
    /**
     * Appended to by createLevels in the same order as the three lists below, so index i here
     * matches index i there.
     */
    private ArrayList<NiveliObject> niveletArray;
    /**
     * These three lists run in parallel: the string resource name, the icon drawable name and the
     * test file name of each level. get_data_from_json keeps them the same length.
     */
    private ArrayList<String> emri_level;
    private ArrayList<String> foto_level;
    private ArrayList<String> json_level;
    /**
     * Holds lock and ready flags keyed by level file and difficulty, the saved scroll offset, and
     * the difficulty and level id of the chosen test.
     */
    private SharedPreferences shared_level;
    private SharedPreferences.Editor shared_level_edit;
    /**
     * Holds the hearts earned per level file and the diamonds value.
     */
    private SharedPreferences diamonds_shared;
    /**
     * Holds a per-difficulty counter under mjalta_<difficulty>. It is read with a default of 3,
     * and goToTest decreases it.
     */
    private SharedPreferences shared_toolbar;

    private SharedPreferences.Editor diamonds_shared_edit;
    private SharedPreferences.Editor shared_toolbar_edit;
    /**
     * Reassigned to the current dialog's view each time showStartTestPopup runs.
     */
    RelativeLayout relativi_mjalt;
    /**
     * testet, testi, randomIndex and activity are set by convertStringToJson and read by
     * startTest: the combined test array, the picked entry, its position and its klasa value.
     */
    private JSONObject testi;
    private JSONArray testet;
    /**
     * Difficulty name (fillestar, mesatar or avancuar, case ignored). It selects backgrounds,
     * preference keys and which test arrays are merged. It is null until setLevel is called.
     */
    private String level;
    private String activity;
    private String mesoFjaletLevel;
    private Class className;
    private int randomIndex;
    /**
     * The latest loaded interstitial, or null while none has loaded or after a load fails. A new
     * one is loaded each time a shown ad is dismissed.
     */
    private InterstitialAd mInterstitialAd;


    /**
     * Only loads the level lists and the first ad. setLevel must still be called before
     * createLevels, because that method dereferences the level name.
     */
    public Nivelet(final Context context, HorizontalScrollView horizontalScrollView) {
        // Takes the context as an argument because the context field is assigned only on the next
        // line.
        loadPopUpAds(context);
        this.context = context;
        this.horizontalScroll = horizontalScrollView;
        buttonContainer = new LinearLayout(context);
        niveletArray = new ArrayList<>();
        emri_level = new ArrayList<>();
        foto_level = new ArrayList<>();
        json_level = new ArrayList<>();


        /*Shared Preferences*/
        shared_level_edit = context.getSharedPreferences("shared_level", Context.MODE_PRIVATE).edit();
        shared_level = context.getSharedPreferences("shared_level", Context.MODE_PRIVATE);
        diamonds_shared_edit = context.getSharedPreferences("diamonds_shared", Context.MODE_PRIVATE).edit();
        // Every construction writes 3 to the diamonds value, whatever was stored before.
        diamonds_shared_edit.putInt("diamonds",3).apply();
        shared_toolbar_edit = context.getSharedPreferences("toolbar_memory",Context.MODE_PRIVATE).edit();
        shared_toolbar = context.getSharedPreferences("toolbar_memory",Context.MODE_PRIVATE);
        diamonds_shared = context.getSharedPreferences("diamonds_shared", Context.MODE_PRIVATE);
        get_data_from_json();//mbushim ArrayList-at nga json array


    }

    /**
     * The load is asynchronous. mInterstitialAd is set only when a callback fires, so it may still
     * be null right after this returns.
     */
    private void loadPopUpAds(Context context) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context,
                context.getString(R.string.popup_id),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Code to be executed when an ad request fails.
                        mInterstitialAd = null;
                    }
                });
    }


    /**
     * Returns the full width of the default display in pixels.
     */
    public int getWidth() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * x is in dp and the result is in pixels, truncated to int. For example, at density 2.0, 120
     * gives 240. The result is also left in the px field.
     */
    public int convertDpToPx(int x) {
        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x,
                context.getResources().getDisplayMetrics());
        return px;
    }

    /*Krijojm nivelet me informacionet perkatese*/
    public void createLevels() {

        // Builds one NiveliObject per entry of the parallel lists and appends it, so calling this
        // twice duplicates every level.
        for (int i = 0; i < emri_level.size(); i++) {
            NiveliObject obj = new NiveliObject();
            obj.setEmri(emri_level.get(i));
            // A level name other than these three leaves the background name null.
            if (getLevel().equalsIgnoreCase("fillestar")) {
                obj.setBackgroundRes("aaa_button_bg_v1");

            } else if (getLevel().equalsIgnoreCase("mesatar")) {
                obj.setBackgroundRes("aaa_button_bg_v2");

            } else if (getLevel().equalsIgnoreCase("avancuar")) {
                obj.setBackgroundRes("aaa_button_bg_v3");

            }
            obj.setLevelIcon(foto_level.get(i));
            // Keys join the level file name and the difficulty, e.g. isLocked_ + file + fillestar.
            // Missing keys default to true, so every level except the first starts locked and
            // ready until goToTest writes isLocked false for it.
            obj.setLocked(shared_level.getBoolean("isLocked_" + json_level.get(i) + getLevel(), true));
            obj.setReady(shared_level.getBoolean("isReady_" + json_level.get(i) + getLevel(), true));
            obj.setLevel(json_level.get(i));
            obj.setID(i);
            // Hearts are keyed by file name only, without the difficulty, and default to 0.
            obj.setHeartsFinished(diamonds_shared.getInt("hearts_finished_" + json_level.get(i), 0));

            //niveli i pare eshte gjithmone i hapur
            if (i == 0) {
                // This overrides whatever the preferences said for index 0.
                obj.setLocked(false);
                obj.setReady(false);
                obj.setOpened(true);
            }

            niveletArray.add(obj);

        }


    }

    /**
     * Lays the levels out in columns inside buttonContainer. x walks across all columns. The loops
     * stop once the last level has been given a cell, after its column is added.
     */
    public LinearLayout createButtons() {
        // Index of the next level to place. The outer loop's condition tests x, not m, so columns
        // keep being created until every level has a cell.
        int x = 0;
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        FrameLayout.LayoutParams paramsLock = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        FrameLayout.LayoutParams paramsLevelIcon = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        FrameLayout.LayoutParams paramsHearts = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );


        // Sizes are given in dp and converted to pixels. The heart image sits at the bottom end of
        // its frame and is pulled 90 dp downward.
        paramsLevelIcon.width = convertDpToPx(50);
        paramsLevelIcon.gravity = Gravity.CENTER;
        paramsHearts.width = convertDpToPx(30);
        paramsHearts.gravity = Gravity.BOTTOM | Gravity.END;
        paramsHearts.bottomMargin = -convertDpToPx(90);
        paramsHearts.rightMargin = convertDpToPx(20);


        params.width = convertDpToPx(120);


        LinearLayout.LayoutParams paramsFrameInside = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        paramsFrameInside.width = convertDpToPx(120);
        paramsFrameInside.height = convertDpToPx(120);
        paramsFrameInside.topMargin = convertDpToPx(22);

        //krijojm levelet me numrin e rreshtave perkatesisht me numrin e  levelve.
        for (int m = 0; x < niveletArray.size(); m++) {
            FrameLayout column = new FrameLayout(context);
            LinearLayout columnCells = new LinearLayout(context);
            columnCells.setOrientation(LinearLayout.VERTICAL);
            columnCells.setClipChildren(false);
            int numOfButtonsPerLine;


            // The negative left margin makes each column overlap the one before it by 23 dp.
            params.leftMargin = -convertDpToPx(23);

            // Cells per column depend on the column index m: m=0 gives 1, even m gives 3, odd
            // multiples of 3 give 4, and all others give 2. For m=0..7 this yields
            // 1,2,3,4,3,2,3,2. With 5 levels, columns 0, 1 and 2 hold 1, 2 and 2 cells, the last
            // one cut short by the break.
            if (m == 0) {
                numOfButtonsPerLine = 1;
            } else if (m % 2 == 0) {
                numOfButtonsPerLine = 3;
            } else if (m % 3 == 0) {
                numOfButtonsPerLine = 4;
            } else if (m % 7 == 0) {
                numOfButtonsPerLine = 2;
            } else {
                numOfButtonsPerLine = 2;
            }

            //lartesia e kolones rritet me numrin e butonave ne te
            params.height = convertDpToPx(numOfButtonsPerLine * 163);


            for (int i = 0; i < numOfButtonsPerLine; i++) {

                // x is shared across columns, so cells follow list order column by column.
                final NiveliObject obj = niveletArray.get(x);
                FrameLayout innerLayout = new FrameLayout(context);
                FrameLayout lockLayout = new FrameLayout(context);
                ImageView levelIcon = new ImageView(context);
                ImageView hearFinished = new ImageView(context);
                TextView textView = new TextView(context);
                // Drawables are looked up by name. getIdentifier returns 0 when no drawable has
                // that name.
                int res = context.getResources().getIdentifier(obj.getBackgroundRes(), "drawable", context.getPackageName());
                int levelIconRes = context.getResources().getIdentifier(obj.getLevelIcon(), "drawable", context.getPackageName());
                levelIcon.setImageResource(levelIconRes);
                // A locked cell shows the locked image, and an unlocked but ready cell shows the
                // second locked image. Only cells that are neither get the difficulty background
                // plus a heart image for 1, 2 or 3 hearts; any other count shows no hearts.
                if (obj.isLocked()) {
                    lockLayout.setBackgroundResource(R.drawable.aaa_locked_button_v3);

                } else if (obj.isReady()) {
                    lockLayout.setBackgroundResource(R.drawable.aaa_locked_button_mjalta);

                } else if (!obj.isReady()) {
                    innerLayout.setBackgroundResource(res);
                    if (obj.getHeartsFinished() == 1) {
                        hearFinished.setImageResource(R.drawable.aaa_1zemer);
                    } else if (obj.getHeartsFinished() == 2) {
                        hearFinished.setImageResource(R.drawable.aaa_2zemra);
                    } else if (obj.getHeartsFinished() == 3) {
                        hearFinished.setImageResource(R.drawable.aaa_3zemra);
                    }
                }

                // This sets a -30 dp bottom margin on the params object that every cell is given.
                if (i == 0) {
                    paramsFrameInside.bottomMargin = -convertDpToPx(30);
                }



                lockLayout.setLayoutParams(paramsLock);
                lockLayout.addView(textView);

                levelIcon.setLayoutParams(paramsLevelIcon);
                innerLayout.setLayoutParams(paramsFrameInside);
                hearFinished.setLayoutParams(paramsHearts);
                innerLayout.addView(levelIcon);
                lockLayout.addView(hearFinished);
                innerLayout.addView(lockLayout);


                columnCells.addView(innerLayout);
                // The tag stores the locked flag as it was when the map was built. The click
                // handler reads it back, so later changes to obj do not affect what the dialog
                // receives.
                innerLayout.setTag(obj.isLocked());
                setButtonOnClick(obj, innerLayout);


                // Moves to the next level. The break ends this column early when levels run out,
                // and the outer condition then ends the loop.
                x++;
                if (x >= niveletArray.size()) {
                    break;
                }
            }
            columnCells.setBackgroundColor(Color.TRANSPARENT);

            // Columns after the first all share the params object. The first column gets its own
            // params with 160 dp per cell and no negative left margin.
            if (m != 0)
                column.setLayoutParams(params);
            else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.height = convertDpToPx(numOfButtonsPerLine * 160);
                column.setLayoutParams(params);
            }

            columnCells.setGravity(Gravity.CENTER_VERTICAL);
            column.addView(columnCells);
            buttonContainer.addView(column);
        }
        return buttonContainer;
    }

    /**
     * Each cell's listener passes its tagged locked flag and its level to the dialog.
     */
    private void setButtonOnClick(final NiveliObject niveli, final FrameLayout innerLayout) {
        innerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast unboxes the Boolean stored by createButtons.
                boolean theLockedTag = (boolean) v.getTag();
                showStartTestPopup(theLockedTag, niveli);
            }
        });
    }



    public void setLevel(String level) {
        this.level = level;
    }


    private String getLevel() {
        return this.level;
    }

    /**
     * Returns two fewer than the built levels, e.g. 10 levels gives 8. Before createLevels runs
     * the list is empty, so this returns -2.
     */
    public int getNumberOfLevels() {
        return niveletArray.size() - 2;
    }


    /**
     * Reads assets/<name>.json with one read of as many bytes as available() reports, and decodes
     * them with the platform default charset. Returns null on an I/O error.
     */
    private String loadJsonFile(String jsonFileNameWithoutExtension) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(jsonFileNameWithoutExtension + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    /**
     * Merges test arrays from the level's file cumulatively. fillestar uses its own array, mesatar
     * puts fillestar first, and avancuar puts fillestar and mesatar first. Each array's brackets
     * are cut off with substring(1, length-1), the pieces are joined by commas and then rewrapped.
     */
    private void convertStringToJson(String jsonFileNameWithoutExtension) {

        try {
            JSONObject jsonObject = new JSONObject(loadJsonFile(jsonFileNameWithoutExtension));//thirret funksioni i cili lexon nga assets
            String jsonString = "";

            if (getLevel().equalsIgnoreCase("Fillestar")) {

                jsonString += jsonObject.getJSONArray(getLevel().toLowerCase()).toString().substring(1, jsonObject.getJSONArray(getLevel().toLowerCase()).toString().length() - 1);

            } else if (getLevel().equalsIgnoreCase("Mesatar")) {

                jsonString += jsonObject.getJSONArray("fillestar").toString().substring(1, jsonObject.getJSONArray("fillestar").toString().length() - 1) + ",";
                jsonString += jsonObject.getJSONArray(getLevel().toLowerCase()).toString().substring(1, jsonObject.getJSONArray(getLevel().toLowerCase()).toString().length() - 1);

            } else if (getLevel().equalsIgnoreCase("Avancuar")) {

                jsonString += jsonObject.getJSONArray("fillestar").toString().substring(1, jsonObject.getJSONArray("fillestar").toString().length() - 1) + ",";
                jsonString += jsonObject.getJSONArray("mesatar").toString().substring(1, jsonObject.getJSONArray("mesatar").toString().length() - 1) + ",";
                jsonString += jsonObject.getJSONArray(getLevel().toLowerCase()).toString().substring(1, jsonObject.getJSONArray(getLevel().toLowerCase()).toString().length() - 1);
            }

            // For example, fillestar [a,b] and mesatar [c] give [a,b,c] for mesatar, length 3, so
            // randomIndex is 0, 1 or 2.
            jsonString = "[" + jsonString + "]";
            testet = new JSONArray(jsonString);
            int arrayLength = testet.length();//size of the whole testet array
            Random rnd = new Random();
            // nextInt needs a positive bound, so the merged array must contain at least one test.
            this.randomIndex = rnd.nextInt(arrayLength);//numri i random i cili korrespondon me nje posicion te json array testet
            testi = testet.getJSONObject(randomIndex);
            // klasa names both the package segment and the class that startTest launches.
            activity = testi.getString("klasa");
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    /**
     * Launches the test picked by convertStringToJson, passing the whole array and the picked
     * index, then finishes the host activity. Any failure, such as a missing class or a context
     * that is not Nivelet_Activity, is only printed.
     */
    private void startTest() {
        try {
            testi = testet.getJSONObject(randomIndex);
            // For klasa X, the class name is path_app_name + X + "." + X.
            className = Class.forName(context.getString(R.string.path_app_name) + activity + "." + activity);
            Intent i = new Intent(context, className);
            i.putExtra("Testet", testet.toString());
            i.putExtra("randomIndex", randomIndex);
            // This extra is sent as pixels, via convertDpToPx.
            i.putExtra("progressWidth", convertDpToPx(20));
            i.putExtra("totalTestet", testet.length());
            // The progress passed to the test starts at 0.
            i.putExtra("progresToAdd", 0);
            context.startActivity(i);
            ((Nivelet_Activity) context).finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showStartTestPopup(boolean isLocked, NiveliObject niveli) {
        // Each click builds a new dialog and a new PopUpCounter.
        final Dialog startTestPopup = new Dialog(context);
        startTestPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        startTestPopup.setContentView(R.layout.popup_start_test);

        final PopUpCounter popUpCounter = new PopUpCounter(context);

        Button startTestButton = startTestPopup.findViewById(R.id.startTestButton);
        Button seeTestButton = startTestPopup.findViewById(R.id.seeTestButton);
        TextView closeDialogBoxBtn = startTestPopup.findViewById(R.id.close_infoapp_popup);
        TextView levelName = startTestPopup.findViewById(R.id.levelName);
        relativi_mjalt = startTestPopup.findViewById(R.id.relativi_mjalt);
        // The title is the string resource whose name is the level's emri.
        levelName.setText(context.getString(context.getResources().getIdentifier(niveli.getEmri(), "string", context.getPackageName())));
        /*
         * relativi_mjalt shfaqet vetem kur niveli eshte i lockuar
         * */
        if (!isLocked) {
            relativi_mjalt.setVisibility(View.INVISIBLE);
        }

        startTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the current horizontal scroll offset before the start flow runs.
                shared_level_edit.putInt("pozicioni_fundit", horizontalScroll.getScrollX());
                shared_level_edit.apply();

                checkIfLevelUnlocked(isLocked, niveli, startTestPopup, popUpCounter);

            }
        });

        seeTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dismissal callback is registered before deciding whether to show the ad.
                // When the ad is shown, navigation waits until it closes, and a fresh ad load
                // starts at that point.
                if (mInterstitialAd != null) {
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            loadPopUpAds();
                            goToMesoPage(niveli);
                            startTestPopup.dismiss();
                        }
                    });
                }
                // Three outcomes are possible. A ready counter with a loaded ad shows the ad and
                // defers navigation. A ready counter with no ad resets the counter and navigates
                // now. A counter that is not ready navigates now without an ad.
                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd != null){
                        mInterstitialAd.show((Activity) context);
                    }else{
                        popUpCounter.resetCounter();
                        goToMesoPage(niveli);
                        startTestPopup.dismiss();
                    }

                }else{
                    goToMesoPage(niveli);
                    startTestPopup.dismiss();
                }
            }
        });


        closeDialogBoxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTestPopup.dismiss();
            }
        });

        startTestPopup.show();

    }

    /**
     * Does the same as the constructor's loader, but uses the context field. It runs after each
     * dismissal so a later click has an ad to show.
     */
    private void loadPopUpAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context,
                context.getString(R.string.popup_id),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Code to be executed when an ad request fails.
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Opens the word page with the lower-cased difficulty and the level file name. The callers
     * dismiss the dialog.
     */
    private void goToMesoPage(NiveliObject niveli) {
        Intent i = new Intent(context, Meso_Fjalet_E_Testit.class);
        i.putExtra("niveli", getLevel().toLowerCase());
        i.putExtra("niveli_string", niveli.getLevel());
        context.startActivity(i);
    }

    /**
     * Marks the level opened in memory only, then picks a destination. Locked levels go to
     * goToTest, which spends one counter and unlocks the level. Unlocked ready levels go to
     * goToTestIfOpened with their file name. Unlocked levels that are not ready pass the literal
     * string null as niveli_id.
     */
    private void checkIfLevelUnlocked(boolean isLocked, NiveliObject niveli, Dialog startTestPopup, PopUpCounter popUpCounter) {
        niveli.setOpened(true);
        //nese niveli eshte i lockuar
        if (isLocked) {
            if (mInterstitialAd != null) {
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        loadPopUpAds();
                        goToTest(niveli, startTestPopup);
                    }
                });
            }

            //niveli hapet vetem nese ka ende mjalta per kete level
            if (shared_toolbar.getInt("mjalta_" + getLevel().toLowerCase(), 3) > 0) {
                // Ad gating works as for the see button: the test starts after the ad is
                // dismissed, or at once when no ad is shown.
                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd != null){
                        mInterstitialAd.show((Activity) context);
                    }else{
                        goToTest(niveli,startTestPopup);
                    }
                }else{
                    goToTest(niveli,startTestPopup);
                }

            } else {

                //shfaqim mesazhin qe nuk ka mjalta
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // When the counter is 0 or below, a long toast with the popup_skemjalta layout is
                // shown and the dialog stays open.
                View view = inflater.inflate(R.layout.popup_skemjalta, null);
                final Toast toast = new Toast(context.getApplicationContext());
                toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.BOTTOM, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(view);
                toast.show();
            }
        } else {

            // Ready here means the cell still showed the second locked image.
            if (niveli.isReady()) {
                if (mInterstitialAd != null) {
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            loadPopUpAds();
                            goToTestIfOpened(niveli, startTestPopup, niveli.getLevel());
                        }
                    });
                }

                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd != null){
                        mInterstitialAd.show((Activity) context);
                    }else{
                        goToTestIfOpened(niveli,startTestPopup,niveli.getLevel());
                    }
                }else{
                    goToTestIfOpened(niveli,startTestPopup,niveli.getLevel());
                }

            } else {
                if (mInterstitialAd != null) {
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            loadPopUpAds();
                            goToTestIfOpened(niveli, startTestPopup, "null");
                        }
                    });
                }
                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd != null){
                        mInterstitialAd.show((Activity) context);
                    }else{
                        goToTestIfOpened(niveli,startTestPopup,"null");
                    }
                }else{
                    goToTestIfOpened(niveli,startTestPopup,"null");
                }

            }

        }
    }

    /**
     * Decreases the difficulty's counter, read with a default of 3, so the first unlock stores 2.
     * It writes isLocked false under the same key createLevels reads and records the difficulty
     * and level file, then builds the merged test list and launches it. isReady is left unchanged.
     */
    private void goToTest(NiveliObject niveli, Dialog dialog){
        shared_toolbar_edit.putInt("mjalta_" + getLevel().toLowerCase(), shared_toolbar.getInt("mjalta_" + getLevel().toLowerCase(), 3) - 1);
        shared_level_edit.putBoolean("isLocked_" + niveli.getLevel() + getLevel(), false);
        shared_level_edit.putString("Activity_string", getLevel());
        shared_level_edit.putString("niveli_id", niveli.getLevel());
        shared_level_edit.apply();
        shared_toolbar_edit.apply();
        convertStringToJson(niveli.getLevel());
        startTest();
        dialog.dismiss();

    }

    /**
     * Works like goToTest but spends no counter and leaves the lock flag alone. levelString is
     * stored as niveli_id and may be the literal string null.
     */
    private void goToTestIfOpened(NiveliObject niveli, Dialog dialog, String levelString){
        shared_level_edit.putString("Activity_string", getLevel());
        shared_level_edit.putString("niveli_id", levelString);
        shared_level_edit.apply();
        convertStringToJson(niveli.getLevel());
        startTest();
        dialog.dismiss();
    }


    /**
     * Reads nivelet.json as UTF-8 with one read of as many bytes as available() reports. Returns
     * null on an I/O error.
     */
    public String loadJSONFromAsset() {
        String json;
        try {
            InputStream is = context.getAssets().open("nivelet.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
            return json;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Appends one entry per element of the nivelet array to each of the three lists. All three
     * getString calls finish before any add, so a missing field throws before its entry is added.
     * The lists therefore stay the same length, and any entries after that one are skipped.
     */
    public void get_data_from_json() {

        try {



            JSONObject jsonObject = new JSONObject(loadJSONFromAsset());

            JSONArray jsonArray = jsonObject.getJSONArray("nivelet");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject_nivelet = jsonArray.getJSONObject(i);


                String emri = jsonObject_nivelet.getString("emri");
                String foto = jsonObject_nivelet.getString("foto");
                String json_file = jsonObject_nivelet.getString("json_file");

                emri_level.add(emri);
                foto_level.add(foto);
                json_level.add(json_file);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
