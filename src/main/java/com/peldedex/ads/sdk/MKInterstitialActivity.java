/*
 * Displays the page prepared by MKInterstitial in a full-screen, transparent WebView and ends the
 * ad when the page's close button or the back key calls destroy. The page script reaches destroy
 * through the JavaScript interface registered under the name MKInterstitialActivity. Every link
 * the page tries to open is sent to an external app instead of the WebView. All state and listener
 * access goes through the static MKInterstitial.self, which must be set when the activity starts.
 */
package com.peldedex.ads.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MKInterstitialActivity extends Activity {
    private WebView mWebView;
    private WebViewClient mWebViewClient;
    private WebChromeClient mWebChromeClient;
    private int orientation;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, which comes further down.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The orientation at launch is read here and used at the end of onCreate to lock the
        // screen to it.
        orientation = this.getResources().getConfiguration().orientation;

        mWebView = new WebView(this);
        mWebChromeClient = new WebChromeClient();
        mWebViewClient = new MyWebViewClient();
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(mWebViewClient);

        WebSettings settings = mWebView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        // Registered under the same name the page script calls in closeInterstitialAd, so renaming
        // either side breaks the close button.
        mWebView.addJavascriptInterface(this, "MKInterstitialActivity");

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(params);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        
        // Depends on MKInterstitial.self being non-null with adData filled, which holds after a
        // successful show.
        mWebView.loadData(MKInterstitial.self.adData, "text/html", Const.ENCODING);

        setContentView(mWebView);

        // Locks the screen to the starting orientation so the ad does not rotate; an undefined
        // orientation leaves it unlocked.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed to destroy; if the interstitial is not active, destroy does
        // nothing and the activity stays open.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            destroy();
        return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private final class MyWebViewClient extends WebViewClient {
        /**
         * Every navigation, such as an ad click, is reported as onLeaveApplication and handed to
         * whatever app handles the URL. Returning true keeps the WebView on the ad page. The
         * listener is told before the launch, even when no app can open the URL.
         */
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        	Log.i(Const.TAG, "shouldOverrideUrlLoading: " + url);
            if (MKInterstitial.self.listeners != null)
                MKInterstitial.self.listeners.onLeaveApplication();
            
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Log.w(Const.TAG, "No app can open " + url);
            }
            
            return true;
        }
    }

    @JavascriptInterface
    public void destroy() {
        // Acts only while the interstitial is active, so repeated calls from the script and the
        // back key close it once.
        if (MKInterstitial.self != null && MKInterstitial.self.getState().equals(MKInterstitial.STATE_ACTIVE)) {
            finish();
            MKInterstitial.self.setState(MKInterstitial.STATE_INIT);
			// The listener is notified before self is cleared because it is reached through self.
			if (MKInterstitial.self.listeners != null)
				MKInterstitial.self.listeners.onDismissInterstitialScreen();
			MKInterstitial.self = null;
			
        }
    }
}
