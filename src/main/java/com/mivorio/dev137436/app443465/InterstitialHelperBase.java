/*
 * Base for interstitial ad helpers that runs a caller's action around an ad and tracks audio
 * playback through one shared broadcast receiver. show stores the action, and the subclass's
 * display timing decides whether it runs before the ad, right after showAd, or when onClosed or
 * onFailed is reported. Each stored action runs at most once, because runPendingAction clears it.
 * The static receiver is registered on start and removed on stop through the application context.
 * It records the current audio item when playback pauses while awaitingCurrentItem is set.
 */
package com.mivorio.dev137436.app443465;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	/**
	 * Stores the item of the first Paused state seen while awaitingCurrentItem is set, then clears
	 * the flag so later pauses leave it alone.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.mivorio.dev137436.app443465.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String state = intent.getStringExtra("com.mivorio.dev137436.app443465.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Paused:
					if (InterstitialHelperBase.awaitingCurrentItem) {
						InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app443465.extra.CURRENT_ITEM");
						InterstitialHelperBase.awaitingCurrentItem = false;
					}
				}
			}
		}
	}

	static Context appContext;
	static boolean pauseRequested;
	private static AudioServiceReceiver audioReceiver;
	static AudioItem currentItem;
	static boolean awaitingCurrentItem;
	private Runnable pendingAction;
	boolean canShow = true;
	/** When set, InterstitialAdManager forwards the tracked activity's start to onStarted. */
	static boolean debugEnabled;

	static void registerReceiver(Context context) {
		// The static field keeps one registration at a time, and a second call is ignored until
		// unregisterReceiver clears it.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app443465.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, intentFilter);
		}
	}

	static void unregisterReceiver(Context context) {
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException ex) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
				ex.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	/**
	 * Registers the receiver on the application context, so a stop from any activity can
	 * unregister it.
	 */
	static void onStarted(Context context) {
		appContext = context.getApplicationContext();
		registerReceiver(appContext);
	}

	static void onStopped(Context context) {
		unregisterReceiver(context.getApplicationContext());
	}

	/**
	 * Fails when the network cannot show in this activity. Otherwise it prepares the first ad.
	 */
	boolean initialize(Activity activity) {
		if (!canShow(activity)) {
			return false;
		}
		appContext = activity.getApplicationContext();
		prepare();
		return true;
	}

	/**
	 * The helper is dropped: an action still waiting for onClosed runs now, so it is not lost.
	 */
	void release() {
		runPendingAction();
	}

	/**
	 * The tracked activity is gone, so an action still waiting for onClosed is dropped.
	 */
	void onDestroy() {
		this.pendingAction = null;
	}

	private void runPendingAction() {
		if (this.pendingAction != null) {
			this.pendingAction.run();
			this.pendingAction = null;
		}
	}

	protected abstract DisplayTiming getDisplayTiming();

	protected abstract boolean canShow(Activity activity);

	/**
	 * With RUN_BEFORE_SHOWING and a failed showAd, the action runs first and the second
	 * runPendingAction finds it cleared, so it does not run twice. With the closed timings, a
	 * shown ad leaves the action waiting.
	 */
	public final boolean show(Activity activity, Runnable runnable) {
		this.pendingAction = runnable;
		if (getDisplayTiming() == DisplayTiming.RUN_BEFORE_SHOWING) {
			runPendingAction();
			AudioFocusHandler.abandon();
		}
		boolean shown = showAd(activity);
		if (!shown || getDisplayTiming() == DisplayTiming.RUN_AFTER_SHOWING) {
			runPendingAction();
			AudioFocusHandler.abandon();
		}
		return shown;
	}

	protected abstract boolean isReady();

	protected abstract void prepare();

	protected abstract boolean showAd(Activity activity);

	protected final void onClosed() {
		// Only the two closed timings run the action here; audio focus is given up for every
		// timing.
		if (getDisplayTiming() == DisplayTiming.RUN_ON_CLOSED || getDisplayTiming() == DisplayTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		AudioFocusHandler.abandon();
	}

	protected void onDismissed() {
		return;
	}

	protected final void onFailed() {
		// Only RUN_ON_CLOSED_OR_FAILED runs the action on failure; with RUN_ON_CLOSED it waits for
		// onClosed or release, or is dropped by onDestroy.
		if (getDisplayTiming() == DisplayTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		AudioFocusHandler.abandon();
	}
}
