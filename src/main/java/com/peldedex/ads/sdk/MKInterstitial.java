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

    private volatile String state;
    public static MKInterstitial self;
    private final String propertyId;
    private final String adSlotId;
    private transient Context mContext;
    
    private volatile String response;
    protected MKInterstitialListener listeners;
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
    	
    	if (state == null || state.equals(STATE_INIT) || state.equals(STATE_UNKNOWN)) {
	    	
	    	if (propertyId == null || propertyId.length() == 0) {
	    		Log.e("com.peldedex.ads.sdk", "Property Id cannot be null or empty");
	    		if (listeners != null)
	    			listeners.onInterstitialFailed(2);
	            return;
	        }
	
	        if (adSlotId == null || adSlotId.length() == 0) {
	            Log.e("com.peldedex.ads.sdk", "Ad Slot Id cannot be null or empty");
	            if (listeners != null)
	                    listeners.onInterstitialFailed(2);
	            return;
	        }
	        
	        adRequest.setUp(mContext, propertyId, adSlotId);
	        adRequest.setInterstitialRequest();
	        
	        if (Util.isNetworkAvailable(mContext)) {
	            Log.d("com.peldedex.ads.sdk", "Requesting Ad (v1.0-pr-SDK-AND-20140430)");
	            try {
	                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	                    protected Void doInBackground(Void... voids) {
	                        try {
	                            setState(STATE_LOADING);
	                            Util.prepareAndroidAdId(mContext);
	                            adRequest.setAndroidAdId(Util.getAndroidAdId());
	                            
	                            response = RequestAd.sendRequest(adRequest.build());
	                        }catch(Exception e) {
	                            setState(STATE_INIT);
	                        }
	                        return null;
	                    }
	
	                    protected void onPostExecute(Void v) {
	                    	if (response == null || response.equals("") || response.length() == 0 ){
	                            Log.e("com.peldedex.ads.sdk", "No data received from the server");
	                            setState(STATE_INIT);
	                            if (listeners != null)
	                                listeners.onInterstitialFailed(1);
	                    	}else {
		                        __load();
		                        Log.d("com.peldedex.ads.sdk", "Finished Ad Request");
	                    	}
	                    }
	                };
	
	                task.execute();
	            }catch(Exception e) {
	            	Log.e("com.peldedex.ads.sdk", "Could not send Ad Request. Message: " + e.getMessage());
					if (listeners != null)
						listeners.onInterstitialFailed(1);
	            }
	        }else {
	            Log.w("com.peldedex.ads.sdk", "No network available. Cannot show Ad.");
	            if (listeners != null)
                        listeners.onInterstitialFailed(3);
	        }
        }
    }
    
    private void __load() {
    	if (response.startsWith("<!--")) {
    		Log.e("com.peldedex.ads.sdk", response);
    		setState(STATE_INIT);
    		if (listeners != null)
    			listeners.onInterstitialFailed(2);
    	}else if (response.equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><AdResponse><Ads></Ads></AdResponse>")) {
    		Log.d("com.peldedex.ads.sdk", "No Ad Found! :-(");
    		setState(STATE_INIT);
    		if (listeners != null)
    			listeners.onInterstitialFailed(4);
    	}else {
	        try {
	            Log.d("com.peldedex.ads.sdk", "Ad Found! :-)... Parsing ad response...");
	            XMLDOMParser parser = new XMLDOMParser();
	            Document doc = parser.getDocument(response);
	            
	            if (doc == null) {
	            	Log.e("com.peldedex.ads.sdk", "Failed to parse ad response!");
	            	setState(STATE_INIT);
	        		if (listeners != null)
	        			listeners.onInterstitialFailed(1);
	            	return;
	            }
	
	        	Element adElmNode = (Element)doc.getElementsByTagName("Ad").item(0);
	        	Node rootNode = adElmNode;
	        	actionType = rootNode.getAttributes().getNamedItem("actionType").getNodeValue();
	        	actionName = rootNode.getAttributes().getNamedItem("actionName").getNodeValue();
	        	
	            Element adsElmNode = (Element)doc.getElementsByTagName("Ads").item(0);
	            String data = parser.getValue(adsElmNode, "Ad", true);
	            
	            Log.d("com.peldedex.ads.sdk", "Parse successful.");
	            // Wrap the ad markup in a full-screen page with a close button
	            adData = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n<meta name=\"MobileOptimized\" content=\"width\" />\n<meta name=\"HandheldFriendly\" content=\"true\" /><style type=\"text/css\" media=\"screen\">\n  html, body { min-height: 100%; }\n  #overlay {\n    visibility: visible;\n    position: absolute;\n    width: 100%;\n    height: 100%;\n    left: 0px;\n    top: 0px;\n    z-index: 1000;\n    background-color: rgb(0, 0, 0);\n    display: table;\n  }\n  #hbox {\n    display: table-cell;\n    vertical-align: middle;\n    margin: 0px auto;\n    text-align: center;\n  }\n  #peldedex-ad-slot {\n    margin: 0;\n  }\n  </style><script type=\"text/javascript\">function closeInterstitialAd() {    MKInterstitialActivity.destroy();}function callHiddenWindow(url) {    document.getElementById('hidden-browser-window').src = url;}</script></head><body style=\"margin: 0px; padding: 0px; text-align:center;background-color:transparent;\"><div id=\"overlay\">\n    <div id=\"hbox\">\n      <div id=\"peldedex-ad-slot\">          <img src=\"http://cdn.adserver.example/SDK/c.1.png\" alt=\"close\" style=\"cursor: pointer;position:absolute;top:0px;right:0px;z-index:9999999;\" onclick=\"window.closeInterstitialAd();\" />"
	                    + data
	                    + "</div></div></div><iframe id=\"hidden-browser-window\" src=\"\" width=\"0\" height=\"0\" scrolling=\"no\" frameborder=\"0\" style=\"margin:0;padding:0;\"></iframe></body></html>";
	            setState(STATE_READY);
	            if (listeners != null)
	                listeners.onInterstitialLoaded();
	            
	        }catch(DOMException | NullPointerException dome) {
	        	Log.e("com.peldedex.ads.sdk", "Error occured!! Message Received: " + dome.getMessage());
	        	setState(STATE_INIT);
	    		if (listeners != null)
	    			listeners.onInterstitialFailed(1);
	        }
    	}
    }

    public void show() throws IllegalStateException {
        if(!getState().equals("ready")) {
            throw new IllegalStateException("Ad can only be shown in ready state. Current state is: " + getState());
        }else {
            Intent i = new Intent(mContext, MKInterstitialActivity.class);
            mContext.startActivity(i);
            setState(STATE_ACTIVE);
            if (listeners != null)
                listeners.onShowInterstitialScreen();
        }
    }

    protected void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public void setAdListener (MKInterstitialListener listener) {
        listeners = listener;
    }
}
