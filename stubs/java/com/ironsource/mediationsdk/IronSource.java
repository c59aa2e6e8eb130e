/*
 * Stand-in for the IronSource mediation SDK (an ad service, not served). It plays no ad: once
 * a rewarded video listener is set, a video counts as loaded, and showing it
 * calls the listener on the main thread as a watched ad would (opened, started, ended, rewarded,
 * closed); a show before init fails.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {

    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static LogListener sLogListener;
    private static RewardedVideoListener sRewardedVideoListener;
    private static boolean sInitialized;

    public static void setLogListener(LogListener listener) {
        sLogListener = listener;
    }

    public static void init(Activity activity, String appKey) {
        log("init " + appKey);
        sInitialized = true;
    }

    public static void setMetaData(String key, String value) {
        log("setMetaData " + key + "=" + value);
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sRewardedVideoListener = listener;
        sMain.post(() -> listener.onRewardedVideoAvailabilityChanged(true));
    }

    public static void setInterstitialListener(InterstitialListener listener) {
    }

    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        return false;
    }

    public static void showRewardedVideo() {
        final RewardedVideoListener listener = sRewardedVideoListener;
        if (listener == null) {
            return;
        }
        if (!sInitialized) {
            sMain.post(() -> listener.onRewardedVideoAdShowFailed(new IronSourceError(508, "init not called")));
            return;
        }
        sMain.post(() -> {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoAdStarted();
            listener.onRewardedVideoAdEnded();
            listener.onRewardedVideoAdRewarded(new Placement("DefaultRewardedVideo", "Virtual Item", 1));
            listener.onRewardedVideoAdClosed();
        });
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    private static void log(String message) {
        if (sLogListener != null) {
            sLogListener.onLog(IronSourceLogger.IronSourceTag.API, message, 0);
        }
    }
}
