// Stand-in for the AdMob ad listener (Google Mobile Ads SDK, not served here).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
