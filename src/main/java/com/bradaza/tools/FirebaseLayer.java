/*
 * Wraps Crashlytics and Firebase Analytics in static methods, so callers never hold the SDK
 * instances. init() switches both services on and caches their singletons in static fields. The
 * Crashlytics methods and the two user-property methods check the matching flag and do nothing
 * before init(). logEvent has no such check, so init() must run first. fetchInstallationId reads
 * the installation ID asynchronously and passes it to native code through nativeOnInstallationId.
 */
package com.bradaza.tools;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;

public class FirebaseLayer {
    /**
     * Gates setUserProperty, clearUserProperty and fetchInstallationId. init() sets it to true;
     * because it is public, other code can also read or change it.
     */
    public static boolean USE_FIREBASE_ANALYTICS = false;
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Gates every crashlytics* method. It is private, and init() is the only place that sets it.
     */
    private static boolean                USE_CRASHLYTICS = false;
    private static FirebaseCrashlytics    mFirebaseCrashlytics;

    public static void init() {
        USE_CRASHLYTICS = true;
        mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
        // Turns collection on in code, so reports are sent even if the app's default setting has
        // them off.
        mFirebaseCrashlytics.setCrashlyticsCollectionEnabled(true);

        USE_FIREBASE_ANALYTICS = true;
        // Misc.ACTIVITY_CONTEXT must already hold the activity context when init() runs.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(Misc.ACTIVITY_CONTEXT);
    }

    public static boolean isAnalyticsEnabled() {
        return USE_FIREBASE_ANALYTICS;
    }

    public static void logEvent(String stringEvent, Bundle bundleParams) {
        // There is no USE_FIREBASE_ANALYTICS check here, so init() must have run first, or
        // mFirebaseAnalytics is still null.
        mFirebaseAnalytics.logEvent(stringEvent,bundleParams);
    }

    public static void crashlyticsLog(String s){
        if (USE_CRASHLYTICS) {
            // Copies the breadcrumb to logcat, so it is visible locally as well as in crash
            // reports.
            Log.d("Crashlytics", s);
            mFirebaseCrashlytics.log(s);
        }
    }

    /**
     * Report an exception in code (non-fatal)
     * @param e Exception object
     */
    public static void crashlyticsLogException(Exception e) {
        if (USE_CRASHLYTICS) {
            mFirebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Report an exception in code (non-fatal)
     * @param s Message to log
     * @param _arg0 Free argument to log (currently unused)
     * @param _arg1 Free argument to log (currently unused)
     */
    public static void crashlyticsLogNonFatal(String s, int _arg0, String _arg1) {
        if (USE_CRASHLYTICS) {
            Log.e("Crashlytics", s);
            // Wraps the message in a new Exception so it is recorded as a non-fatal issue. Its
            // stack trace starts in this method, not where the caller's failure happened.
            mFirebaseCrashlytics.recordException(new Exception(s));
        }
    }

    /**
     * Each overload passes its value type to the matching setCustomKey overload, which attaches
     * the key to later crash reports.
     */
    public static void crashlyticsSetKey(String key, int v) {
        if (USE_CRASHLYTICS) {
            mFirebaseCrashlytics.setCustomKey(key, v);
        }
    }
    public static void crashlyticsSetKey(String key, boolean v) {
        if (USE_CRASHLYTICS) {
            mFirebaseCrashlytics.setCustomKey(key, v);
        }
    }
    public static void crashlyticsSetKey(String key, float v) {
        if (USE_CRASHLYTICS) {
            mFirebaseCrashlytics.setCustomKey(key, v);
        }
    }
    public static void crashlyticsSetKey(String key, String v) {
        if (USE_CRASHLYTICS) {
            mFirebaseCrashlytics.setCustomKey(key, v);
        }
    }
    public static void crashlyticsSetUserId(String uid) {
        if (USE_CRASHLYTICS) {
            mFirebaseCrashlytics.setUserId(uid);
        }
    }

    public static void setUserProperty(String name, String value) {
        if (USE_FIREBASE_ANALYTICS) {
            Log.d("FirebaseAnalytics", "setting property: " + name + "with value: " + value);
            mFirebaseAnalytics.setUserProperty(name, value);
        }
    }

    public static void clearUserProperty(String name) {
        if (USE_FIREBASE_ANALYTICS) {
            Log.d("FirebaseAnalytics", "clearing property: " + name);
            // A null value removes the property from the user in Analytics.
            mFirebaseAnalytics.setUserProperty(name, null);
        }
    }

    public static void fetchInstallationId() {
        // The result arrives later on the listener's thread. A failed task calls back nothing, so
        // native code gets no ID in that case.
        if (USE_FIREBASE_ANALYTICS) {
            FirebaseInstallations.getInstance().getId()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (task.isSuccessful()) {
                            // Natively call back with installation id
                            nativeOnInstallationId(task.getResult());
                        }
                    }
                });
        }
    }
    public static native void nativeOnInstallationId(String id);

}
