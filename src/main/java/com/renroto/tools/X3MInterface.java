/*
 * Bridges a rewarded-video mediation SDK to native game code. It first gathers consent through
 * Google's User Messaging Platform, then starts the mediator once and loads one rewarded
 * placement. onCreate builds the singleton, and its constructor starts the consent check only when
 * the "agate" preference is set; otherwise InitializeIfNeeded or reInit start it later. Every
 * consent outcome passes through initializeAfterGDPRCheck, which an AtomicBoolean limits to a
 * single init. Listener events keep a count of successful load instances for hasRewardedVideo and
 * forward start, reward and error events to native methods. The static _enabled flag, set at the
 * end of init, gates the ad, debugging and privacy calls.
 */
package com.renroto.tools;

import android.util.Log;

import com.bradaza.tools.Misc;
import com.bradaza.tools.Preferences;
import com.etermax.xmediator.core.api.entities.ImpressionData;
import com.etermax.xmediator.core.api.entities.InstanceResult;
import com.etermax.xmediator.core.api.entities.LoadResult;
import com.etermax.xmediator.core.api.entities.ShowError;
import com.etermax.xmediator.core.api.entities.UserProperties;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.renroto.peanuts.MainActivity;
import com.x3mads.android.xmediator.core.api.RewardedAds;
import com.x3mads.android.xmediator.core.api.XMediatorAds;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

public class X3MInterface {
    public static X3MInterface getInstance() {
        return _instance;
    }

    /**
     * Unlike InitializeIfNeeded, this re-runs the consent request even after the mediator is
     * enabled, but the AtomicBoolean still blocks a second init.
     */
    public static void reInit() {
        if (_instance == null)
            return;

        _instance.checkGDPRAndInit();
    }

    /**
     * _enabled is only set by init on an existing instance, so _instance is non-null here. The
     * answer comes from the last load's success count, not from the SDK's readiness.
     */
    public static boolean hasRewardedVideo() {
        if (!_enabled) {
            return false;
        }

        return _instance.hasVideoLoaded();
    }

    public static void playRewardedVideo() {
        if (!_enabled) {
            return;
        }

        // This uses the SDK's readiness rather than _successResults, and a call that fails the
        // check does nothing and reports no error.
        if (!XMediatorAds.getRewarded().isReady()) {
            return;
        }

        XMediatorAds.getRewarded().show(PLACEMENT_ID, _instance._parent);
    }

    public static void openDebuggingUI() {
        if (!_enabled) {
            return;
        }

        X3MInterface self = getInstance();
        com.x3mads.android.xmediator.core.api.XMediatorAds.openDebuggingSuite(self._parent.getApplicationContext());
    }

    private static final String TAG = "AdMediationX3M";
    private static final String APPKEY_NON_COPPA = "YOUR_X3M_APP_KEY";
    private static final String APPKEY_COPPA = "YOUR_X3M_APP_KEY";
    private static final String PLACEMENT_ID = "YOUR_X3M_PLACEMENT_ID";
    /**
     * Assigned in the constructor; onCreate creates it only while it is null, so later activities
     * passed to onCreate are ignored.
     */
    private static X3MInterface _instance = null;
    /**
     * Set right after startWith is requested, without waiting for the SDK's initialization
     * callback.
     */
    private static boolean _enabled = false;

    // Number of successful instances in the last rewarded load result
    private int _successResults;
    private final MainActivity _parent;
    private ConsentInformation consentInformation;

    /**
     * Lets the several consent callbacks and the synchronous check each call
     * initializeAfterGDPRCheck without starting the SDK twice.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled =new AtomicBoolean(false);

    private X3MInterface (MainActivity parent)
    {
        _instance = this;
        this._parent = parent;
        // Without this preference no consent request is made at construction time.
        if (Preferences.inPreferences(Preferences.PREF_AGEGATE)) {
            checkGDPRAndInit();
        }
    }

    public static boolean isGDPRManualPrivacyControlRequired() {
        // checkGDPRAndInit sets consentInformation before init can set _enabled, so it is non-null
        // whenever this check reaches it.
        return getInstance() != null && _enabled && getInstance().consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public static void openGDPRPrivacyControlUI() {
        if (getInstance() != null && _enabled)
        {
            // The form is always shown from the UI thread, whichever thread calls this.
            Misc.ACTIVITY_CONTEXT.runOnUiThread( () -> {
                UserMessagingPlatform.showPrivacyOptionsForm(_instance._parent, error -> {
                    if (error != null) {
                            // Handle the error.
                        Log.w(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage()));
                    }
                });
            });
        }
    }

    public static void InitializeIfNeeded() {
        if (getInstance() != null && !_enabled) {
            getInstance().checkGDPRAndInit();
        }
    }
    /**
     * The consent parameters always mark the user as not under the age of consent, and COPPA
     * status goes separately to the mediator in init.
     */
    private void checkGDPRAndInit() {
        //here you decide if this user specifically is coppa or not.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        this.consentInformation = UserMessagingPlatform.getConsentInformation(this._parent.getApplicationContext());
        this.consentInformation.requestConsentInfoUpdate(
                this._parent, params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            _parent, loadAndShowError  -> {
                                // On a form error the mediator still starts; after a successful
                                // form it starts only if canRequestAds allows it.
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.w(TAG, String.format("%s: %s", loadAndShowError.getErrorCode(), loadAndShowError.getMessage()));
                                    initializeAfterGDPRCheck();
                                    return;
                                }
                                if (consentInformation.canRequestAds()) {
                                    initializeAfterGDPRCheck();
                                }
                            }
                        );
                },
                error -> {
                    // Consent gathering failed.
                        Log.w(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage()));
                        initializeAfterGDPRCheck();
                }
        );

        // Checked right after the asynchronous request is issued, so consent already stored from
        // an earlier session can start ads at once; later callbacks then become no-ops through the
        // AtomicBoolean.
        if (this.consentInformation.canRequestAds()) {
            initializeAfterGDPRCheck();
        }
        // else do nothing
    }

    private void initializeAfterGDPRCheck(){
        // Initialize the mediation SDK only once
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        init();
    }
    public static void onCreate(MainActivity parent) {
        if (_instance == null)
            _instance = new X3MInterface(parent);
    }

    private boolean hasVideoLoaded() {
       // Above zero means the last load reported at least one successful instance, and each shown
       // ad lowers the count by one.
       return _successResults > 0;
    }

    private void addRewardedAdsListener() {
        XMediatorAds.getRewarded().addListener(new RewardedAds.Listener() {
            @Override
            public void onEarnedReward(String placementId) {
                Log.d("Presenter", "Rewarded earned. Placement " + placementId);
                onRewardVideoRewarded(placementId);
            }

            @Override
            public void onLoaded(String placementId, LoadResult loadResult) {
                Log.d("Presenter","Interstitial loaded. Placement" + placementId + ", result: " + loadResult);
                // Each load result replaces the success count rather than adding to it.
                onLoadedResults(loadResult.getInstances());
            }

            @Override
            public void onShowed(String placementId) {
                // Called when the ad is shown to the user.
                Log.d("Presenter", "Interstitial shown. Placement " + placementId);
                onVideoStarted();
            }

            @Override
            public void onFailedToShow(String placementId, ShowError showError) {
                // Called when an ad fails to show.
                Log.d("Presenter", "Interstitial shown. Placement " + placementId + " error: " + showError);
                onVideoError();
            }

            @Override
            public void onDismissed(String s) {
                Log.d("Presenter", "Interstitial onDismissed. Placement " + s);
                // A dismissal reaches native code through the same error path as a failed show.
                onVideoError();
            }

            @Override
            public void onImpression(String placementId, ImpressionData impressionData) {
                // Called when an impression is logged.
                Log.d("Presenter", "Interstitial onImpression. Placement " + placementId + " ecpm: " + impressionData.getEcpm());
            }

            @Override
            public void onClicked(String placementId) {
                // Called when an ad is clicked.
                Log.d("Presenter", "Interstitial onClicked. Placement " + placementId);

            }

        });
    }

    private void decreaseSuccessResults() {
        _successResults--;
        // Clamps at zero, so a show while the count is 0 gives -1 and is reset to 0.
        _successResults = _successResults < 0 ? 0 : _successResults;
    }

    private void init() {
        addRewardedAdsListener();

        // The COPPA flag chooses the app key and is also passed into the mediator's consent
        // information.
        boolean isCoppa = Preferences.isCoppaEnabled();
        boolean isTestMode = Preferences.inPreferences("x3m_test_mode");
        // We need to set up some custom user data.
        UserProperties userProperties = new UserProperties(Preferences.getFromPreferences("pogid"), new com.etermax.xmediator.core.api.entities.CustomProperties.Builder().build());
        // The same COPPA status is passed for both consent flags.
        String appKey = isCoppa ? APPKEY_COPPA : APPKEY_NON_COPPA;
        com.etermax.xmediator.core.api.entities.ConsentInformation consentInformation = new com.etermax.xmediator.core.api.entities.ConsentInformation(null, isCoppa, isCoppa, true, null);
        com.etermax.xmediator.core.api.entities.InitSettings initSettings = new com.etermax.xmediator.core.api.entities.InitSettings.Builder()
                .setUserProperties(userProperties)
                .setConsentInformation(consentInformation)
                .setTest(isTestMode)
                .setVerbose(isTestMode)
                .build();

        XMediatorAds.startWith(this._parent,appKey, initSettings, initResult -> {
            Log.d(TAG, "Initialized: " + initResult);
            // The placement is loaded only once initialization reports back, whatever the result,
            // and the listener added above receives the load outcome.
            XMediatorAds.getRewarded().load(PLACEMENT_ID);
            return Unit.INSTANCE;
        });


        _enabled = true;
    }

    // Counts the successful instances of a load result
    public void onLoadedResults(List<InstanceResult> instanceResults) {
        // Reset before counting, so results of success, failure and success give 2.
        _successResults = 0;
        for(InstanceResult result: instanceResults)
        {
            if (result instanceof InstanceResult.Success) {
                _successResults++;
            }
        }
    }

    /**
     * These are implemented in native code, and onRewardVideoRewarded always passes a quantity and
     * eCPM of 1.
     */
    public native static void triggerVideoFinishEvent(int productQuantity, int ecpmValue);
    public native static void triggerVideoError();
    public void onVideoStarted() {
        nativeOnVideoStarted();
        // Showing uses up one loaded instance, so hasRewardedVideo turns false after the last one
        // is shown.
        decreaseSuccessResults();
    }
    public void onVideoClosed() {
        nativeOnVideoClosed();
    }
    /**
     * Reports a video error to native code on the GL thread.
     */
    public void onVideoError() {
        ((MainActivity)Misc.ACTIVITY_CONTEXT).runOnGLThread(X3MInterface::triggerVideoError);
    }


    public void onRewardVideoRewarded(String currencyType)
    {
        // A null placement id is routed to the error path instead of granting the reward.
        if(currencyType != null)
            ((MainActivity)Misc.ACTIVITY_CONTEXT).runOnGLThread( ()->triggerVideoFinishEvent(1, 1));
        else
            onVideoError();
    }

    /**
     * Unlike the reward and error triggers, these run on the calling thread and are not posted to
     * the GL thread.
     */
    public static native void nativeOnVideoStarted();
    public static native void nativeOnVideoClosed();
}
