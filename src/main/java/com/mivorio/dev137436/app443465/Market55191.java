/*
 * Opens the app's store page by reading a sub-link string resource and choosing one of three
 * routes from MarketUtils checks. The Amazon and alternate-store routes first turn the sub-link
 * into a direct link, while the default route builds a market: URI with a Play Store web link as
 * the fallback.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.widget.Toast;

public class Market55191 {
	public void runIntent( Context context ) {
        String subLink = context.getApplicationContext().getResources().getString( R.string.Market55191_sublink );
        if ( MarketUtils.isAmazonDevice() ) {
            String directLink = MarketUtils.getAmazonId( subLink );
            // An empty id shows a short toast instead of opening anything.
            if (directLink.length() > 0) {
                MarketUtils.openStore( context, "amzn://apps/" + directLink, "http://www.amazon.com/gp/mas/dl/" + directLink );
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if ( MarketUtils.isAlternateStore() ) {
            String directLink = MarketUtils.resolveStoreLink( context, subLink );
            // A null or empty resolved link does nothing and shows no message.
            if ( directLink != null && !directLink.equals( "" ) ) {
                MarketUtils.openStore( context, directLink, directLink );
            }
        } else {
            String scheme = "market";
            String path = subLink;
            String backupLink;
            if ( subLink.startsWith("details?") || subLink.startsWith("developer?") ) {
                backupLink = "http://play.google.com/store/apps/" + path;
            } else if ( subLink.startsWith("dev?") ) {
                backupLink = "https://play.google.com/store/apps/" + path;
            } else {
                backupLink = "http://play.google.com/store/" + path;
            }
            MarketUtils.openStore( context, scheme + "://" + path, backupLink );
        }
	}
}
