/*
 * Gives every screen of the app a shared lifecycle. onCreate sets the layout through the subclass,
 * installs or hides the toolbar, enables Up when the screen is a detail screen or a parent class
 * resolves, and sets ads up once per process. onPostCreate then reads the toolbar's background
 * colour and passes it to onToolbarSwatchReady, which may tint the status bar. Each lifecycle
 * callback and Back are forwarded to InterstitialAdManager, and onResume also logs a page view.
 * The Up, Preferences and two store menu entries are handled in onOptionsItemSelected.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.Locale;

/**
 * Base of the app's screens: sets the layout and its toolbar, Up to a parent screen, the app-wide
 * options menu entries (Preferences and the two store links), and tells the ad manager and
 * analytics about the screen's lifecycle.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Ads are set up once per process, by the first screen created. */
    private static boolean adsInitialized = false;

    /** Tells whether the screen runs under a theme of a given family, e.g. "material". */
    static class ThemeChecker {

        public ThemeChecker() {
        }

        /** True when the name of the screen's theme contains name, ignoring case. */
        boolean isTheme(Context context, String name) {
            // A zero theme id is treated as having no theme, so no family can match and the
            // resource lookup is skipped.
            int themeId = AppResources.getThemeId(context);
            if (themeId == 0) {
                return false;
            }
            // Both sides are lowercased in Locale.US, so matching ignores case and does not depend
            // on the device locale; a theme entry named Theme_Material_Light matches "material".
            // An id whose entry name cannot be found counts as no match.
            try {
                return context.getResources().getResourceEntryName(themeId).toLowerCase(Locale.US)
                        .contains(name.toLowerCase(Locale.US));
            } catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }

    /** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Used as the page-view name in onResume; by default it is the concrete subclass's simple
     * name.
     */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** When true, the status bar takes the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names (full, or simple within this package) of the screens Up may lead to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** A detail screen shows Up even without a parent; there Up goes back. */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Lets a subclass that names parents still hide Up; onCreate checks it together with
     * getParentActivityClass.
     */
    protected boolean isParentReachable() {
        return true;
    }

    /** When false, the layout's toolbar is hidden and not used as the action bar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the screen is built, with the toolbar's background colour and title colour;
     * -1 for a colour that is not known (the text colour then comes from the theme).
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // The status bar colour is set only from Lollipop on, only when a real colour (not -1) was
        // read, and only when the subclass opted in.
        if (swatchColor != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(swatchColor);
        }
    }

    /**
     * Sets both the activity title and, when an action bar exists, the bar's title, so the two
     * stay the same.
     */
    void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(stringRes);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, since the toolbar lives in the layout that the subclass
        // sets.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar view leaves getSupportActionBar to whatever bar the theme
        // supplies, if any.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        ActionBar bar = getSupportActionBar();
        // Detail screens always get Up; other screens get it only when a parent is reachable and
        // one of the named parent classes exists.
        if (bar != null && (isDetailActivity() || (isParentReachable() && getParentActivityClass() != null))) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // The flag is static, so only the first screen created in the process initialises ads, and
        // it passes the application context rather than itself.
        if (!adsInitialized) {
            adsInitialized = true;
            InterstitialAdManager.initializeAds(getApplicationContext());
        }
        // Every screen, the first one included, reports its creation after the one-time setup.
        InterstitialAdManager.onActivityCreated(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so the views it inflated can take the colours.
        int swatch = -1;
        View toolbar = findViewById(R.id.toolbar);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        // Only a plain ColorDrawable background yields a colour; a gradient, an image or a missing
        // toolbar leaves -1.
        if (background instanceof ColorDrawable) {
            swatch = ((ColorDrawable) background).getColor();
        }
        // The text colour is always passed as unknown, so subclasses take it from the theme.
        onToolbarSwatchReady(swatch, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        InterstitialAdManager.onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        InterstitialAdManager.onActivityResumed(this);
        Analytics.logPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onPause() {
        super.onPause();
        InterstitialAdManager.onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        InterstitialAdManager.onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InterstitialAdManager.onActivityDestroyed(this);
    }

    @Override
    public void onBackPressed() {
        // The ad manager is told before the default Back handling, which may finish the screen.
        InterstitialAdManager.onActivityBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The default path always adds the app-wide entries.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds the app-wide entries to a menu the subclass has filled; skipAppEntries leaves them
     * out.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean skipAppEntries) {
        if (!skipAppEntries) {
            menuInflater.inflate(R.menu.mivorio_options_menu, menu);
        }
        // The superclass's return value decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up starts the parent with CLEAR_TOP, so an existing instance of it in the task
                // comes to the front instead of a new copy stacking up. The screen finishes either
                // way, so a detail screen without a parent simply closes.
                Class<?> parent = getParentActivityClass();
                if (parent != null) {
                    startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                finish();
                return true;
            }
            case R.id.mivorio_preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.mivorio_market_202075:
                new Market202075().runIntent(this);
                return true;
            case R.id.mivorio_market_55191:
                new Market55191().runIntent(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** The first class of getParentClassNamesArray() that exists, or null. */
    private Class<?> getParentActivityClass() {
        // A null array counts as having no parents.
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                // Null or empty entries are skipped rather than tried.
                if (name == null || name.length() == 0) {
                    continue;
                }
                try {
                    // A name without a dot is taken as a simple name in this class's package, so
                    // "MainActivity" becomes com.mivorio.dev137436.app443465.MainActivity; a full
                    // name is used as it stands.
                    return Class.forName(name.indexOf('.') < 0 ? MivorioActivity.class.getPackage().getName() + "." + name : name);
                } catch (ClassNotFoundException e) {
                    // Not part of this app: try the next one.
                }
            }
        }
        return null;
    }
}
