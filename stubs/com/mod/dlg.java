// Stand-in for the mod kit's start dialog (not served here): MainActivity.onCreate calls it first;
// it shows nothing.
package com.mod;

import android.content.Context;

public final class dlg {

    public static void byte_(Context context) {
    }
}
