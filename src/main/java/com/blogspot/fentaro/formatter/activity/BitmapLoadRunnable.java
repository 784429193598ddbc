/*
 * Decodes the ad file written by WriteFileTask, scales it to FormatterUtils.adWidth by adHeight
 * and sets it on the activity's adImage. A missing adImage or an undecodable file leaves the view
 * unchanged.
 */
package com.blogspot.fentaro.formatter.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.blogspot.fentaro.formatter.util.FormatterUtils;

import java.io.File;

final class BitmapLoadRunnable implements Runnable {

    final File file;
    final AdActivity activity;

    BitmapLoadRunnable(AdActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void run() {
        if (activity.adImage != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap temp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (temp != null) {
                Bitmap bitmap = Bitmap.createScaledBitmap(temp, FormatterUtils.adWidth, FormatterUtils.adHeight, true);
                activity.adImage.setImageBitmap(bitmap);
            }
        }
    }
}
