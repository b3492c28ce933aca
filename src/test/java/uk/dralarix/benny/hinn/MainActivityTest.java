/*
 * Drives MainActivity's store buttons under different device manufacturers and package manager
 * setups. Each test checks which view URI a click starts or, when none starts, whether a toast
 * explains it; a last test checks how Glide is set to decode.
 */
package uk.dralarix.benny.hinn;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application application = RuntimeEnvironment.getApplication();

  /** Clicks a launcher button and returns the URI it viewed, or null. */
  private String click(int button) {
    // Each call builds a fresh activity, and getNextStartedActivity consumes the recorded intent,
    // so a call sees only the intent its own click started.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.findViewById(button).performClick();
    Intent started = shadowOf(application).getNextStartedActivity();
    if (started == null) return null;
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    return started.getDataString();
  }

  @Test
  public void buttonsOpenTheStorePages() {
    assertEquals("market://details?id=uk.dralarix.benny.hinn", click(R.id.app_store_button));
    assertEquals("market://developer?id=Dralarix", click(R.id.developer_apps_button));
  }

  @Test
  public void amazonDevicesUseAmazonsStore() {
    // With this manufacturer the product link uses another store scheme and the developer link has
    // no counterpart, so nothing starts and the failure toast appears.
    ShadowBuild.setManufacturer("amazon");
    assertEquals("amzn://apps/android?p=uk.dralarix.benny.hinn", click(R.id.app_store_button));
    assertNull(click(R.id.developer_apps_button));
    assertEquals(application.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void devicesWithTheirOwnStoreUseIt() {
    // Here the developer button also starts nothing, but unlike the case above it shows no toast.
    ShadowBuild.setManufacturer("HUAWEI");
    assertEquals("appmarket://details?id=uk.dralarix.benny.hinn", click(R.id.app_store_button));
    assertNull(click(R.id.developer_apps_button));
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void theWebPageOpensWhenNoStoreAppHandlesTheLink() {
    String web = "http://play.google.com/store/apps/details?id=uk.dralarix.benny.hinn";
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf(application.getPackageManager())
        .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
    // From here on, starting an activity that no resolver matches throws. The market: link
    // therefore fails and only the registered web URL opens, while the developer link has no web
    // fallback registered and ends in the toast.
    shadowOf(application).checkActivities(true);

    assertEquals(web, click(R.id.app_store_button));
    assertNull(click(R.id.developer_apps_button));
    assertEquals(application.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void glideDecodesAsArgb8888() {
    Glide glide = Glide.get(application);
    // Reads Glide's private decodeFormat field through reflection.
    assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
  }
}
