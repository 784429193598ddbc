/*
 * Click listener that opens the app's store page through the held activity's openMarket.
 */
package com.blogspot.fentaro.formatter.activity;

import android.view.View;

final class MarketClickListener implements View.OnClickListener {

    final AdActivity activity;

    MarketClickListener(AdActivity c) {
        activity = c;
    }

    @Override
    public final void onClick(View v) {
        activity.openMarket();
    }
}
