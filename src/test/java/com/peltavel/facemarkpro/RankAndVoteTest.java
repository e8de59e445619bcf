/*
 * Tests the top-rank list and the vote screen against a StubServer holding two blank 160x100 PNGs
 * named alice and bob, with three votes for bob sent before each test. The first test lists the
 * ranks, opens bob's vote screen, votes five stars and follows the link from the thank-you dialog.
 * The second swaps in a server that holds its answer until released, to test a screen recreated
 * mid-load, a body with a malformed line and an empty body. Further tests cover a refused vote
 * with cancel, leaving before the answer comes, and the error toast and dialogs when no server
 * runs.
 */
package com.peltavel.facemarkpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RankAndVoteTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // These files are the images served for the two names.
        for (String face : new String[] {"alice", "bob"}) {
            try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), face))) {
                Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        server = StubServer.start(0, tmp.getRoot());
        Wait.proxyTo(server.getAddress().getPort());
        // These plain-http requests reach the stub through the proxy just set, leaving bob with 3
        // votes averaging (1+1+2)/3 = 1.333.
        for (String stars : new String[] {"1", "1", "2"}) {
            new URL("http://www.rankhost.example/FunnyFacePlus/android_vote.php?n=bob&r=" + stars).openStream().close();
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Builds the adapter's view for row i and reads its four text fields. Row 0 is the header.
     */
    private static String[] row(ListView list, int i) {
        View item = list.getAdapter().getView(i, null, list);
        String[] texts = new String[4];
        int[] ids = {R.id.index, R.id.votename, R.id.votenumber, R.id.votestar};
        for (int k = 0; k < 4; k++) texts[k] = ((TextView) item.findViewById(ids[k])).getText().toString();
        return texts;
    }

    /**
     * Picks a star, votes, then waits for a dialog holding R.id.help, which tells the answer
     * dialog apart from any earlier one.
     */
    private static AlertDialog answer(Vote vote, int stars) throws Exception {
        vote.findViewById(stars).performClick();
        vote.findViewById(R.id.cmd_vote).performClick();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.help) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.help)).getText().toString();
    }

    private static void assertBannerShown(android.app.Activity screen) throws Exception {
        ViewGroup ads = screen.findViewById(R.id.linearLayout);
        // The banner is the first child of the screen's ad layout.
        Wait.until(() -> ads.getChildAt(0).getVisibility() == View.VISIBLE);
    }

    @Test
    public void topRankListsTheServersFacesAndOpensOneToVote() throws Exception {
        FaceMarkActivity start = Robolectric.buildActivity(FaceMarkActivity.class).setup().get();
        start.findViewById(R.id.cmd_toprank).performClick();
        TopRankActivity rank = Robolectric.buildActivity(TopRankActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        ListView list = rank.getListView();
        Wait.until(() -> list.getAdapter() != null);
        Wait.until(() -> !Wait.running(TopRankActivity.class));
        assertArrayEquals(new String[] {"NO", "   Name", "#Vote", "Star"}, row(list, 0));
        assertArrayEquals(new String[] {"1", "bob", "3", "1.333"}, row(list, 1));
        assertArrayEquals(new String[] {"2", "alice", "0", "0.0"}, row(list, 2));
        assertBannerShown(rank);
        // Clicking the header row starts nothing.
        list.performItemClick(null, 0, 0); // the header row opens nothing
        assertNull(shadowOf(rank).getNextStartedActivity());

        list.performItemClick(null, 1, 1);
        Vote vote = Robolectric.buildActivity(Vote.class, shadowOf(rank).getNextStartedActivity()).setup().get();
        // The title carries the name, vote count and average from the chosen row.
        assertEquals("Vote: bob 3 1.333", vote.getTitle().toString());
        ImageView image = vote.findViewById(R.id.imageId);
        Wait.until(() -> image.getDrawable() != null);
        Bitmap face = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The 160x100 image is shown at width 320, so its height doubles to 200.
        assertEquals(320, face.getWidth());
        assertEquals(200, face.getHeight());
        Wait.until(() -> !Wait.running(Vote.class));
        assertBannerShown(vote);

        AlertDialog dialog = answer(vote, R.id.star5);
        // With a fifth vote of 5 stars the average becomes (1+1+2+5)/4 = 2.25.
        assertEquals("Thank you! bob now has 4 votes, 2.25 stars on average.", text(dialog));
        Wait.until(() -> !Wait.running(Vote.class));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idleMainLooper runs the work the dialog click posts. The positive button opens the
        // vendor site in a browser and finishes Vote.
        ShadowLooper.idleMainLooper();
        Intent browser = shadowOf(vote).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.vendor-site.example", browser.getDataString());
        assertTrue(vote.isFinishing());

        rank.findViewById(R.id.cmd_goback).performClick();
        assertTrue(rank.isFinishing());
    }

    @Test
    public void rankListHoldsItsOwnAnswersWellFormedLinesOrAWarning() throws Exception {
        server.stop(0);
        // The latch holds every answer until countDown, so both screens built below have their
        // loads waiting. The one-slot array lets the handler see a body that changes later.
        CountDownLatch answer = new CountDownLatch(1);
        String[] body = {"carol#1\r\ndan#2#4.5"};
        HttpServer rankServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        rankServer.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        rankServer.start();
        Wait.proxyTo(rankServer.getAddress().getPort());
        try {
            // recreated, e.g. rotated, while the first screen's load still waits for its answer
            Robolectric.buildActivity(TopRankActivity.class).setup().get();
            ListView list = Robolectric.buildActivity(TopRankActivity.class).setup().get().getListView();
            answer.countDown();
            Wait.until(() -> !Wait.running(TopRankActivity.class) && list.getAdapter() != null);
            // "carol#1" lacks a star field and is left out, so the list holds only the header and
            // dan's row.
            assertEquals(2, list.getAdapter().getCount());
            assertArrayEquals(new String[] {"2", "dan", "2", "4.5"}, row(list, 1));

            // An empty body, sent as no body at all, produces the warning toast instead of a list.
            body[0] = "";
            Robolectric.buildActivity(TopRankActivity.class).setup();
            Wait.until(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Warning: Can't get rank data now!", ShadowToast.getTextOfLatestToast());
        } finally {
            rankServer.stop(0);
        }
    }

    @Test
    public void refusedVoteAndCancel() throws Exception {
        // The server answers this vote with HTTP 400, and the dialog shows that exception's text.
        // Cancel then finishes Vote without starting anything.
        Intent open = new Intent().putExtra("VOTENAME", "carol").putExtra("VOTENUMBER", "0").putExtra("VOTESTAR", "0.0");
        Vote vote = Robolectric.buildActivity(Vote.class, open).setup().get();
        AlertDialog dialog = answer(vote, R.id.star2);
        assertEquals("java.io.IOException: HTTP response code: 400", text(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(vote).getNextStartedActivity());
        assertTrue(vote.isFinishing());
    }

    @Test
    public void backBeforeTheAnswerShowsNoDialog() throws Exception {
        Intent open = new Intent().putExtra("VOTENAME", "alice").putExtra("VOTENUMBER", "0").putExtra("VOTESTAR", "0.0");
        Vote vote = Robolectric.buildActivity(Vote.class, open).setup().get();
        // Back pressed right after voting finishes the screen. The latest dialog then has no
        // R.id.help view, so no answer dialog followed.
        vote.findViewById(R.id.cmd_vote).performClick();
        vote.findViewById(R.id.cmd_back).performClick();
        Wait.until(() -> !Wait.running(Vote.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.help));
    }

    @Test
    public void errorsWithNoServer() throws Exception {
        server.stop(0);
        // With no server, the rank screen shows the connection error as a toast, and a back key
        // press (down then up) finishes it.
        TopRankActivity rank = Robolectric.buildActivity(TopRankActivity.class).setup().get();
        Wait.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error: java.net.ConnectException: Connection refused", ShadowToast.getTextOfLatestToast());
        rank.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        rank.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(rank.isFinishing());

        Intent open = new Intent().putExtra("VOTENAME", "bob").putExtra("VOTENUMBER", "3").putExtra("VOTESTAR", "1.333");
        // The vote screen opens with an "Error:" dialog holding the same exception, and a vote
        // then shows it again in the answer dialog.
        Vote vote = Robolectric.buildActivity(Vote.class, open).setup().get();
        Wait.until(() -> "Error:".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("java.net.ConnectException: Connection refused", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("java.net.ConnectException: Connection refused", text(answer(vote, R.id.star1)));
        vote.findViewById(R.id.cmd_back).performClick();
        assertTrue(vote.isFinishing());
    }
}
