/*
 * Wraps the IronSource SDK as one shared instance tied to MainActivity. It initializes the SDK
 * with an app key and partner metadata chosen by Preferences.isCoppaEnabled, and it receives the
 * SDK's rewarded video and interstitial callbacks. Rewarded video events are forwarded to native
 * methods, each posted to the game's GL thread through MainActivity.runOnGLThread. The constructor
 * initializes the SDK only when an age is already stored; otherwise that waits for reInit.
 * Listeners are registered only by init. Interstitial events are received and ignored.
 */
package com.renroto.tools;

import android.util.Log;

import com.bradaza.tools.Misc;
import com.bradaza.tools.Preferences;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.renroto.peanuts.MainActivity;

public class IronSourceInterface implements RewardedVideoListener, InterstitialListener {

    /**
     * Set by the constructor. The static methods onPause, onResume and hasRewardedVideo
     * dereference it, so onCreate has to run before any of them.
     */
    private static IronSourceInterface _instance;

    private static final String TAG = "IronSource";
    /**
     * Holds the last availability the SDK reported; hasRewardedVideo also checks the placement
     * cap.
     */
    private boolean _hasRewardedVideo;

    /**
     * The activity from the first onCreate call, used for SDK init and for the pause and resume
     * calls.
     */
    private MainActivity _parent;

    private IronSourceInterface(MainActivity activity) {
        _instance = this;
        _parent = activity;
        _hasRewardedVideo = false;

        // Sends SDK log messages to logcat under the IronSource tag.
        IronSource.setLogListener(new LogListener() {
            @Override
            public void onLog(IronSourceLogger.IronSourceTag tag, String s, int i) {
                Log.d(TAG, " IronSource MSG: " + s + " " + i);
            }
        });

        // Init IronSource right away if the age was already set in preferences
        if (Preferences.inPreferences(Preferences.PREF_AGEGATE)) {
            // With no stored age the SDK stays uninitialized, and no listeners are set, until
            // reInit is called.
            init();
        }
    }

    public void init() {
        // Both branches set the same seven metadata keys, to false when Preferences.isCoppaEnabled
        // is false and to true when it is true, and each branch picks its own app key.
        if (!Preferences.isCoppaEnabled()) {
            IronSource.init(_parent, "IRONSOURCE_APP_KEY");

            // set all meta data to false
            IronSource.setMetaData("AdMob_TFCD", "false");
            IronSource.setMetaData("AppLovin_AgeRestrictedUser", "false");
            IronSource.setMetaData("AdColony_COPPA", "false");
            IronSource.setMetaData("UnityAds_COPPA", "false");
            IronSource.setMetaData("tapjoy_coppa", "false");
            IronSource.setMetaData("Tapjoy_optOutAdvertisingID", "false");
            IronSource.setMetaData("Vungle_coppa", "false");
        } else {
            IronSource.init(_parent, "IRONSOURCE_COPPA_APP_KEY");

            // set certain meta data to true
            IronSource.setMetaData("AdMob_TFCD", "true");
            IronSource.setMetaData("AppLovin_AgeRestrictedUser", "true");
            IronSource.setMetaData("AdColony_COPPA", "true");
            IronSource.setMetaData("UnityAds_COPPA", "true");
            IronSource.setMetaData("tapjoy_coppa", "true");
            IronSource.setMetaData("Tapjoy_optOutAdvertisingID", "true");
            IronSource.setMetaData("Vungle_coppa", "true");
        }

        // Set on every init, so a reInit registers this same instance again.
        IronSource.setRewardedVideoListener(this);
        IronSource.setInterstitialListener(this);
    }

    public static void onCreate(MainActivity activity) {
        // Only the first call creates the instance. Later calls with another activity keep the
        // first one as _parent.
        if (_instance == null) {
            _instance = new IronSourceInterface(activity);
        }
    }

    public static IronSourceInterface getInstance() {
        return _instance;
    }

    public static boolean hasRewardedVideo() {
        // True only when the SDK last reported a video as available and the DefaultRewardedVideo
        // placement has not reached its cap.
        boolean capped = IronSource.isRewardedVideoPlacementCapped("DefaultRewardedVideo");
        return _instance._hasRewardedVideo && !capped;
    }

    public static void reInit() {
        // Does nothing before onCreate. Otherwise it runs init again, choosing the key and
        // metadata from the current preference state.
        if (_instance != null)
            _instance.init();
    }

    public static void playRewardedVideo() {
        IronSource.showRewardedVideo();
    }

    public static void onPause() {
        IronSource.onPause(_instance._parent);
    }

    public static void onResume() {
        IronSource.onResume(_instance._parent);
    }

    public void setVideoAvailability(boolean avail) {
        _hasRewardedVideo = avail;
    }

    /**
     * Each of these helpers posts its native call to the GL thread of the activity held in
     * Misc.ACTIVITY_CONTEXT, which must be a MainActivity.
     */
    public void onVideoFinished() {
        ((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnVideoEnd();
            }
        });
    }

    public void onVideoError() {
        ((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                triggerVideoError();
            }
        });
    }

    public void onVideoStarted() {
        ((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnVideoStarted();
            }
        });
    }

    public void onVideoClosed() {
        ((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnVideoClosed();
            }
        });
    }

    /**
     * Reward name and amount are read before posting, so the GL thread receives plain values. A
     * null placement is reported as a video error instead.
     */
    public void onRewardVideoRewarded(Placement placement) {
        if (placement != null) {
            final String reward = placement.getRewardName();
            final int rewAmount = placement.getRewardAmount();
            ((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    triggerVideoFinishEvent(reward, rewAmount);
                }
            });
        } else {
            onVideoError();
        }
    }

    /**
     * Implemented in native code; this class calls them only from runnables posted to the GL
     * thread.
     */
    public static native void nativeOnVideoClosed();

    public static native void nativeOnVideoStarted();

    public static native void triggerVideoError();

    public static native void triggerVideoFinishEvent(String reward, int amount);

    public static native void nativeOnVideoEnd();

    /**
     * InterstitialListener requires these callbacks, but here they do nothing.
     */
    @Override
    public void onInterstitialAdReady() {
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
    }

    @Override
    public void onInterstitialAdOpened() {
    }

    @Override
    public void onInterstitialAdClosed() {
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
    }

    @Override
    public void onInterstitialAdClicked() {
    }

    /**
     * Both this callback and onRewardedVideoAdStarted call onVideoStarted, so the native start
     * hook can run twice for one video.
     */
    @Override
    public void onRewardedVideoAdOpened() {
        Log.d(TAG, "onRewardedVideoAdOpened");
        getInstance().onVideoStarted();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d(TAG, "onRewardedVideoAdClosed");
        getInstance().onVideoClosed();
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        Log.d(TAG, "onRewardedVideoAdClicked");
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        Log.d(TAG, "onRewardedVideoAdShowFailed " + ironSourceError);
        getInstance().onVideoError();
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        Log.d(TAG, "onRewardedVideoAvailabilityChanged " + available);
        // Only updates the flag that hasRewardedVideo reads; no native call is made.
        getInstance().setVideoAvailability(available);
    }

    @Override
    public void onRewardedVideoAdStarted() {
        Log.d(TAG, "onRewardedVideoAdStarted");
        getInstance().onVideoStarted();
    }

    @Override
    public void onRewardedVideoAdEnded() {
        Log.d(TAG, "onRewardedVideoAdEnded");
        // Ending and rewarding are separate callbacks. This one leads to nativeOnVideoEnd, while
        // the reward arrives through onRewardedVideoAdRewarded.
        getInstance().onVideoFinished();
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        Log.d(TAG, "onRewardedVideoAdRewarded " + placement);
        getInstance().onRewardVideoRewarded(placement);
    }
}
