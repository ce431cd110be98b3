/*
 * Tests the shell around the screens: the radio screen's toolbar and colours, its menu entries
 * that start the preferences screen and store links, the store-link helpers' choices for different
 * devices and builds, and the preferences screen's play-mode list and up button. Screens are
 * launched through the host, and started activities are read back from the shadow application or
 * activity. The static alternateStoreLink is restored in a finally block so it cannot carry into
 * other tests.
 */
package com.mivorio.dev137436.app443465;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen shell: the radio screen's toolbar and app-wide menu, the store links and the preferences screen. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private final Host host = new Host();
    /**
     * Works as a field initialiser only because host is declared and built first.
     */
    private final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
    private Radio87191 radio() {
        Radio87191 radio = host.launch().get();
        host.settle();
        return radio;
    }

    /** Taps an entry of the radio screen's toolbar menu; returns the activity it started, if any. */
    private Intent tap(Radio87191 radio, int id) {
        Toolbar toolbar = radio.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        // Robolectric's next started activity, or null when the tap started none.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void radioScreenHasToolbarTitleAndThemeColours() {
        // Only created here, so the toolbar can be recoloured before the later lifecycle steps;
        // the controls taking the new colour shows they copy it after onCreate.
        ActivityController<Radio87191> controller = Robolectric.buildActivity(Radio87191.class, launch).create();
        Radio87191 radio = controller.get();
        Toolbar toolbar = radio.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(0xFF123456); // a toolbar of another colour than the controls' own
        controller.start().postCreate(null).resume().visible();
        host.settle();
        assertEquals("Radio", String.valueOf(toolbar.getTitle()));
        // Masking with DISPLAY_HOME_AS_UP gives 0 when the up arrow is off.
        assertEquals(0, radio.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP); // no parent
        assertEquals(0xFF123456, ((ColorDrawable) radio.findViewById(R.id.music_controls).getBackground()).getColor());
        // The controls take the text colour of the theme's toolbar_theme.
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) radio.findViewById(R.id.play)).getColorFilter());
    }

    @Test
    public void menuEntriesOpenPreferencesAndTheStore() throws Exception {
        Radio87191 radio = radio();
        assertEquals(PodcastPreferences.class.getName(),
                tap(radio, R.id.mivorio_preferences).getComponent().getClassName());
        // No store app: the web pages.
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app443465",
                tap(radio, R.id.mivorio_market_202075).getDataString());
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio",
                tap(radio, R.id.mivorio_market_55191).getDataString());
        // A store app answers market://.
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        pm.addIntentFilterForActivity(store, filter);
        assertEquals("market://details?id=com.mivorio.dev137436.app443465",
                tap(radio, R.id.mivorio_market_202075).getDataString());
        assertEquals("market://developer?id=Mivorio", tap(radio, R.id.mivorio_market_55191).getDataString());
    }

    @Test
    public void storeLinkBranches() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Nothing answers the link nor the web page: a toast, no crash.
        shadowOf(host.app).checkActivities(true);
        new Market202075().runIntent(activity);
        assertEquals("Unable to open the store", ShadowToast.getTextOfLatestToast());
        shadowOf(host.app).checkActivities(false);
        // Alternate store build: its link with the sublink's id, for both links.
        MarketUtils.alternateStoreLink = "https://store.example/app/%s";
        try {
            new Market55191().runIntent(activity);
            assertEquals("https://store.example/app/Mivorio", shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            MarketUtils.alternateStoreLink = "";
        }
        // Amazon device: the Amazon Appstore pages.
        ShadowBuild.setManufacturer("Amazon");
        new Market202075().runIntent(activity);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.mivorio.dev137436.app443465",
                shadowOf(activity).getNextStartedActivity().getDataString());
        new Market55191().runIntent(activity);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?s=Mivorio&showAll=1",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void preferencesFollowThePlayModeChoiceAndUpFinishes() {
        Intent open = tap(radio(), R.id.mivorio_preferences);
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, open).setup().get();
        Toolbar toolbar = prefs.findViewById(R.id.toolbar);
        assertEquals("Preferences", String.valueOf(toolbar.getTitle()));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // The play-mode list preference, stored under DEFAULT_PLAY_MODE, starts at Stream.
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", String.valueOf(mode.getSummary()));
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(prefs));

        mode.performClick();
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the choice dialog is Download; both the summary and getDefaultPlayMode
        // follow the change.
        dialog.getListView().performItemClick(null, 1, 1);
        host.settle();
        assertEquals("Download", String.valueOf(mode.getSummary()));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));

        ImageButton up = null;
        // The up button is the toolbar's ImageButton child; the loop keeps the last one found, and
        // clicking it finishes the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                up = (ImageButton) child;
            }
        }
        up.performClick();
        assertTrue(prefs.isFinishing());
    }
}
