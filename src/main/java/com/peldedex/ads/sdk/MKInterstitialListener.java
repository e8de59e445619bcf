/*
 * Base class with empty callbacks, so callers override only the MKInterstitial events they need.
 */
package com.peldedex.ads.sdk;

public abstract class MKInterstitialListener {
    public void onInterstitialLoaded(){}
    public void onInterstitialFailed(int statusCode){}
    public void onLeaveApplication(){}
    public void onShowInterstitialScreen(){}
    public void onDismissInterstitialScreen(){}
}
