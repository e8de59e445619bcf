/*
 * Drives AdView and the sample MainActivity against a StubServer that serves a temporary folder.
 * The first test loads a banner and checks its visibility, its 50dp height and its HTML. It then
 * checks how the WebView client handles an http link and a market link, and stops the server to
 * see a reload fail with code 1. The second test waits until the sample shows both the banner and
 * the shared interstitial, then checks that destroying the activity empties its ad layout.
 */
package com.peldedex.ads.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.peltavel.facemarkpro.Wait;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 gives each test a free port. The server is stopped after every test so the next
        // one starts clean.
        server = StubServer.start(0, tmp.getRoot());
        Wait.proxyTo(server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** the listener's calls, as words */
    static final class Events extends MKBannerListener {
        /**
         * Only three callbacks are recorded, in the order they arrive; the waits below poll the
         * size of this list.
         */
        final List<String> seen = new ArrayList<>();
        public void onAdLoaded() { seen.add("loaded"); }
        public void onAdFailedToLoad(int errorCode) { seen.add("failed " + errorCode); }
        public void onAdLeftApplication() { seen.add("left"); }
    }

    @Test
    public void bannerIsShownAtTheAdsHeightAndItsLinkOpensTheBrowser() throws Exception {
        System.clearProperty("http.proxyHost"); // the ad server is reached over https alone
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        activity.setContentView(layout);
        AdView adView = new AdView(activity);
        layout.addView(adView);
        Events events = new Events();
        adView.setAdListener(events);
        adView.setPropertyID("P1");
        adView.setAdSlotID("S1");
        adView.loadAd(new AdRequest());
        Wait.until(() -> !events.seen.isEmpty());

        assertEquals(List.of("loaded"), events.seen);
        assertEquals(View.VISIBLE, adView.getVisibility());
        // The expected height is 50dp turned into pixels and rounded to the nearest whole pixel.
        // At density 1.0 that is 50; at 1.5 it is (int) 75.5, which is 75.
        assertEquals((int) (50 * activity.getResources().getDisplayMetrics().density + 0.5f), adView.getLayoutParams().height);
        assertTrue(shadowOf(adView).getLastLoadData().data.contains("Banner ad for slot S1"));

        String link = "http://www.adsdk.example/click?slot=S1";
        // A true result means the client handles the link itself: it reports "left" and starts an
        // ACTION_VIEW intent carrying the same URL.
        assertTrue(shadowOf(adView).getWebViewClient().shouldOverrideUrlLoading(adView, link));
        assertEquals(List.of("loaded", "left"), events.seen);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
        // With checkActivities(true), Robolectric throws when an intent resolves to no activity.
        // The market link must still be consumed and return true under that check.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(adView).getWebViewClient().shouldOverrideUrlLoading(adView, "market://details?id=com.example"));

        server.stop(0); // a reload that fails shows no earlier ad
        adView.loadAd(new AdRequest());
        Wait.until(() -> events.seen.size() == 4);
        // Index 3 is the reload's own result, and code 1 is what the listener receives when the
        // server is gone.
        assertEquals("failed 1", events.seen.get(3));
    }

    @Test
    public void sampleShowsABannerThenTheInterstitial() throws Exception {
        ActivityController<MainActivity> sample = Robolectric.buildActivity(MainActivity.class).setup();
        LinearLayout layout = sample.get().findViewById(R.id.linearLayout);
        AdView adView = (AdView) layout.getChildAt(0);
        // The wait needs both the banner visible and the shared MKInterstitial.self active before
        // the started activity is checked.
        Wait.until(() -> adView.getVisibility() == View.VISIBLE && MKInterstitial.self.getState().equals(MKInterstitial.STATE_ACTIVE));
        assertEquals(MKInterstitialActivity.class.getName(), shadowOf(sample.get()).getNextStartedActivity().getComponent().getClassName());

        sample.destroy();
        // Destroying the sample removes its AdView from the layout.
        assertEquals(0, layout.getChildCount());
    }
}
