/*
 * Fetches one full-screen ad and moves it through a small state machine: init, then loading while
 * a background request runs, then ready once the reply is parsed and wrapped in an HTML page, then
 * active after show starts MKInterstitialActivity, which resets it to init on dismissal.
 * loadInterstitial checks the ids and connectivity, builds the request, and hands the network call
 * to an AsyncTask whose UI-thread callback passes the raw reply to __load. Results reach the
 * caller only through the MKInterstitialListener set with setAdListener. The static self reference
 * is how the activity finds the page markup and the listener.
 */
package com.peldedex.ads.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class MKInterstitial {
    public static final String STATE_INIT = "init";
    public static final String STATE_LOADING = "loading";
    public static final String STATE_READY = "ready";
    public static final String STATE_ACTIVE = "active";
    public static final String STATE_UNKNOWN = "unknown";

    /**
     * Holds one of the STATE_ constants, or null before initialize; it is volatile because the
     * background task's catch block sets it as well as the UI thread.
     */
    private volatile String state;
    /**
     * Most recently constructed instance; MKInterstitialActivity reads adData and listeners
     * through it and clears it on dismissal, so constructing a second interstitial replaces the
     * one the activity will show.
     */
    public static MKInterstitial self;
    private final String propertyId;
    private final String adSlotId;
    private transient Context mContext;
    
    /**
     * Raw server reply, written in doInBackground and read in onPostExecute and __load; null means
     * the request threw.
     */
    private volatile String response;
    protected MKInterstitialListener listeners;
    /**
     * adData is the complete HTML page built by __load; actionType and actionName come from
     * attributes of the first Ad element.
     */
    protected String adData, actionType, actionName;
    
    public MKInterstitial(final Context context, final String propertyId, final String adSlotId) {
        this.propertyId = propertyId;
        this.adSlotId = adSlotId;
        initialize(context);
    }

    private void initialize(final Context context) {
        mContext = context;

        setState(STATE_INIT);
        self = this;
    }
    
    public void loadInterstitial(final AdRequest adRequest) {
    	
    	// Requests are accepted only from init, unknown or an unset state; a call while loading,
    	// ready or active is ignored with no callback.
    	if (state == null || state.equals(STATE_INIT) || state.equals(STATE_UNKNOWN)) {
	    	
	    	// Empty ids fail synchronously with an invalid-request code before any state change,
	    	// so the state stays as it was.
	    	if (propertyId == null || propertyId.length() == 0) {
	    		Log.e(Const.TAG, "Property Id cannot be null or empty");
	    		if (listeners != null)
	    			listeners.onInterstitialFailed(Const.ERROR_CODE_INVALID_REQUEST);
	            return;
	        }
	
	        if (adSlotId == null || adSlotId.length() == 0) {
	            Log.e(Const.TAG, "Ad Slot Id cannot be null or empty");
	            if (listeners != null)
	                    listeners.onInterstitialFailed(Const.ERROR_CODE_INVALID_REQUEST);
	            return;
	        }
	        
	        // The request must be set up with the context and both ids and marked as interstitial
	        // before build is called in the background task.
	        adRequest.setUp(mContext, propertyId, adSlotId);
	        adRequest.setInterstitialRequest();
	        
	        if (Util.isNetworkAvailable(mContext)) {
	            Log.d(Const.TAG, "Requesting Ad (v" + Const.VERSION + "-" + Const.API_VERSION + ")");
	            try {
	                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	                    // Runs off the UI thread because the advertising id lookup and the HTTP
	                    // request block; any exception leaves response null, which onPostExecute
	                    // then reports as an internal error.
	                    protected Void doInBackground(Void... voids) {
	                        try {
	                            Util.prepareAndroidAdId(mContext);
	                            adRequest.setAndroidAdId(Util.getAndroidAdId());
	                            
	                            response = RequestAd.sendRequest(adRequest.build());
	                        }catch(Exception e) {
	                            response = null;
	                            setState(STATE_INIT);
	                        }
	                        return null;
	                    }
	
	                    protected void onPostExecute(Void v) {
	                    	// Runs on the UI thread, so __load and every listener callback run
	                    	// there too; a null or empty reply counts as no data and resets to
	                    	// init.
	                    	if (response == null || response.equals("") || response.length() == 0 ){
	                            Log.e(Const.TAG, "No data received from the server");
	                            setState(STATE_INIT);
	                            if (listeners != null)
	                                listeners.onInterstitialFailed(Const.ERROR_CODE_INTERNAL_ERROR);
	                    	}else {
		                        __load();
		                        Log.d(Const.TAG, "Finished Ad Request");
	                    	}
	                    }
	                };
	
	                // The state moves to loading before execute, so a second loadInterstitial call
	                // made meanwhile is turned away by the guard above.
	                setState(STATE_LOADING);
	                task.execute();
	            }catch(Exception e) {
	            	Log.e(Const.TAG, "Could not send Ad Request. Message: " + e.getMessage());
					if (listeners != null)
						listeners.onInterstitialFailed(Const.ERROR_CODE_INTERNAL_ERROR);
	            }
	        }else {
	            // Without a usable network the listener gets a network error and the state is left
	            // unchanged.
	            Log.w(Const.TAG, "No network available. Cannot show Ad.");
	            if (listeners != null)
                        listeners.onInterstitialFailed(Const.ERROR_CODE_NETWORK_ERROR);
	        }
        }
    }
    
    /**
     * Classifies the reply by its text: a reply starting with an HTML comment is a server-side
     * error, the exact empty-Ads document is a no-fill, and anything else is parsed as an ad.
     */
    private void __load() {
    	if (response.startsWith("<!--")) {
    		Log.e(Const.TAG, response);
    		setState(STATE_INIT);
    		if (listeners != null)
    			listeners.onInterstitialFailed(Const.ERROR_CODE_INVALID_REQUEST);
    	}else if (response.equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><AdResponse><Ads></Ads></AdResponse>")) {
    		Log.d(Const.TAG, "No Ad Found! :-(");
    		setState(STATE_INIT);
    		if (listeners != null)
    			listeners.onInterstitialFailed(Const.ERROR_CODE_NO_FILL);
    	}else {
	        try {
	            Log.d(Const.TAG, "Ad Found! :-)... Parsing ad response...");
	            XMLDOMParser parser = new XMLDOMParser();
	            Document doc = parser.getDocument(response);
	            
	            if (doc == null) {
	            	Log.e(Const.TAG, "Failed to parse ad response!");
	            	setState(STATE_INIT);
	        		if (listeners != null)
	        			listeners.onInterstitialFailed(Const.ERROR_CODE_INTERNAL_ERROR);
	            	return;
	            }
	
	        	// Only the first Ad element is used; if it or either attribute is missing, the
	        	// chained calls throw NullPointerException, which is handled below as an internal
	        	// error.
	        	Node adNode = doc.getElementsByTagName("Ad").item(0);
	        	actionType = adNode.getAttributes().getNamedItem("actionType").getNodeValue();
	        	actionName = adNode.getAttributes().getNamedItem("actionName").getNodeValue();
	        	
	            Element adsElmNode = (Element)doc.getElementsByTagName("Ads").item(0);
	            // The ad markup itself is taken from the Ad child of the first Ads element.
	            String data = parser.getValue(adsElmNode, "Ad", true);
	            
	            Log.d(Const.TAG, "Parse successful.");
	            // Wrap the ad markup in a full-screen page with a close button
	            adData = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n<meta name=\"MobileOptimized\" content=\"width\" />\n<meta name=\"HandheldFriendly\" content=\"true\" /><style type=\"text/css\" media=\"screen\">\n  html, body { min-height: 100%; }\n  #overlay {\n    visibility: visible;\n    position: absolute;\n    width: 100%;\n    height: 100%;\n    left: 0px;\n    top: 0px;\n    z-index: 1000;\n    background-color: rgb(0, 0, 0);\n    display: table;\n  }\n  #hbox {\n    display: table-cell;\n    vertical-align: middle;\n    margin: 0px auto;\n    text-align: center;\n  }\n  #peldedex-ad-slot {\n    margin: 0;\n  }\n  </style><script type=\"text/javascript\">function closeInterstitialAd() {    MKInterstitialActivity.destroy();}function callHiddenWindow(url) {    document.getElementById('hidden-browser-window').src = url;}</script></head><body style=\"margin: 0px; padding: 0px; text-align:center;background-color:transparent;\"><div id=\"overlay\">\n    <div id=\"hbox\">\n      <div id=\"peldedex-ad-slot\">          <img src=\"http://cdn.adserver.example/SDK/c.1.png\" alt=\"close\" style=\"cursor: pointer;position:absolute;top:0px;right:0px;z-index:9999999;\" onclick=\"window.closeInterstitialAd();\" />"
	                    + data
	                    + Const.INTERSTITIAL_FOOTER;
	            // Ready is set before onInterstitialLoaded, so a listener may call show from
	            // inside the callback, as MainActivity does.
	            setState(STATE_READY);
	            if (listeners != null)
	                listeners.onInterstitialLoaded();
	            
	        }catch(DOMException | NullPointerException dome) {
	        	Log.e(Const.TAG, "Error occured!! Message Received: " + dome.getMessage());
	        	setState(STATE_INIT);
	    		if (listeners != null)
	    			listeners.onInterstitialFailed(Const.ERROR_CODE_INTERNAL_ERROR);
	        }
    	}
    }

    /**
     * Throws unless the state is ready, so each successful load can be shown once. It starts
     * MKInterstitialActivity from the stored context, then marks the state active before notifying
     * the listener; the activity's destroy only closes an active interstitial.
     */
    public void show() throws IllegalStateException {
        if(!getState().equals(STATE_READY)) {
            throw new IllegalStateException("Ad can only be shown in ready state. Current state is: " + getState());
        }else {
            Intent i = new Intent(mContext, MKInterstitialActivity.class);
            mContext.startActivity(i);
            setState(STATE_ACTIVE);
            if (listeners != null)
                listeners.onShowInterstitialScreen();
        }
    }

    /**
     * Stores the value without checking whether the transition is valid.
     */
    protected void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    /**
     * Replaces any previous listener; a null listener just silences callbacks, because every call
     * site checks for null.
     */
    public void setAdListener (MKInterstitialListener listener) {
        listeners = listener;
    }
}
