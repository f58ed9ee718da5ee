/*
 * Loads an anchored adaptive banner into a given AdView. The constructor sets the ad unit id from
 * a string resource, and loadBanner works out a size from the display width and then requests an
 * ad.
 */
package com.example.meso;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAd {

    private Context context;
    private AdView mAdView;

    public BannerAd(Context context,AdView mAdView ) {
        this.context = context;
        this.mAdView = mAdView;
        mAdView.setAdUnitId(context.getString(R.string.banner_id));
    }


    public void loadBanner(Display display)
    {

        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = getAdSize(display);

        // The size has to be set before loadAd, because the request goes out with whatever size
        // the view holds at that point.
        mAdView.setAdSize(adSize);

        mAdView.loadAd(adRequest);

    }

    public AdSize getAdSize(Display display) {
        // Determine the screen width to use for the ad width.


        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);


        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Adaptive sizes take a width in dp, so pixels are divided by density, and the cast
        // truncates: 1080 px at density 2.625 gives 411.43, so 411.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

}
