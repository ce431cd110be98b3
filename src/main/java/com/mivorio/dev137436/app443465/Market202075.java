/*
 * Opens the store page named by a string resource, choosing Amazon, an alternate store or Google
 * Play from the device checks in MarketUtils.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.widget.Toast;

public class Market202075 {

	public void runIntent(Context context) {
		Context applicationContext = context.getApplicationContext();
		String link = applicationContext.getResources().getString(R.string.Market202075_sublink);
		if (MarketUtils.isAmazonDevice()) {
			String asin = MarketUtils.getAmazonId(link);
			if (asin.length() > 0) {
				MarketUtils.openStore(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isAlternateStore()) {
			String fixedLink = MarketUtils.resolveStoreLink(context, link);
			// A null or empty resolved link opens nothing and shows no message.
			if (fixedLink != null && !fixedLink.equals("")) {
				MarketUtils.openStore(context, fixedLink, fixedLink);
			}
		} else {
			String directUrl;
			if (link.startsWith("details?") || link.startsWith("developer?")) {
				directUrl = "http://play.google.com/store/apps/" + link;
			} else if (link.startsWith("dev?")) {
				directUrl = "https://play.google.com/store/apps/" + link;
			} else {
				directUrl = "http://play.google.com/store/" + link;
			}
			MarketUtils.openStore(context, "market://" + link, directUrl);
		}
	}
}
