/*
 * Glide module whose only setting asks Glide to prefer ARGB_8888 decoding, four bytes per pixel
 * with full alpha.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
		// No components of its own: Glide's defaults load every image.
	}
}
