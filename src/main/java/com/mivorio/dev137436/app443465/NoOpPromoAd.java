/*
 * Promo variant that does nothing: it is never ready or showable, show always returns false, and
 * it takes up 0 height.
 */
package com.mivorio.dev137436.app443465;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpPromoAd extends BannerAdBase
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
