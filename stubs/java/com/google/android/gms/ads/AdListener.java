// Stand-in for the Google Mobile Ads SDK's AdListener (com.google.android.gms.ads), which is not
// served here. Only the callbacks the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
