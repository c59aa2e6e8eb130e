/*
 * App-wide values that GameApplication and MainActivity fill in and the other helpers read: the
 * running game activity, version, build, bundle id and store.
 */
package com.bradaza.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Misc {

    public static Activity ACTIVITY_CONTEXT;
    public static String appVersion;
    public static float buildVersion;
    public static String bundleId;
    public static String androidStore;

    public static boolean isAmazonIAP() {
        return "Amazon".equals(androidStore);
    }

    public static void openUrl(String url) {
        ACTIVITY_CONTEXT.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static native void nativeOnVideoFinished();
}
