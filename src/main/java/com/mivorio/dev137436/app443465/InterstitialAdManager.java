/*
 * Static, app-wide coordinator for banner and interstitial ads, driven by activity lifecycle
 * callbacks and direct show requests. The lifecycle hooks forward events to ActivityTracker and
 * AdConfig and keep one tracked activity; creating or starting a new activity triggers
 * interstitial initialization. For interstitials, initializeInterstitial picks a network through
 * selectInterstitialNetwork when none is held, initializes it, and retries once with a newly
 * selected network if that fails. showInterstitialAd shows an ad only after a timestamp stored in
 * shared preferences has passed, then moves that timestamp five minutes ahead, and it switches
 * networks after repeated not-ready results. showBannerAd picks a primary or secondary banner by a
 * random roll, adjusts the banner layout, and delegates to the banner's show method.
 */
package com.mivorio.dev137436.app443465;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class InterstitialAdManager
{
    /**
     * Set when a banner is shown while Analytics is disabled; onActivityPaused consumes it, ending
     * the analytics session if Analytics is enabled by then, and clears it.
     */
    private static boolean bannerPendingRefresh = false;

    /**
     * Activity whose lifecycle the interstitial follows; it is replaced on create or start and
     * cleared on destroy only when the destroyed activity is this one.
     */
    private static Activity activity;

    /**
     * This instance is handed to each chosen banner; the other calls in this class go through the
     * classes' static members instead.
     */
    private static AdConfig adConfig = new AdConfig();

	private static ActivityTracker activityTracker = new ActivityTracker();

	private static InterstitialHelperBase currentInterstitial = null;

	private static NetworkSelector networkSelector = new NetworkSelector();

	private static AppSession appSession = new AppSession();

	private static AdStateHolder adStateHolder = new AdStateHolder();

    /**
     * True only after initialize() on the current helper returned true; it is reset whenever the
     * helper is reselected or released.
     */
    private static boolean interstitialInitialized = false;
    /**
     * Counts consecutive not-ready results at show time for the current network; a new selection
     * resets it.
     */
    private static int notReadyCount = 0;

    /**
     * Releases the old helper before selecting, so two networks are never held at once; the new
     * helper starts uninitialized and NetworkSelector.select() may return null, which is logged as
     * "(null)".
     */
    static void selectInterstitialNetwork()
    {
	    if (currentInterstitial != null) {
	        currentInterstitial.release();
	        currentInterstitial = null;
	    }

        notReadyCount = 0;
	    interstitialInitialized = false;

	    currentInterstitial = NetworkSelector.select();

	    Log.d("AdManager", "SELECTED: " + (currentInterstitial!=null? currentInterstitial.getClass().getSimpleName() : "(null)"));
    }

	/**
	 * Unlike onActivityStarted, this always reinitializes, even when the interstitial is already
	 * initialized.
	 */
	static void onActivityCreated(Activity newActivity)
	{
		Log.d("AdManager", "onActivityCreated: " + newActivity);
		Log.d("AdManager", "Setting mActivity: " + newActivity + ", was: " + activity);
		activity = newActivity;

		initializeInterstitial(newActivity);
    }

	/**
	 * Resets the network selection, session, config and tracking, then initializes the mobile ads
	 * SDK when the app id is non-empty.
	 */
	static void initializeAds(Context context)
	{
		NetworkSelector.reset();
		AppSession.start();
        AdConfig.load();
		ActivityTracker.startTracking();

		String admobAppId = "YOUR_ADMOB_APP_ID";
		if (!"".equals(admobAppId)) {
			MobileAds.initialize(context, admobAppId);
		}
	}

    static boolean isEnabled()
    {
        return true;
    }

    /**
     * Returns the result of banner.show, or false when banners are disabled or no banner was
     * created; formatUsed is always passed as NONE.
     */
    public static boolean showBannerAd(Activity activity, final ViewGroup parent)
    {
	    AdConfig.refresh();

	    AdPlacement.AdFormat formatUsed = AdPlacement.AdFormat.NONE;

	    AdConfig.refresh();

	    final AdConfig config = adConfig;
	    BannerAdBase banner = null;

	    if (AdConfig.bannersEnabled) {
		    // The roll is 0..99, and both chances are tested against the same roll. For example,
		    // with primaryChance 60 a roll of 45 picks the primary banner, while a roll of 70 with
		    // secondaryEnabled and secondaryChance 80 picks the secondary one.
		    final int bannerPercentage = new Random().nextInt(100);
		    AdConfig.updateChances();

		    // Pick the primary banner unless it is blocked
		    if (!AdConfig.primaryBlocked && bannerPercentage < AdConfig.primaryChance)
		    {
			    banner = AdConfig.createPrimaryBanner();
		    }

		    // Otherwise fall back to the secondary banner if it is enabled
		    else if (AdConfig.secondaryEnabled && bannerPercentage < AdConfig.secondaryChance)
		    {
			    banner = AdConfig.createSecondaryBanner();
		    }

		    // Hand the config to the chosen banner and reset the banner counter
		    if (banner != null) {
			    banner.adConfig = config;
			    banner.pendingRefresh = false;
			    AdConfig.bannerCounter = 0;
		    }
	    }

	    AdSingleton adSingleton = AdSingleton.Holder.INSTANCE;

        if (banner != null)
        {
	        // Here activity is the method parameter, which shadows the static field, while
	        // adConfig is the static field created at class load.
	        if (activity != null && adConfig != null) {
		        // The layout and analytics work runs only when AdConfig counts at least one
		        // banner; banner.show runs either way.
		        if (AdConfig.countBanners() > 0) {
			        // The analytics session is ended now if Analytics is enabled, otherwise the
			        // end is deferred to the next onActivityPaused.
			        if (Analytics.isEnabled()) {
				        Analytics.endSession();
				        bannerPendingRefresh = false;
			        }
			        else {
				        bannerPendingRefresh = true;
			        }


		            LinearLayout adLayout = (LinearLayout)activity.findViewById(R.id.contentAdLayout);
			        if (adLayout != null) {

				        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				        if (metrics != null) {
					        // For example, 2400 px at density 3.0 gives 800 dp, which is above
					        // 720, so the layout becomes 90 × 3 = 270 px tall and the container
					        // gets 48 px of top padding; 1920 px at the same density gives 640 dp
					        // and leaves the layout unchanged.
					        int heightDp = Math.round(metrics.heightPixels / metrics.density);
					        int widthDp = Math.round(metrics.widthPixels / metrics.density);

					        //maybe set the static banner's height to 90dp if screen height > 720dp.
					        if (heightDp > 720)
					        {
						        ViewGroup.LayoutParams adLayoutParams = adLayout.getLayoutParams();
						        float density = metrics.density;
						        adLayoutParams.height = Math.round((90.0f * density));
						        Log.d("AdManager", "AdManager - 90dp height in pixels is " + adLayoutParams.height);
						        adLayout.setLayoutParams(adLayoutParams);

						        FrameLayout bannerAdStaticContainer = (FrameLayout) activity.findViewById(R.id.bannerAdStaticContainer);
								if (bannerAdStaticContainer != null) {
									bannerAdStaticContainer.setPadding(0, Math.round(16.0f * density), 0, 0);
								}
					        }
				        }
			        }

			        // The container and divider are made visible whether or not the height
			        // adjustment ran.
			        FrameLayout bannerAdStaticContainer = (FrameLayout) activity.findViewById(R.id.bannerAdStaticContainer);
			        if (bannerAdStaticContainer != null) {
				        bannerAdStaticContainer.setVisibility(View.VISIBLE);
			        }

                    View bannerDivider = activity.findViewById(R.id.bannerDivider);
                    if (bannerDivider != null) {
						bannerDivider.setVisibility(View.VISIBLE);
				    }

			        String imageAttr = AttrReader.getString(activity, R.attr.activity_background_image_url);
			        Log.d("AdManager", "activity_background_image_url: '" + imageAttr + "'");

			        int drawableAttr = AttrReader.getInt(activity, R.attr.activity_background_image_drawable);
			        boolean isDrawable = (drawableAttr != 0);

			        boolean isGlideImage = false;
			        // A non-empty URL attribute takes precedence over the drawable attribute;
			        // either kind of background turns the scrim on.
			        if (imageAttr != null && !imageAttr.isEmpty()) {
				        isGlideImage = true;
				        isDrawable = false;
			        }

			        // Show the scrim behind the banner when the activity has a background image
			        if (isGlideImage ||isDrawable) {
				        View bannerScrim = activity.findViewById(R.id.bannerScrim);
				        if (bannerScrim != null) {
					        Drawable scrimDrawable = ScrimDrawables.create();
					        bannerScrim.setBackground(scrimDrawable);
					        bannerScrim.setVisibility(View.VISIBLE);
				        }
			        }
                }
		    }

	        // Called whenever a banner exists, even if the activity is null or no banners were
	        // counted.
	        return banner.show(activity, parent, formatUsed);
        }

		return false;
    }

	/**
	 * If show() is reached, onComplete is handed to the helper and cleared here, so this method
	 * never runs it in that case, even when show() returns false; in every other case it runs
	 * onComplete before returning.
	 */
	public static boolean showInterstitialAd(Activity activity, Runnable onComplete)
	{
		boolean showingAd = false;

		// Lazily selects and initializes when this is called before any lifecycle setup or after a
		// back-press release.
		if (currentInterstitial == null || !interstitialInitialized) {
			// We need to make a selection and attempt to initialize if we didn't already
			Log.w("AdManager", "showInterstitialAd called without any ad network selected, calling initializeInterstitial() to select one and initialize it...");
			initializeInterstitial(activity);
		}

		if (currentInterstitial != null && interstitialInitialized) {

			SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev137436.app443465.interstitial", Context.MODE_PRIVATE);
			// When no expiration is stored, the default -1 is always in the past, so the first
			// attempt counts as expired.
			long adExpiration = prefs.getLong("interstitialAdExpiration", -1);
			boolean adExpired = ( System.currentTimeMillis() > adExpiration );

			// While the stored time lies in the future nothing is shown, and onComplete runs
			// immediately.
			if ( adExpired ) {
				if (FlurryAgent.isSessionActive()) {
					Map<String, String> logEventParams = new HashMap<>();
					logEventParams.put("package_name", "com.mivorio.dev137436.app443465");
					FlurryAgent.logEvent("interstitial_ad", logEventParams);
				}
				if ( currentInterstitial.isReady() ) {
					Log.d("AdManager", "Ready to show, calling " + currentInterstitial.getClass().getSimpleName() + ".showInterstitial()");

					SharedPreferences.Editor editor = activity.getSharedPreferences("com.mivorio.dev137436.app443465.interstitial", Context.MODE_PRIVATE).edit();
					// The expiration is written before show(), so the 300000 ms (5 minute) gap
					// holds even if showing fails.
					editor.putLong("interstitialAdExpiration", System.currentTimeMillis() + 300000); //add 5 minutes
					editor.apply();

					// nextInt(3) + 2 yields 2, 3 or 4; this class only writes this count and never
					// reads it.
					int eventsNotToTriggerAd = new Random().nextInt(3) + 2;
					editor = activity.getSharedPreferences("com.mivorio.dev137436.app443465.interstitial", Context.MODE_PRIVATE).edit();
					editor.putInt("interstitialAdEventCount", eventsNotToTriggerAd);
					editor.apply();

					showingAd = currentInterstitial.show(activity, onComplete);
					onComplete = null;
				} else {
					Log.d("AdManager", "Not ready to show an ad yet. mNotReadyCounter = " + notReadyCount);
					// The switch happens on the fourth consecutive miss (4 > 3); the new selection
					// clears the initialized flag, so the next call reinitializes through the
					// check at the top.
					notReadyCount++;
					if (notReadyCount > 3) {
						Log.w("AdManager", "Too many not readies in a row, switching to another ad network.");
						selectInterstitialNetwork();
					}
				}
			}
		}

		if (!showingAd && onComplete != null) {
			onComplete.run();
		}

		return showingAd;
	}

	/**
	 * Only logs the current helper's class name; no state changes.
	 */
	public static void hideInterstitial()
	{
		if (currentInterstitial != null) {
			Log.d("AdManager", "Calling " + currentInterstitial.getClass().getSimpleName() + ".hideInterstitial()");
		}
	}

	static void onActivityStarted(Activity newActivity)
	{
		Log.d("AdManager", "onActivityStarted: " + newActivity);

		ActivityTracker.onStarted();
        AdConfig.onStart();

		Log.d("AdManager", "activity " + ( newActivity == activity ? "matches mActivity" : "does not match mActivity"));
		Log.d("AdManager", "mInterstitialInitialized: " + interstitialInitialized );

		// Reinitializes when a different activity starts or when the interstitial is not yet
		// initialized.
		if (newActivity != activity || !interstitialInitialized) {
			Log.d("AdManager", "Setting mActivity: " + newActivity + ", was: " + activity);
			activity = newActivity;
			initializeInterstitial(newActivity);
		}

		if (newActivity != activity && !interstitialInitialized) {
			Log.d("AdManager", "Setting mActivity: " + newActivity + ", was: " + activity);
			activity = newActivity;
			initializeInterstitial(newActivity);
		}

		// Forwards the start to the helper class only for the tracked activity, with a helper
		// present and debugEnabled set.
		if (activity == newActivity && currentInterstitial != null && InterstitialHelperBase.debugEnabled) {
			InterstitialHelperBase.onStarted(newActivity);
		}
	}

	/**
	 * The parameter shadows the static field, hence the qualified InterstitialAdManager.activity
	 * in the comparison.
	 */
	static void onActivityStopped(Activity activity)
	{
		Log.d("AdManager", "onActivityStopped: " + activity);

		ActivityTracker.onStopped();
        AdConfig.onStop();

		if (InterstitialAdManager.activity == activity && currentInterstitial != null) {
			InterstitialHelperBase.onStopped(activity);
		}
    }

	static void onActivityPaused(Activity activity)
	{
		Log.d("AdManager", "onActivityPaused: " + activity);

		// Consumes the deferral set by showBannerAd.
		if (bannerPendingRefresh) {
			if (Analytics.isEnabled())
				Analytics.endSession();

			bannerPendingRefresh = false;
		}
		ActivityTracker.onPaused(activity);
        AdConfig.onPaused(activity);
    }

	static void onActivityResumed(Activity activity)
	{
		Log.d("AdManager", "onActivityResumed: " + activity);

		ActivityTracker.onResumed(activity);
		AdConfig.onResumed(activity);
	}

	static void onActivityDestroyed(Activity activity)
	{
		Log.d("AdManager", "onActivityDestroyed: " + activity);

		ActivityTracker.onDestroyed(activity);
		AdConfig.onDestroyed(activity);

		// Only the activity reference is cleared; currentInterstitial and interstitialInitialized
		// stay as they are.
		if (InterstitialAdManager.activity == activity) {

			if (currentInterstitial != null) {
				currentInterstitial.onDestroy();
			}

			Log.d("AdManager", "Setting mActivity: null, was: " + InterstitialAdManager.activity);
			InterstitialAdManager.activity = null;
		}
    }

	static void onActivityBackPressed(Activity activity)
	{
		Log.d("AdManager", "onActivityBackPressed: " + activity);

		// Dropping the helper makes the next show or start select and initialize a network again.
		if (currentInterstitial != null) {
			currentInterstitial.release();
			currentInterstitial = null;
			interstitialInitialized = false;
		}
    }

	private static void initializeInterstitial(Activity activity)
	{
		// Cleared first, so a skipped or failed initialization leaves the flag false.
		interstitialInitialized = false;

		if (currentInterstitial == null) {
			Log.w("AdManager", "initializeInterstitial called without any ad network selected, calling selectNextInterstitialNetwork()...");
			selectInterstitialNetwork();
		}

		// Only initialize when the current ad expiration is less than 5 minutes away
		if (currentInterstitial != null && ( activity.getSharedPreferences("com.mivorio.dev137436.app443465.interstitial", Context.MODE_PRIVATE)
				.getLong("interstitialAdExpiration", -1) - System.currentTimeMillis() ) < 300000) {
			Log.d("AdManager", "Ready to initialize, calling " + currentInterstitial.getClass().getSimpleName() + ".initializeInterstitial()");
			boolean initialized = currentInterstitial.initialize(activity);

			// Only one retry with the next network; if that also fails, or select returns null,
			// the flag stays false.
			if (!initialized) {
				Log.w("AdManager", "Initialize failed, calling selectNextInterstitialNetwork");
				selectInterstitialNetwork();

				if (currentInterstitial != null) {
					Log.d("AdManager", "Second time's the charm, calling " + currentInterstitial.getClass().getSimpleName() + ".initializeInterstitial()");
					initialized = currentInterstitial.initialize(activity);
				}
			}

			interstitialInitialized = initialized;
		}
	}
}
