/*
 * Holds string helpers that turn a details?id= sublink into store-specific links, manufacturer
 * checks that choose between stores, and openStoreLink, which tries a link, then a fallback, then
 * gives up with a toast.
 */
package uk.dralarix.benny.hinn;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store pages for the Googleplay_* links, on Google Play, Amazon's store or a device's own
 * store.
 */
public class StoreLauncher {
	private static final String DETAILS_PREFIX = "details?id=";

	public static boolean isAmazonStore() {
		// Build.MANUFACTURER is compared without regard to case, so a lower-case value also
		// matches.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * details?id=PKG gives android?p=PKG; a sublink with no Amazon form gives "".
	 */
	public static String toAmazonSublink(String sublink) {
		// For "dev?id=Someone" the result is "", since only details sublinks have this form.
		if (sublink.startsWith(DETAILS_PREFIX))
			return "android?p=" + sublink.substring(DETAILS_PREFIX.length());
		return "";
	}

	/**
	 * True on devices that ship their own store instead of Google Play.
	 */
	public static boolean isAlternateStore() {
		return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * details?id=PKG gives appmarket://details?id=PKG; a sublink with no such form gives null.
	 */
	public static String getAlternateStoreLink(Context context, String sublink) {
		if (sublink.startsWith(DETAILS_PREFIX))
			return "appmarket://" + sublink;
		return null;
	}

	/**
	 * Views uri, else fallbackUrl when nothing handles uri, else shows a toast.
	 */
	public static void openStoreLink(Context context, String uri, String fallbackUrl) {
		try {
			// A second ActivityNotFoundException, from the fallback, ends in the toast, so no such
			// exception leaves this method.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
