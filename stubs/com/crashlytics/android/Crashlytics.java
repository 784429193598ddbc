// Stand-in for the Crashlytics kit handed to Fabric.with (not served here).
package com.crashlytics.android;

public class Crashlytics {
}
