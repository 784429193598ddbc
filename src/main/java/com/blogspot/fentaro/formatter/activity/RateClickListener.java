package com.blogspot.fentaro.formatter.activity;

import android.view.View;

/**
 * Sends the user to this app's store listing.
 */
final class RateClickListener implements View.OnClickListener {

    final AdActivity activity;

    RateClickListener(AdActivity c) {
        activity = c;
    }

    @Override
    public final void onClick(View v) {
        activity.openMarket();
    }
}
