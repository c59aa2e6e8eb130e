/* Stand-in for the IronSource mediation SDK (an ad service, not served): its log tags. */
package com.ironsource.mediationsdk.logger;

public class IronSourceLogger {
    public enum IronSourceTag { API, CALLBACK }
}
