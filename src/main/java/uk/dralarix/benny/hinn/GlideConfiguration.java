package uk.dralarix.benny.hinn;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * This class is used by the Glide image loader to set various options.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

	/**
	 * Every other builder setting is left as the builder already has it.
	 */
	@Override
	public final void a(GlideBuilder builder) {
		// decode images as ARGB_8888 so they look better
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
