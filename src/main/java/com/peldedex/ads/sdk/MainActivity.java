/*
 * Sample host that adds a banner AdView to its layout and loads it, then creates an interstitial
 * and shows it as soon as the interstitial reports that it has loaded.
 */
package com.peldedex.ads.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

public class MainActivity extends Activity {
	private AdView adView;
	private static final String PROPERTY_ID = "YOUR_PROPERTY_ID";
	private static final String AD_SLOT_ID = "YOUR_AD_SLOT_ID";
	private static final String INTERSTITIAL_AD_SLOT_ID = "YOUR_INTERSTITIAL_AD_SLOT_ID";
	private MKInterstitial interstitial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.main);
        
        adView = new AdView(this);
        adView.setPropertyID(PROPERTY_ID);
        adView.setAdSlotID(AD_SLOT_ID);
        
        LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout);
        layout.addView(adView);
        
        AdRequest adRequest = new AdRequest();
        adRequest.setTestMode(false);
        adView.loadAd(adRequest);
        
        //Interstitial
        AdRequest interstitialRequest = new AdRequest();
        interstitialRequest.setTestMode(false);
        
        interstitial = new MKInterstitial(this, PROPERTY_ID, INTERSTITIAL_AD_SLOT_ID);
        // Validation and network failures are reported synchronously inside loadInterstitial,
        // before the listener below is attached, so only outcomes of the background request reach
        // it.
        interstitial.loadInterstitial(interstitialRequest);
        interstitial.setAdListener(new MKInterstitialListener() {
			@Override
			public void onShowInterstitialScreen() {
				Log.i(Const.TAG, "Interstitial shown. Current Sate: " + interstitial.getState());
			}

			@Override
			public void onLeaveApplication() {
				
			}

			@Override
			public void onDismissInterstitialScreen() {
				Log.i(Const.TAG, "Interstitial dismissed. Current Sate: " + interstitial.getState());
			}

			@Override
			public void onInterstitialLoaded() {
				// Reference comparison works here because setState stores the STATE_READY constant
				// itself; the check keeps show from throwing.
				if (interstitial.getState() == MKInterstitial.STATE_READY) {
					Log.i(Const.TAG, "Interstitial Ad Ready for display. Current Sate: " + interstitial.getState());
					interstitial.show();
				}
			}
        });
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        // Releases the banner view when the activity is destroyed.
        adView.destroyView();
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
}
