/*
 * Constants shared by the request, view and interstitial code. They fix the values sent with each
 * request, the response format AdView parses and the numeric error codes passed to listeners. They
 * also hold connection-type and interstitial-state labels, plus the HTML that wraps ad markup
 * before it is loaded into a WebView. The private constructor keeps the class from being
 * instantiated.
 */
package com.peldedex.ads.sdk;

/**
 * List of Constants used by this SDK
 */
public final class Const {

    /**
     * Charset handed to WebView.loadData together with the HTML wrappers.
     */
    protected static final String ENCODING = "UTF-8";
    /**
     * Log tag used by every Log call in the SDK classes.
     */
    protected static final String TAG = "com.peldedex.ads.sdk";
    /**
     * AdRequest adds the adtype parameter only when its ad type equals this value, so banner
     * requests omit it.
     */
    protected static final String ADTYPE_INTERSTITIAL = "int";
    protected static final String VERSION = "1.0";
    /**
     * Sent as mk-version in every request and shown in AdView's request log line.
     */
    protected static final String API_VERSION = "pr-SDK-AND-20140430";
    protected static final String REQUEST_ENDPOINT = "https://ads.adsdk.example/showad.asm";
    protected static final String REQUEST_MIME = "application/x-www-form-urlencoded";
    protected static final int SOCKET_TIMEOUT = 10000;
    protected static final int CONNECTION_TIMEOUT = 10000;
    /**
     * Sent as mk-format; AdView parses the reply as XML, so the two must agree.
     */
    protected static final String RESPONSE_FORMAT = "XML";
    /**
     * AdRequest sends this mode whenever setTestMode was never called, so live traffic needs an
     * explicit setTestMode(false).
     */
    protected static final String TEST_MODE = "test";
    protected static final String LIVE_MODE = "live";
    /**
     * These four must keep the same numbers as AdRequest's public codes: AdView reports these
     * values, while apps compare against AdRequest's.
     */
    protected static final int ERROR_CODE_INTERNAL_ERROR = 1;
    protected static final int ERROR_CODE_INVALID_REQUEST = 2;
    protected static final int ERROR_CODE_NETWORK_ERROR = 3;
    protected static final int ERROR_CODE_NO_FILL = 4;
    protected static final String CONNECTION_TYPE_UNKNOWN = "unknown";
    protected static final String CONNECTION_TYPE_WIFI = "wifi";
    protected static final String CONNECTION_TYPE_WIMAX = "wimax";
    protected static final String CONNECTION_TYPE_MOBILE_2G = "2G";
    protected static final String CONNECTION_TYPE_MOBILE_3G = "3G";
    protected static final String CONNECTION_TYPE_MOBILE_4G = "4G";
    protected static final String CONNECTION_TYPE_MOBILE_UNKNOWN = "mobile";
    protected static final String INTERSTITIAL_STATE_UNKNOWN = "unknown";
    protected static final String INTERSTITIAL_STATE_INIT = "init";
    protected static final String INTERSTITIAL_STATE_LOADING = "loading";
    protected static final String INTERSTITIAL_STATE_READY = "ready";
    protected static final String INTERSTITIAL_STATE_ACTIVE = "active";
    /**
     * Defines callHiddenWindow, which points the iframe with id hidden-browser-window at a URL.
     * That iframe is declared only in ADVIEW_FOOTER, so the two must be used together. The
     * viewport meta turns off user scaling, matching the zoom settings in AdView.
     */
    protected static final String ADVIEW_HEADER = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n<meta name=\"MobileOptimized\" content=\"width\" />\n<meta name=\"HandheldFriendly\" content=\"true\" /><script type=\"text/javascript\">function callHiddenWindow(url) {    document.getElementById('hidden-browser-window').src = url;}</script></head><body style=\"margin: 0px; padding: 0px; text-align:center;background-color:transparent;\">";
    protected static final String ADVIEW_FOOTER = "<iframe id=\"hidden-browser-window\" src=\"\" width=\"0\" height=\"0\" scrolling=\"no\" frameborder=\"0\" style=\"margin:0;padding:0;\"></iframe></body></html>";
    /**
     * Opens three nested divs that only INTERSTITIAL_FOOTER closes. Its close image calls
     * closeInterstitialAd, which calls destroy on a page object named MKInterstitialActivity. That
     * object must be present in the page for the close button to work.
     */
    protected static final String INTERSTITIAL_HEADER = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n<meta name=\"MobileOptimized\" content=\"width\" />\n<meta name=\"HandheldFriendly\" content=\"true\" /><style type=\"text/css\" media=\"screen\">\n  html, body { min-height: 100%; }\n  #overlay {\n    visibility: visible;\n    position: absolute;\n    width: 100%;\n    height: 100%;\n    left: 0px;\n    top: 0px;\n    z-index: 1000;\n    background-color: rgb(0, 0, 0);\n    display: table;\n  }\n  #hbox {\n    display: table-cell;\n    vertical-align: middle;\n    margin: 0px auto;\n    text-align: center;\n  }\n  #peldedex-ad-slot {\n    margin: 0;\n  }\n  </style><script type=\"text/javascript\">function closeInterstitialAd() {    MKInterstitialActivity.destroy();}function callHiddenWindow(url) {    document.getElementById('hidden-browser-window').src = url;}</script></head><body style=\"margin: 0px; padding: 0px; text-align:center;background-color:transparent;\"><div id=\"overlay\">\n    <div id=\"hbox\">\n      <div id=\"peldedex-ad-slot\">          <img src=\"http://cdn.adsdk.example/SDK/c.1.png\" alt=\"close\" style=\"cursor: pointer;position:absolute;top:0px;right:0px;z-index:9999999;\" onclick=\"window.closeInterstitialAd();\" />";
    protected static final String INTERSTITIAL_FOOTER = "</div></div></div><iframe id=\"hidden-browser-window\" src=\"\" width=\"0\" height=\"0\" scrolling=\"no\" frameborder=\"0\" style=\"margin:0;padding:0;\"></iframe></body></html>";

    // make sure no object is instantiated from this class
    private Const() {
    }

}
