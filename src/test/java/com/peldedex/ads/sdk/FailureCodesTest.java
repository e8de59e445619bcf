/*
 * Serves the body held in the answer field from a bare local HttpServer, then loads a banner and
 * an interstitial for each case and compares the first failure code each listener gets. The cases
 * cover an empty property or slot, an empty body, a body that is not an ad, an empty Ads list,
 * malformed XML, XML without a declaration, a height that is not a number, a stopped server and no
 * active network.
 */
package com.peldedex.ads.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;

import com.peltavel.facemarkpro.Wait;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Each failure that the banner and the interstitial report, caused by the request or the ad server's answer. */
@RunWith(RobolectricTestRunner.class)
public class FailureCodesTest {
    /**
     * A single url-action ad whose height is filled in by String.format. Using %s lets both 50 and
     * "tall" be inserted.
     */
    private static final String AD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AdResponse><Ads><Ad actionType=\"url\" actionName=\"u\" height=\"%s\"><![CDATA[ad]]></Ad></Ads></AdResponse>";
    private HttpServer server;
    /**
     * The field is volatile because the server's handler thread reads the body that the test
     * thread sets.
     */
    private volatile String answer;
    private Activity host;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // For HttpServer, a length of -1 means no response body at all, while 0 would mean a
            // chunked body. An empty answer is therefore sent as a truly empty response.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Wait.proxyTo(server.getAddress().getPort());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * A fresh AdView in a layout that is not attached to the host. Only the first failure code is
     * returned.
     */
    private int bannerCode(String propertyId, String slotId, String answer) throws Exception {
        this.answer = answer;
        LinearLayout layout = new LinearLayout(host);
        AdView adView = new AdView(host);
        layout.addView(adView);
        List<Integer> codes = new ArrayList<>();
        adView.setAdListener(new MKBannerListener() {
            public void onAdFailedToLoad(int errorCode) { codes.add(errorCode); }
        });
        adView.setPropertyID(propertyId);
        adView.setAdSlotID(slotId);
        adView.loadAd(new AdRequest());
        Wait.until(() -> !codes.isEmpty());
        return codes.get(0);
    }

    private int interstitialCode(String propertyId, String slotId, String answer) throws Exception {
        this.answer = answer;
        MKInterstitial interstitial = new MKInterstitial(host, propertyId, slotId);
        List<Integer> codes = new ArrayList<>();
        interstitial.setAdListener(new MKInterstitialListener() {
            public void onInterstitialFailed(int statusCode) { codes.add(statusCode); }
        });
        interstitial.loadInterstitial(new AdRequest());
        Wait.until(() -> !codes.isEmpty());
        // After any failure the interstitial must be back in STATE_INIT.
        assertEquals(MKInterstitial.STATE_INIT, interstitial.getState());
        return codes.get(0);
    }

    @Test
    public void eachFailureGivesItsCode() throws Exception {
        // Each row holds property, slot, body and expected code. Code 2 is expected for empty IDs
        // and the comment-only body, 4 for an empty Ads list with a declaration, and 1 for an
        // empty body. The same empty Ads list without a declaration gives 1, as does the unclosed
        // document.
        String[][] cases = {
            {"", "S", String.format(AD, 50), "2"},
            {"P", "", String.format(AD, 50), "2"},
            {"P", "S", "", "1"},
            {"P", "S", "<!-- unknown property -->", "2"},
            {"P", "S", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AdResponse><Ads></Ads></AdResponse>", "4"},
            {"P", "S", "<AdResponse><Ads>", "1"},
            {"P", "S", "<AdResponse><Ads></Ads></AdResponse>", "1"},
        };
        for (String[] c : cases) {
            // The body is the assertion message, so a failing case names itself.
            assertEquals(c[2], Integer.parseInt(c[3]), bannerCode(c[0], c[1], c[2]));
            assertEquals(c[2], Integer.parseInt(c[3]), interstitialCode(c[0], c[1], c[2]));
        }
        // A height that is not a number is checked on the banner only, and gives 1.
        assertEquals(1, bannerCode("P", "S", String.format(AD, "tall")));

        server.stop(0);
        // Once the server is stopped the handler never runs, so the null answer is never read.
        assertEquals(1, bannerCode("P", "S", null));
        assertEquals(1, interstitialCode("P", "S", null));

        ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the network-state permission granted and no active network, the code is 3 rather
        // than the 1 of the stopped server.
        shadowOf(host.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(3, bannerCode("P", "S", null));
        assertEquals(3, interstitialCode("P", "S", null));
    }
}
