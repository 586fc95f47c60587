// Stand-in for the Google Mobile Ads SDK's AdSize (com.google.android.gms.ads), which is not
// served here. Only the sizes the app names.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Carries no dimensions, unlike the SDK's 300x250.
     */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
