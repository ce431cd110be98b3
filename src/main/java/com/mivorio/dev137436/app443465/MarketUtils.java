/*
 * Builds and opens store links. getId pulls the id out of a Play-style sublink. That id is then
 * mapped to an Amazon Appstore path, filled into the alternate-store template, or the link is
 * opened through openStore with a browser fallback.
 */
package com.mivorio.dev137436.app443465;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links shared by Market202075 and Market55191. A sublink is a Play path such as
 * "details?id=PACKAGE", "developer?id=NAME" or "dev?id=NUMBER".
 */
final class MarketUtils {

    /**
     * Link template of the alternate store this build is published in ("%s" takes the id of the
     * sublink), or empty when the build is for Google Play / Amazon.
     */
    static String alternateStoreLink = "";

    private MarketUtils() {
    }

    /** Fire tablets and Fire TV report "Amazon" as manufacturer; they have no Play Store. */
    static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon Appstore path for a Play sublink (after amzn://apps/ or .../gp/mas/dl/), or ""
     * when the sublink has no Amazon counterpart (a numeric dev? page, a collection, no id).
     */
    static String getAmazonId(String sublink) {
        String id = getId(sublink);
        if (id.length() == 0) {
            return "";
        }
        // Example: "details?id=com.example.app" yields "android?p=com.example.app".
        if (sublink.startsWith("details?")) {
            return "android?p=" + id;
        }
        if (sublink.startsWith("developer?")) {
            // Developer names can contain spaces, so the name is encoded first: "developer?id=Some
            // Dev" yields "android?s=Some%20Dev&showAll=1".
            return "android?s=" + Uri.encode(id) + "&showAll=1";
        }
        return "";
    }

    static boolean isAlternateStore() {
        return alternateStoreLink.length() > 0;
    }

    /** The alternate store's link for a sublink; the app's own page when the sublink has no id. */
    static String resolveStoreLink(Context context, String sublink) {
        // Returns null, not an empty string, when no template is set.
        if (!isAlternateStore()) {
            return null;
        }
        String id = getId(sublink);
        // With the template "store/%s" and the sublink "developer?id=X", this gives "store/X". A
        // sublink without an id falls back to this app's package name.
        return String.format(alternateStoreLink, id.length() > 0 ? id : context.getPackageName());
    }

    /**
     * Opens uri in the app that handles it (a store app), else fallbackUrl in a browser; a toast
     * when neither can be opened.
     */
    static void openStore(Context context, String uri, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // When nothing on the device handles the store URI, the fallback web URL is tried instead.
        // If that also has no handler, the catch below shows a toast.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
        }
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static String getId(String sublink) {
        // Prefixing a scheme lets Uri parse the query string. A missing id gives "", so callers
        // test its length rather than null.
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id != null ? id : "";
    }
}
