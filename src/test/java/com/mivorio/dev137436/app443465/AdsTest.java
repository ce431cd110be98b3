/*
 * Robolectric tests for the ad and analytics code around the Radio87191 screen. They drive
 * InterstitialAdManager and InterstitialHelperBase through their calls and set the manager's
 * private static fields by reflection where needed. host supplies the activity controller, the
 * application, services and polling waits. Several tests change static state, so each one resets
 * what it relies on.
 */
package com.mivorio.dev137436.app443465;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {

    /**
     * Holds the opening brace of a logged parameter map and the package entry, so PKG + "}" is a
     * map that holds only the package.
     */
    private static final String PKG = "{package_name=com.mivorio.dev137436.app443465";

    /** A network that records its calls; its timing and show result are set per case. */
    static class TestNetwork extends InterstitialHelperBase {
        final List<String> log = new ArrayList<>();
        DisplayTiming timing = DisplayTiming.RUN_ON_CLOSED;
        /**
         * Returned by showAd, so show() reports whether the ad appeared.
         */
        boolean shows = true;
        /**
         * False by default, so a manager using this network finds it not ready.
         */
        boolean ready;

        @Override protected DisplayTiming getDisplayTiming() { return timing; }
        @Override protected boolean canShow(Activity activity) { return true; }
        @Override protected boolean isReady() { return ready; }
        @Override protected void prepare() {}
        @Override protected boolean showAd(Activity activity) { log.add("ad"); return shows; }
        /**
         * Logs before calling super, so any action the base class runs on release appears after
         * "release".
         */
        @Override void release() { log.add("release"); super.release(); }
    }

    private final Host host = new Host();

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("com.mivorio.dev137436.app443465.interstitial", 0);
    }

    /**
     * Private static fields of InterstitialAdManager are reached by reflection so a test can
     * install its own network and counters.
     */
    private static Field field(String name) throws Exception {
        Field f = InterstitialAdManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void interstitialShowsOnlyAfterExpiryAndRunsOnCompleteOnce() {
        Radio87191 radio = host.launch().get();
        AtomicInteger done = new AtomicInteger();

        long before = System.currentTimeMillis();
        // The completion action runs within the call and exactly once per call, whether or not an
        // ad is shown.
        InterstitialAdManager.showInterstitialAd(radio, done::incrementAndGet);
        assertEquals(1, done.get());
        long expiry = prefs().getLong("interstitialAdExpiration", -1);
        // The stored expiry is the call time plus 300000 ms (five minutes), checked against times
        // read before and after the call.
        assertTrue(expiry >= before + 300000 && expiry <= System.currentTimeMillis() + 300000);

        InterstitialAdManager.showInterstitialAd(radio, done::incrementAndGet); // before expiry: no ad
        assertEquals(2, done.get());
        assertEquals(expiry, prefs().getLong("interstitialAdExpiration", -1));

        // Moving the expiry one millisecond into the past makes the next call eligible, and that
        // call sets the expiry again at least five minutes later.
        long expired = System.currentTimeMillis() - 1;
        prefs().edit().putLong("interstitialAdExpiration", expired).apply();
        InterstitialAdManager.showInterstitialAd(radio, done::incrementAndGet);
        assertEquals(3, done.get());
        assertTrue(prefs().getLong("interstitialAdExpiration", -1) >= expired + 300000);
    }

    @Test
    public void fourNotReadiesInARowSwitchNetwork() throws Exception {
        Radio87191 radio = host.launch().get();
        TestNetwork network = new TestNetwork();
        // Installs the recording network as the current one and marks setup as done, so the
        // manager uses it without setting up again.
        field("currentInterstitial").set(null, network);
        field("interstitialInitialized").set(null, true);
        field("notReadyCount").set(null, 0);
        int picks = NetworkSelector.picks;
        AtomicInteger done = new AtomicInteger();

        // Each call finds the network not ready, yet the action still completes every time.
        for (int i = 1; i <= 4; i++) {
            assertSame(network, field("currentInterstitial").get(null));
            InterstitialAdManager.showInterstitialAd(radio, done::incrementAndGet);
            assertEquals(i, done.get());
        }
        // After the fourth not-ready call the manager releases the network and picks another, and
        // picks rises by exactly one.
        assertTrue(field("currentInterstitial").get(null) instanceof StandInInterstitial);
        assertEquals(picks + 1, NetworkSelector.picks);
        // Only release was logged, so showAd was never called on a network that was not ready.
        assertEquals("[release]", network.log.toString());

        InterstitialAdManager.showInterstitialAd(radio, done::incrementAndGet); // the new pick is set up and shown
        assertEquals(5, done.get());
        assertTrue(prefs().getLong("interstitialAdExpiration", -1) > System.currentTimeMillis());
    }

    @Test
    public void eachDisplayTimingRunsTheActionOnceAtItsMoment() {
        for (DisplayTiming timing : DisplayTiming.values()) {
            for (boolean shows : new boolean[] {true, false}) {
                TestNetwork network = new TestNetwork();
                network.timing = timing;
                network.shows = shows;
                // show returns showAd's result. The failure and the two closes that follow check
                // that the action still runs only once.
                assertEquals(shows, network.show(null, () -> network.log.add("run")));
                network.onFailed();
                network.onClosed();
                network.onClosed();
                // RUN_BEFORE_SHOWING runs the action before the ad. Every other timing runs it
                // after the ad, even when showAd returns false.
                String expected = timing == DisplayTiming.RUN_BEFORE_SHOWING ? "[run, ad]" : "[ad, run]";
                assertEquals(timing + " " + shows, expected, network.log.toString());
            }
        }
        TestNetwork closedOnly = new TestNetwork(); // a failure leaves the action pending
        closedOnly.show(null, () -> closedOnly.log.add("run"));
        closedOnly.onFailed();
        // With the default RUN_ON_CLOSED timing, onFailed alone does not run the pending action.
        assertEquals("[ad]", closedOnly.log.toString());
        closedOnly.release(); // a dropped helper runs it
        assertEquals("[ad, release, run]", closedOnly.log.toString());

        TestNetwork destroyed = new TestNetwork(); // the activity is gone: the action is dropped
        destroyed.show(null, () -> destroyed.log.add("run"));
        destroyed.onDestroy();
        destroyed.onClosed();
        assertEquals("[ad]", destroyed.log.toString());
    }

    @Test
    public void pausedPlaybackHandsTheCurrentItemToTheReceiverWhileStarted() {
        // These are static flags shared with other tests; the finally block restores them.
        InterstitialHelperBase.debugEnabled = true;
        try {
            ActivityController<Radio87191> controller = host.launch();
            Radio87191 radio = controller.get();
            View root = radio.getWindow().getDecorView();
            // Measures and lays out the window at 480 by 800 so the RecyclerView creates its child
            // views before one is clicked.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            InterstitialHelperBase.currentItem = null;
            // Marks the helper as waiting, so the next paused-state broadcast fills currentItem.
            InterstitialHelperBase.awaitingCurrentItem = true;

            ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(2).performClick(); // the jingle
            AudioService service = host.service(AudioService.class);
            // Waits up to 10000 ms for the service to report Playing before pausing.
            host.until(() -> service.getState() == AudioService.PlaybackState.Playing, 10000);
            radio.findViewById(R.id.pause).performClick();
            host.until(() -> InterstitialHelperBase.currentItem != null, 10000);
            assertEquals("Jingle", InterstitialHelperBase.currentItem.title);
            // Receiving the item also clears the waiting flag.
            assertFalse(InterstitialHelperBase.awaitingCurrentItem);

            controller.pause().stop(); // the stop unregisters the receiver
            InterstitialHelperBase.currentItem = null;
            InterstitialHelperBase.awaitingCurrentItem = true;
            host.app.sendBroadcast(new Intent("com.mivorio.dev137436.app443465.broadcast.STATE_CHANGED")
                    .putExtra("com.mivorio.dev137436.app443465.extra.STATE", "Paused")
                    .putExtra("com.mivorio.dev137436.app443465.extra.CURRENT_ITEM", AudioItem.empty()));
            // Lets the posted broadcast be delivered before the check.
            host.settle();
            // With the receiver gone, the broadcast changes nothing, even though the helper is
            // waiting again.
            assertNull(InterstitialHelperBase.currentItem);
        } finally {
            InterstitialHelperBase.debugEnabled = false;
            InterstitialHelperBase.awaitingCurrentItem = false;
        }
    }

    @Test
    public void bannerSlotOfTheRadioScreenShowsNoAd() {
        Radio87191 radio = host.launch().get();
        ViewGroup slot = radio.findViewById(R.id.contentAdLayout);
        assertEquals(View.VISIBLE, radio.findViewById(R.id.bannerAdStaticContainer).getVisibility());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.bannerDivider).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.bannerScrim).getVisibility()); // no background image
        // The container and its divider stay visible and the container keeps one child, although
        // no banner ad is placed.
        assertEquals(1, ((ViewGroup) radio.findViewById(R.id.bannerAdStaticContainer)).getChildCount());
        // Each call returns false.
        for (int i = 0; i < 6; i++) { // primary and each secondary banner in turn
            assertFalse(InterstitialAdManager.showBannerAd(radio, slot));
        }
        // After all the attempts the slot holds two children.
        assertEquals(2, slot.getChildCount());
    }

    /** What the stand-in analytics SDK logged since the last call. */
    private static List<String> analyticsLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            messages.add(item.msg);
        }
        // Clearing after each read makes the next call return only newer messages.
        ShadowLog.clear();
        return messages;
    }

    @Test
    public void analyticsLogsEventsOnlyWhileTheSessionIsActive() {
        // Ends any session left open by an earlier test, then clears its log lines.
        Analytics.endSession(); // whatever an earlier test left open
        ShadowLog.clear();
        ActivityController<Radio87191> controller = host.launch();
        Radio87191 radio = controller.get();

        List<String> log = analyticsLog(); // the screen's start opens the session and logs its page view
        assertTrue(log.toString(), log.contains("event app_launch " + PKG + "}"));
        assertTrue(log.toString(), log.contains("event page_view {activity_type=Radio, package_name=com.mivorio.dev137436.app443465}"));
        assertTrue(Analytics.isEnabled());

        Analytics.endSession();
        Analytics.logPageView("Radio87191");
        Analytics.logBannerAd();
        InterstitialAdManager.showBannerAd(radio, (ViewGroup) radio.findViewById(R.id.contentAdLayout));
        // With the session ended, page views, banner events and banner calls log nothing; only the
        // end message appears.
        assertEquals("[session ended]", analyticsLog().toString());

        AppSession.start();
        // Two starts log a single "session started", as the expected list below shows.
        AppSession.start(); // an open session is left as it is
        InterstitialAdManager.showInterstitialAd(radio, () -> { });
        // An empty page name logs a page_view whose parameters hold only the package, without
        // activity_type.
        Analytics.logPageView("");
        controller.pause(); // ends the session the banner could not end
        // Pausing the screen ends the session, which adds "session ended" and turns logging off.
        assertFalse(Analytics.isEnabled());
        assertEquals("[session started, property package_name=com.mivorio.dev137436.app443465, event app_launch " + PKG
                + "}, event interstitial_ad " + PKG + "}, event page_view " + PKG + "}, session ended]",
                analyticsLog().toString());
    }

    @Test
    public void glideDecodesArgb8888WithTheRegisteredModule() throws Exception {
        Bitmap opaque = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        opaque.eraseColor(Color.RED);
        File jpeg = new File(host.app.getCacheDir(), "opaque.jpg"); // no alpha: Glide's default would be RGB_565
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            opaque.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AtomicReference<Bitmap> decoded = new AtomicReference<>();
        // onResourceReady may run on a later pass. The AtomicReference carries the bitmap to the
        // test, which polls for it below.
        Glide.with(host.app).load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded.set(bitmap);
            }
        });
        host.until(() -> decoded.get() != null, 10000);
        // ARGB_8888 here shows that the app's registered Glide module changed the decode format.
        assertEquals(Bitmap.Config.ARGB_8888, decoded.get().getConfig());
    }
}
