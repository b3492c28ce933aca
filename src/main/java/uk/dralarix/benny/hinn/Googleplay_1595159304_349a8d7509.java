/*
 * Reads a sublink from a string resource and opens it in one store only. The Amazon and
 * alternate-store branches each return early, and Google Play is the default path.
 */
package uk.dralarix.benny.hinn;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1595159304_349a8d7509 {
    public void runIntent(Context context) {

        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1595159304_349a8d7509_sublink);

        if (StoreLauncher.isAmazonStore()) {
            String amazonSublink = StoreLauncher.toAmazonSublink(sublink);
            // The sublink after Amazon conversion may be empty; then a toast replaces opening a
            // link.
            if (amazonSublink.length() > 0 )
                StoreLauncher.openStoreLink(context, "amzn://apps/"+amazonSublink, "http://www.amazon.com/gp/mas/dl/"+amazonSublink);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            return;
        } else if (StoreLauncher.isAlternateStore()) {
            String alternateLink = StoreLauncher.getAlternateStoreLink(context,sublink);
            // A null or empty alternate link is ignored silently and nothing is opened.
            if (alternateLink != null && !alternateLink.equals(""))
                StoreLauncher.openStoreLink(context, alternateLink, alternateLink);
            return;
        }

        StoreLauncher.openStoreLink(context, "market://" + sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" : (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + sublink);

    }
}
