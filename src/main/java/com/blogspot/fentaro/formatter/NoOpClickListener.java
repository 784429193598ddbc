/*
 * Snackbar action for the JSON error message; tapping it does nothing beyond the snackbar's own
 * dismissal.
 */
package com.blogspot.fentaro.formatter;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {

    final MainActivity.JsonFormatTask task;

    NoOpClickListener(MainActivity.JsonFormatTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View view) {

    }
}
