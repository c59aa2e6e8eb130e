/*
 * Device facts and events for native code: memory warnings, the app class loader and the writable
 * storage path.
 */
package com.bradaza.tools;

import com.renroto.peanuts.GameApplication;

public class Device {

    public static String getStoragePath() {
        return GameApplication.APP_CONTEXT.getFilesDir().getAbsolutePath();
    }

    public static native void onMemoryWarning();

    public static native void sendAppClassLoaderToC(ClassLoader classLoader);
}
