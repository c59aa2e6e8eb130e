/* Stand-in for the IronSource mediation SDK (an ad service, not served): its log listener. */
package com.ironsource.mediationsdk.logger;

public interface LogListener {
    void onLog(IronSourceLogger.IronSourceTag tag, String message, int level);
}
