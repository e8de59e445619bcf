/*
 * Drives MKInterstitial against a StubServer, with AsyncTasks sent to a paused executor so the
 * test decides when the background load runs. The show helper loads the ad, checks that a second
 * load during loading queues nothing, shows it, and builds the MKInterstitialActivity from the
 * intent it started. The tests then close that screen through the page's script interface or the
 * back key, check the listener's events and the return to STATE_INIT, and in the first test check
 * that a reload against a stopped server fails.
 */
package com.peldedex.ads.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private Activity host;
    /**
     * JUnit builds a new test instance per test, so each test starts with an empty event list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Tasks sit in this executor until runAll runs them; runAll returns how many it ran.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0, tmp.getRoot());
        Wait.proxyTo(server.getAddress().getPort());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** loads and shows an interstitial; gives its activity */
    private MKInterstitialActivity show() throws Exception {
        MKInterstitial interstitial = new MKInterstitial(host, "P1", "S2");
        interstitial.setAdListener(new MKInterstitialListener() {
            public void onInterstitialLoaded() { events.add("loaded"); }
            public void onShowInterstitialScreen() { events.add("shown"); }
            public void onDismissInterstitialScreen() { events.add("dismissed"); }
            public void onInterstitialFailed(int statusCode) { events.add("failed " + statusCode); }
        });
        // The override must come before loadInterstitial so the load task lands in the paused
        // executor. A runAll result of 1 shows that the second call queued nothing.
        ShadowPausedAsyncTask.overrideExecutor(background);
        interstitial.loadInterstitial(new AdRequest());
        interstitial.loadInterstitial(new AdRequest()); // while the first is loading: no second request
        assertEquals(1, background.runAll());
        Wait.until(() -> !events.isEmpty());
        assertEquals(MKInterstitial.STATE_READY, interstitial.getState());
        // show moves the interstitial from READY to ACTIVE and starts its activity through the
        // host.
        interstitial.show();
        assertEquals(MKInterstitial.STATE_ACTIVE, interstitial.getState());
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(MKInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // Under Robolectric, startActivity only records the intent, so the activity is built here
        // from that intent.
        return Robolectric.buildActivity(MKInterstitialActivity.class, intent).setup().get();
    }

    @Test
    public void interstitialIsShownFullScreenAndClosedByThePage() throws Exception {
        MKInterstitial interstitial = new MKInterstitial(host, "P1", "S2");
        try {
            // show before any load must throw IllegalStateException.
            interstitial.show();
            fail("shown before it was ready");
        } catch (IllegalStateException expected) {
        }

        MKInterstitialActivity activity = show();
        // The WebView is the first child of the content frame.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String html = shadowOf(page).getLastLoadData().data;
        assertTrue(html.contains("Full-screen ad for slot S2"));
        assertTrue(html.contains("onclick=\"window.closeInterstitialAd();\""));
        shadowOf(host.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.example"));

        MKInterstitial shown = MKInterstitial.self;
        ((MKInterstitialActivity) shadowOf(page).getJavascriptInterface("MKInterstitialActivity")).destroy();
        assertTrue(activity.isFinishing());
        assertEquals(MKInterstitial.STATE_INIT, shown.getState());
        assertEquals(List.of("loaded", "shown", "dismissed"), events);

        server.stop(0); // a reload that fails shows no earlier ad
        shown.loadInterstitial(new AdRequest());
        // The static executor override still holds, so the reload runs only when runAll is called.
        background.runAll();
        Wait.until(() -> events.size() == 4);
        assertEquals("failed 1", events.get(3));
        assertEquals(MKInterstitial.STATE_INIT, shown.getState());
    }

    @Test
    public void backClosesTheInterstitial() throws Exception {
        MKInterstitialActivity activity = show();
        // Both presses are consumed. After them the activity is finishing and "dismissed" appears
        // only once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        assertEquals(List.of("loaded", "shown", "dismissed"), events);
    }
}
