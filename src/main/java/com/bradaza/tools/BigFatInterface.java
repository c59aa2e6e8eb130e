/*
 * The game's service layer: it starts Firebase once the game activity is set, hands Crashlytics
 * logs on to FirebaseLayer and tells whether purchases are tracked.
 */
package com.bradaza.tools;

import android.content.res.Resources;
import android.util.Log;

import com.renroto.peanuts.BuildConfig;

public class BigFatInterface {

    private static final String TAG = "BigFatInterface";
    public static boolean trackPurchases = true;

    public static void onCreate() {
        Log.d(TAG, "onCreate");
    }

    // FirebaseLayer.init needs Misc.ACTIVITY_CONTEXT, which MainActivity sets just before this.
    public static void init() {
        FirebaseLayer.init();
        Log.d(TAG, "init");
    }

    public static Resources getResources(Resources resources) {
        return resources;
    }

    public static void onStart() {
        Log.d(TAG, "onStart");
    }

    public static void onStop() {
        Log.d(TAG, "onStop");
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    public static void setContentView(int layoutResID) {
        Log.d(TAG, "setContentView " + layoutResID);
    }

    public static void crashlyticsLog(String s) {
        FirebaseLayer.crashlyticsLog(s);
    }

    public static boolean willTrackPurchases() {
        return trackPurchases;
    }

    public static boolean isThirdkind() {
        return "thirdkind".equals(BuildConfig.FLAVOR_package);
    }

    public static native String[] nativeGetInAppPurchase(String productId);
}
