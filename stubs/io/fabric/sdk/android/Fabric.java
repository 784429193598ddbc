// Stand-in for the Fabric crash-reporting setup (not served here): there is nothing to report to.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
