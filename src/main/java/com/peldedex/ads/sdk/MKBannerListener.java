/*
 * Banner ad callbacks whose empty defaults let a subclass override only the events it needs.
 */
package com.peldedex.ads.sdk;

public abstract class MKBannerListener {
    public void onAdLoaded(){}
    public void onAdFailedToLoad(int errorCode){}
    public void onAdLeftApplication(){}
}
