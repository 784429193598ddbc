// Stand-in for the AdMob SDK entry point (Google Mobile Ads SDK, not served here): nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
