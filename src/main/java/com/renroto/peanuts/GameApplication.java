/*
 * Runs once per process at launch. It loads the native library, hands it the asset manager and
 * publishes static application handles for other classes. It then writes version, build, bundle
 * and store strings into Misc, starts billing, configures Adjust and the BigFat layer, and sets
 * the push notification icon. The handles must be set before any class reads them when it loads,
 * such as Preferences. Later it reports memory pressure to Device and wraps resources for
 * Leanplum.
 */
package com.renroto.peanuts;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDexApplication;

import com.bradaza.tools.BigFatInterface;
import com.bradaza.tools.Device;
import com.bradaza.tools.IABInterface;
import com.bradaza.tools.Misc;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.getkeepsafe.relinker.ReLinker;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;
import com.leanplum.LeanplumResources;

public class GameApplication extends MultiDexApplication {

    static protected final String AndroidStoreMetaKey = "com.bradaza.peantus.ANDROID_STORE";

    private static final String adjustToken = "YOUR_ADJUST_APP_TOKEN";

    @Override
    public void onCreate() {
        super.onCreate();

        // The library must be loaded before SetAssetManager, a native method, is called, or that
        // call cannot link.
        ReLinker.loadLibrary(this, "main");

        ASSET_MANAGER = getAssets();
        SetAssetManager(ASSET_MANAGER);

        // Preferences reads APP_CONTEXT when its class first loads, so this has to come before any
        // use of it.
        APP_CONTEXT = getApplicationContext();
        APP_INSTANCE = this;

        // retrieve app version
        String version = "0.0";
        // Drops the second dot from versionName, so "4.1.7" becomes "4.17". When the digit after
        // the first dot is 0, the middle part is dropped as well, so "4.0.7" becomes "4.7". Names
        // with fewer than two dots stay as they are, and a failed lookup leaves "0.0".
        try {
            version = APP_CONTEXT.getPackageManager().getPackageInfo(APP_CONTEXT.getPackageName(), 0).versionName;
            int dotIndex = version.indexOf(".", 0);
            int dotIndex2 = version.indexOf(".", dotIndex + 1);
            if (dotIndex2 >= 0 && dotIndex2 < version.length()) {
                if (Integer.parseInt(version.substring(dotIndex + 1, dotIndex + 2)) == 0) {
                    version = version.substring(0, dotIndex + 1) + version.substring(dotIndex2 + 1, version.length());
                } else {
                    version = version.substring(0, dotIndex2) + version.substring(dotIndex2 + 1, version.length());
                }
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        Misc.appVersion = version;

        float build = 1.0f;
        try {
            // The int versionCode is widened to float; it stays 1.0 if the lookup fails.
            build = APP_CONTEXT.getPackageManager().getPackageInfo(APP_CONTEXT.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        Misc.buildVersion = build;

        Misc.bundleId = APP_CONTEXT.getPackageName();

        /**
         * Detect app store used
         */
        try {
            // The store is Amazon when the maker is amazon or the installer matches one specific
            // package name; any exception falls back to GooglePlay.
            boolean isAmazon = Build.MANUFACTURER.equalsIgnoreCase("amazon");
            String installerPackageName = GameApplication.APP_INSTANCE.getPackageManager().getInstallerPackageName(GameApplication.APP_INSTANCE.getPackageName());
            if (isAmazon == false && installerPackageName != null && installerPackageName.equalsIgnoreCase("com.amazon.venezia")) {
                isAmazon = true;
            }
            Misc.androidStore = isAmazon == true ? "Amazon" : "GooglePlay";
        } catch(Exception e) {
            Misc.androidStore = "GooglePlay";
        }
        /**
         * End detection
         */

        IABInterface.init();
        // Non-Amazon billing setup starts once here; for Amazon IAP, MainActivity.onResume starts
        // it instead.
        if(!Misc.isAmazonIAP()) {
            IABInterface.startSetup();
        }

        // Configure adjust
        AdjustConfig config = new AdjustConfig(this, adjustToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
        // Adjust is disabled before its onCreate receives the config.
        Adjust.setEnabled(false);
        Adjust.onCreate(config);
        // Adjust needs the resume and pause of every activity, which these callbacks forward.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

        // Start BigFat interface
        BigFatInterface.onCreate();

        //Custom small icon for leanplum push notifications
        LeanplumPushService.setCustomizer(new LeanplumPushNotificationCustomizer() {
            // Both overloads pick the same small icon: the notification drawable from Lollipop on,
            // the launcher mipmap before it.
            @Override
            public void customize(NotificationCompat.Builder builder, Bundle bundle) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_notification);
                } else {
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                }
            }

            @Override
            public void customize(Notification.Builder builder, Bundle bundle, Notification.Style style) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_notification);
                } else {
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                }
            }
        });

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Device.onMemoryWarning();
    }

    @Override
    public Resources getResources() {
        // Each call builds a new LeanplumResources wrapper around the platform resources.
        return new LeanplumResources(super.getResources());
    }

    // For Adjust
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        /**
         * Only resume and pause reach Adjust; the other lifecycle events are ignored.
         */
        @Override
        public void onActivityResumed(Activity activity){
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity){
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {}
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {}
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
        @Override
        public void onActivityStarted(Activity activity) {}
    }

    /**
     * These are null until onCreate sets them, and other classes read them statically.
     */
    public static Application APP_INSTANCE;
    public static Context APP_CONTEXT;
    public static AssetManager ASSET_MANAGER;

    // native interface
    public native int SetAssetManager(AssetManager mgr);
}
