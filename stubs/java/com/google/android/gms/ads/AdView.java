// Stand-in for the Google Mobile Ads SDK's banner AdView (com.google.android.gms.ads), which is
// not served here. An empty view that never fills: every load ends in onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Always reports no fill, unlike the SDK, which requests and may show an ad.
     */
    public void loadAd(AdRequest adRequest) {
        AdRequest.reportNoFill(adListener);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
