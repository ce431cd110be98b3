/*
 * Inline variant that does nothing: it is never ready, refuses every parent, show returns false
 * without adding views, and its ad height is 0.
 */
package com.mivorio.dev137436.app443465;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpInlineAd extends BannerAdBase
{
	@Override
	protected boolean isReady()
	{
		return false;
	}

	@Override
	protected boolean canShowIn(Activity activity, View parent)
	{
		return false;
	}

	@Override
	public boolean show(Activity activity, ViewGroup parent, AdPlacement.AdFormat formatUsed)
	{
		return false;
	}

	@Override
	protected int getAdHeight()
	{
		return 0;
	}
}
