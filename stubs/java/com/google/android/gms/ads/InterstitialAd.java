// Stand-in for the Google Mobile Ads SDK's InterstitialAd (com.google.android.gms.ads), which is
// not served here. It never fills: a load is in flight until onAdFailedToLoad, and never loaded.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private AdListener adListener;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loading = true;
        AdRequest.reportNoFill(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                loading = false;
                if (adListener != null) {
                    adListener.onAdFailedToLoad(errorCode);
                }
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Always false in this stub, while the real SDK returns true once an ad has loaded; show()
     * here does nothing.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
