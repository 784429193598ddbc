/*
 * Tests the ad banner, the version check MainActivity makes at start, and the rate dialog. Before
 * each test a MockWebServer is started and its root URL is handed over through the
 * formatter.server system property, so the app's version request and any ad download get the
 * test's queued answers in order. The tests check which banner view shows for the stored ad files
 * and the mago link, and what a version answer stores in the default preferences under sma, mago
 * and mau. They also check the update bar's store and browser links and when the rate question
 * appears.
 */
package com.blogspot.fentaro.formatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the ad images as a phone does
public class AdsAndVersionTest extends AppTest {

    private static final String PKG = "com.blogspot.fentaro.formatter";
    private MockWebServer server;

    @Before
    public void startVersionServer() throws Exception {
        server = new MockWebServer();
        QueueDispatcher answers = new QueueDispatcher();
        answers.setFailFast(true); // 404 when no answer is queued
        server.setDispatcher(answers);
        server.start();
        // The app's requests arrive under this root, as the request paths asserted below show.
        System.setProperty("formatter.server", server.url("/").toString());
    }

    @After
    public void stopVersionServer() throws Exception {
        System.clearProperty("formatter.server");
        server.shutdown();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about 5 seconds, idling the main looper each round
     * so results posted by background work get to run; the final assert fails the test if the
     * condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the version answer has been taken and whatever it posted has run. */
    private void settle() throws Exception {
        // takeRequest blocks until the version request has reached the server; the sleep gives the
        // answer time to be handled off the main thread before idle runs whatever that posted.
        server.takeRequest();
        Thread.sleep(300);
        idle();
    }

    private void serveTags(String json) {
        server.enqueue(new MockResponse().setBody(json));
    }

    /**
     * A real 4 by 2 pixel RGB PNG encoded by ImageIO, so the app can decode it into a drawable.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static void file(String name, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), name))) {
            out.write(bytes);
        }
    }

    @Test
    public void bannerShowsWithoutStoredAdElseStoredImageOrGifWhoseClickOpensTheLink() throws Exception {
        launch();
        assertEquals(View.VISIBLE, visibility(R.id.adView));
        assertEquals(View.GONE, visibility(R.id.myAd));

        // With ad.png stored and a full link in mago, the stored image replaces the ad view and a
        // click starts a view intent for that link.
        file("ad.png", png());
        pref("mago", "https://example.com/offer");
        launch();
        assertEquals(View.VISIBLE, visibility(R.id.myAd));
        assertNotNull(((ImageView) activity.findViewById(R.id.myAd)).getDrawable());
        assertEquals(View.GONE, visibility(R.id.adView));
        assertEquals(View.GONE, visibility(R.id.myAdGif));
        click(R.id.myAd);
        assertEquals("https://example.com/offer", shadowOf(activity).getNextStartedActivity().getDataString());

        // Only ad.gif is left; its bytes are just a header, as the test checks which view shows,
        // not playback.
        new File(activity.getFilesDir(), "ad.png").delete();
        file("ad.gif", "GIF89a".getBytes());
        pref("mago", "short");
        launch();
        assertEquals(View.VISIBLE, visibility(R.id.myAdGif));
        assertEquals(View.GONE, visibility(R.id.myAd));
        click(R.id.myAdGif);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newerCodeShowsUpdateBarSetsFlagsAndDownloadsTheAd() throws Exception {
        String ad = server.url("/img/ad.png").toString();
        // Three entries: another app's, one with this app's id but no code, and the id in capitals
        // with code 2, r, s, link g and ad URL u. The stored values asserted below come from that
        // last entry, and the second queued answer is the image that u points at.
        serveTags("[{\"n\":\"other.app\",\"c\":1,\"s\":0},{\"n\":\"" + PKG + "\",\"s\":0},"
                + "{\"n\":\"" + PKG.toUpperCase() + "\",\"c\":2,\"r\":1,\"s\":1,\"g\":\"https://example.com/x\",\"u\":\"" + ad + "\"}]");
        byte[] image = png();
        server.enqueue(new MockResponse().setBody(new Buffer().write(image)));
        launch();
        // The update bar and the finished download come at different times, so both are waited
        // for; the file must have exactly the served length.
        await(() -> activity.findViewById(R.id.update) != null && new File(activity.getFilesDir(), "ad.png").length() == image.length);
        assertTrue(prefs().getBoolean("sma", false));
        assertEquals("https://example.com/x", prefs().getString("mago", ""));
        assertEquals(ad, prefs().getString("mau", ""));
        assertEquals("/sampledev/tag/master/v.json", server.takeRequest().getPath());
        assertEquals("/img/ad.png", server.takeRequest().getPath());
        await(() -> ((ImageView) activity.findViewById(R.id.myAd)).getDrawable() != null);

        // With no app able to view http or market links the click starts nothing; a browser then
        // gets the web store page, and an installed store takes the market link instead.
        click(R.id.update);
        assertNull(shadowOf(activity).getNextStartedActivity());
        installApp("browser", viewScheme("http"));
        click(R.id.update);
        assertEquals("http://play.google.com/store/apps/details?id=" + PKG, shadowOf(activity).getNextStartedActivity().getDataString());
        installApp("store", viewScheme("market"));
        click(R.id.update);
        assertEquals("market://details?id=" + PKG, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void sameCodeShortLinksServerErrorsAndNoServerChangeNothing() throws Exception {
        // Code 1 with a short link: sma is still set once the answer is handled, but no update bar
        // appears and neither mago nor mau is stored.
        serveTags("[{\"n\":\"" + PKG + "\",\"c\":1,\"s\":1,\"g\":\"short\",\"u\":\"http://x/a.png\"}]");
        launch();
        await(() -> prefs().getBoolean("sma", false));
        assertNull(activity.findViewById(R.id.update));
        assertFalse(prefs().contains("mago"));
        assertFalse(prefs().contains("mau"));

        prefs().edit().clear().commit();
        server.enqueue(new MockResponse().setResponseCode(500));
        launch();
        settle();
        assertFalse(prefs().contains("sma"));

        // With the server closed the request never arrives, so takeRequest cannot be waited on and
        // a fixed sleep replaces settle.
        server.shutdown();
        launch();
        Thread.sleep(300);
        idle();
        assertFalse(prefs().contains("sma"));
        assertNull(activity.findViewById(R.id.update));
    }

    /**
     * Eleven clicks on row 0 alternate fold and unfold, starting with a fold: six folds and five
     * unfolds, leaving the block folded.
     */
    private void foldSixTimes() {
        for (int i = 0; i < 11; i++) {
            clickFold(0);
        }
    }

    @Test
    public void rateDialogShowsOnceUntilTheServerAsksAgainAndYesOpensTheStore() throws Exception {
        // A three-line block gives row 0 a fold mark; takeRequest waits until the version request,
        // answered 404 as nothing is queued, has been made.
        launch("{\n1\n}");
        server.takeRequest();
        foldSixTimes();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals(activity.getString(R.string.rate), shadowOf(rate).getMessage().toString());
        assertFalse(prefs().getBoolean("ASK_FOR_RATE", true));
        installApp("store", viewScheme("market"));
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + PKG, shadowOf(activity).getNextStartedActivity().getDataString());

        ShadowAlertDialog.reset();
        launch("{\n1\n}");
        server.takeRequest();
        foldSixTimes();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An entry with r set turns the rate question back on; waiting for sma makes sure that
        // answer was handled before the folds.
        serveTags("[{\"n\":\"" + PKG + "\",\"c\":1,\"r\":1}]");
        launch("{\n1\n}");
        await(() -> prefs().contains("sma"));
        foldSixTimes();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
