// Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that can't be had here: no ad
// ever fills, so every load ends in onAdFailedToLoad and the app's fallbacks run.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
