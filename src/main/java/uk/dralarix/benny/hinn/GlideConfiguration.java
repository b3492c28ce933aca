package uk.dralarix.benny.hinn;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * This class is used by the Glide image loader to set various options.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

	/**
	 * Every other builder setting is left as the builder already has it.
	 */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// decode images as ARGB_8888 so they look better
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
