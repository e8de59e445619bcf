/*
 * A WebView subclass that requests one banner ad and renders it in place. loadAd checks both ids,
 * fills the AdRequest with setUp, then runs an AsyncTask that adds the advertising id and sends
 * the built parameters, storing the raw text in response. Back on the UI thread, displayView sorts
 * that text into an error page, an empty result or an ad. An ad is sized from its height
 * attribute, wrapped in the HTML header and footer, loaded and shown. Each outcome goes to the
 * optional listener, and MyWebViewClient sends every link the page opens to an outside app.
 */
package com.peldedex.ads.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 * A view containing an ad. A <code>AdView</code> may be used to display
 * banner in your application. The <code>{@link AdRequest}</code> class
 * is also needed for configuring the advert request parameters.
 * <p/>
 * All that is left to do is to load banner already added to your layout in XML
 * and to load an ad in the ad slot.
 * <p/>
 */
public final class AdView extends WebView {

    /**
     * Both ids must be set to non-empty strings through the setters before loadAd, which refuses
     * to run otherwise.
     */
    private String propertyId;
    private String adSlotId;
    private Context mContext;
    /**
     * Written on the AsyncTask's background thread and read on the UI thread in onPostExecute and
     * displayView, hence volatile.
     */
    private volatile String response;
    /**
     * May stay null; every callback below is guarded, so a view without a listener fails or loads
     * silently.
     */
    private MKBannerListener listeners;
    private String actionType;
    private String actionName;
    private volatile WebViewClient mWebViewClient;
    private volatile WebChromeClient mWebChromeClient;

    /**
     * Each constructor ends in initialize, so code-built and XML-inflated views get the same
     * settings.
     */
    public AdView(Context context) {
        super(context);
        initialize(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Do initialization stuff here
     */
    private void initialize(final Context context) {
        // Kept for request setup, display density and starting the outside activity for clicks.
        mContext = context;
        mWebChromeClient = new WebChromeClient();
        mWebViewClient = new MyWebViewClient();
        setWebChromeClient(mWebChromeClient);
        // Installing MyWebViewClient is what routes link taps away from this view.
        setWebViewClient(mWebViewClient);
        WebSettings webSettings = this.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(false);
        // Needed so the callHiddenWindow script from Const.ADVIEW_HEADER can run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(false);
        setBackgroundColor(Color.TRANSPARENT);
        // The view stays hidden until displayView has laid out a parsed ad, so failed or empty
        // loads leave no blank space.
        setVisibility(View.GONE);
    }

    /**
     * Sets the propertyId of this bannerview
     */
    public void setPropertyID(String Id) {
        this.propertyId = Id;
    }

    /**
     * Sets the Ad Slot ID of this bannerview
     */
    public void setAdSlotID(String Id) {
        this.adSlotId = Id;
    }

    /**
     * Load a banner on the device
     */
    public void loadAd(final AdRequest adRequest) {
        // The ids are checked before setUp, so nothing is gathered for a request that cannot be
        // sent; both checks report code 2.
        if ((propertyId == null) || (propertyId.length() == 0)) {
            Log.e(Const.TAG, "Property Id cannot be null or empty");
            if (listeners != null)
                listeners.onAdFailedToLoad(Const.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        if ((adSlotId == null) || (adSlotId.length() == 0)) {
            Log.e(Const.TAG, "Ad Slot Id cannot be null or empty");
            if (listeners != null)
                listeners.onAdFailedToLoad(Const.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // proceed only if there is network connection
        adRequest.setUp(mContext, propertyId, adSlotId);
        // setUp has already run at this point, even if no network is found and the request is
        // dropped with code 3.
        if (Util.isNetworkAvailable(mContext)) {
            Log.d(Const.TAG, "Requesting Ad (v" + Const.VERSION + "-" + Const.API_VERSION + ")");
            try {
                AsyncTask<Void, Void, Void> loadAdTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Step1 - prepare Android Advertisement ID first
                            Util.prepareAndroidAdId(mContext);
                            // Set before build(), whose device id choice uses a non-empty
                            // advertising id first, then the hashed Android id, then the telephony
                            // id.
                            adRequest.setAndroidAdId(Util.getAndroidAdId());
                            // Step2 - now send actual request
                            response = RequestAd.sendRequest(adRequest.build());
                        } catch (Exception e) {
                            // no answer: onPostExecute reports the failure
                            response = null;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // A null response means the background step threw; null or empty both
                        // report code 1.
                        if ((response == null) || (response.equals("")) || (response.length() == 0)) {
                            Log.e(Const.TAG, "No data received from the server");
                            if (listeners != null) listeners.onAdFailedToLoad(Const.ERROR_CODE_INTERNAL_ERROR);
                            return;
                        }
                        displayView();
                        Log.d(Const.TAG, "Finished Ad Request");
                    }
                };
                // Failures from creating or starting the task are caught below and reported as
                // code 1.
                loadAdTask.execute();
            } catch (Exception exp) {
                Log.e(Const.TAG, "Could not send Ad Request. Message: " + exp.getMessage());
                if (listeners != null) listeners.onAdFailedToLoad(Const.ERROR_CODE_INTERNAL_ERROR);
                return;
            }
        } else {
            Log.w(Const.TAG, "No network available. Cannot show Ad.");
            if (listeners != null) listeners.onAdFailedToLoad(Const.ERROR_CODE_NETWORK_ERROR);
            return;
        }
    }

    /**
     * The ad has received, parse the response and display
     */
    protected void displayView() {
        // Converts the ad height from dp to pixels; height 50 at density 2.0 gives 50 * 2 + 0.5 =
        // 100.5, truncated to 100, and at 1.5 gives 75.5, so 75.
        float scale = mContext.getResources().getDisplayMetrics().density;
        // Null when the view has no layout params yet; the write at layoutParams.width then throws
        // a NullPointerException, caught below as code 1.
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        // Text starting with an HTML comment is treated as a server message: logged whole and
        // reported as code 2.
        if (response.startsWith("<!--")) {
            Log.e(Const.TAG, response);
            if (listeners != null) listeners.onAdFailedToLoad(Const.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        // Only this exact text counts as no fill (code 4). Any other form of an empty result goes
        // on to parsing, where item(0) returns null and the next line throws, ending as code 1.
        if (response.equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><AdResponse><Ads></Ads></AdResponse>")) {
            Log.d(Const.TAG, "No Ad Found! :-(");
            if (listeners != null) listeners.onAdFailedToLoad(Const.ERROR_CODE_NO_FILL);
            return;
        }
        try {
            Log.d(Const.TAG, "Ad Found! :-)... Parsing ad response...");
            XMLDOMParser parser = new XMLDOMParser();
            Document doc = parser.getDocument(response);
            if (doc == null) {
                Log.e(Const.TAG, "Failed to parse ad response!");
                if (listeners != null) listeners.onAdFailedToLoad(Const.ERROR_CODE_INTERNAL_ERROR);
                return;
            } else {
                Node adNode = doc.getElementsByTagName("Ad").item(0);
                // First of all store the custom attributes
                this.actionType = adNode.getAttributes().getNamedItem("actionType").getNodeValue();
                this.actionName = adNode.getAttributes().getNamedItem("actionName").getNodeValue();
                int adHeight = Integer.parseInt(adNode.getAttributes().getNamedItem("height").getNodeValue());
                // this will always be for default banner size
                int adWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                Node adsNode = doc.getElementsByTagName("Ads").item(0);
                String adResponse = parser.getValue((Element) adsNode, "Ad", true);
                Log.d(Const.TAG, "Parse successful. Displaying ad...");
                layoutParams.width = adWidth;
                layoutParams.height = (int) (adHeight * scale + 0.5f);
                // Size is applied before the content is loaded, so the page lays out at the ad's
                // height and full parent width.
                this.setLayoutParams(layoutParams);
                postToView(adResponse);
                this.setVisibility(View.VISIBLE);
                // Fires once loadData has been called, not when the page has finished rendering.
                if (listeners != null) listeners.onAdLoaded();
                return;
            }
        } catch (NumberFormatException | NullPointerException e) {
            Log.e(Const.TAG, "Error occured!! Message Received: " + e.getMessage());
            if (listeners != null) listeners.onAdFailedToLoad(Const.ERROR_CODE_INTERNAL_ERROR);
            return;
        } catch (DOMException e) {
            Log.e(Const.TAG, "Error occured!! Message Received: " + e.getMessage());
            if (listeners != null) listeners.onAdFailedToLoad(Const.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
    }

    /**
     * Insert the ad response into html format and made available for rendering
     */
    private void postToView(String data) {
        // The fragment must sit between this header and footer: the header's callHiddenWindow
        // finds the hidden iframe that only the footer declares.
        loadData(Const.ADVIEW_HEADER + data + Const.ADVIEW_FOOTER, "text/html", Const.ENCODING);
    }

    /**
     * Every navigation the ad page starts is handed to an outside activity; returning true keeps
     * the WebView from loading it.
     */
    private final class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(Const.TAG, "shouldOverrideUrlLoading: " + url);
            // Let listeners know that the user is leaving the application
            if (listeners != null) listeners.onAdLeftApplication();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                mContext.startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                // An unhandled link is only logged; the user stays in the app.
                Log.w(Const.TAG, "No app can open " + url);
            }
            return true;
        }
    }

    /**
     * Set the {@link MKBannerListener}.
     */
    public void setAdListener(MKBannerListener listener) {
        // Only one listener is kept; a new call replaces it and null turns callbacks off.
        listeners = listener;
    }

    /**
     * Release the banner view
     */
    public void destroyView() {
        if (this != null) {
            // The view must be attached to a ViewGroup parent: when detached, getParent returns
            // null and removeView throws.
            ViewGroup parentView = (ViewGroup) this.getParent();
            parentView.removeView(this);
            this.removeAllViews();
            // Called last, after removal from the parent; the view cannot load again afterwards.
            this.destroy();
        }
    }

}
