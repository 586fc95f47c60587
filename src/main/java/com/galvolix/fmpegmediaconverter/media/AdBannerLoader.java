/*
 * Builds an ad request and loads it into a banner view that stays hidden until an ad arrives,
 * unless the caller supplies its own listener, which then decides visibility.
 */
package com.galvolix.fmpegmediaconverter.media;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdBannerLoader {

    public static void loadBanner(final AdView adView, AdListener adListener) {
        try {

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();

            // Hidden first; the default listener below shows the view only on a successful load,
            // so a failed load leaves no empty space.
            adView.setVisibility(View.GONE);
            if (adListener != null) {
                adView.setAdListener(adListener);
            } else {
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            }

            adView.loadAd(adRequest);

        } catch (Exception ignore) {

        }
    }
}
