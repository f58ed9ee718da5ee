// Stand-in for Google's mobile-ads SDK, which no registry here serves: no ads are fetched or shown.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
