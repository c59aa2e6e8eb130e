/*
 * Forwards activity lifecycle calls straight to IronSourceInterface; mediation is fixed to
 * Mediation.Ironsource.
 */
package com.renroto.tools;

import com.renroto.peanuts.MainActivity;

public class VideoInterface {

    public static final Mediation mediation = Mediation.Ironsource;

    public static void onCreate(MainActivity activity) {
        IronSourceInterface.onCreate(activity);
    }

    public static void onPause() {
        IronSourceInterface.onPause();
    }

    public static void onResume() {
        IronSourceInterface.onResume();
    }

}
