package com.mivorio.dev710560.app899058;

import android.net.Uri;

/** Tests and display forms of the links a Website screen handles. */
public final class UriUtils {

    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    /** A link to another screen of this app. */
    public static boolean isInternalUri(Uri uri) {
        // The comparison is case-sensitive, so any other spelling of the scheme does not count as
        // internal.
        return "mivorio".equals(uri.getScheme());
    }

    public static String getDisplayText(Uri uri) {
        return uri.toString();
    }

    /** Trimmed, and shortened with an ellipsis past 60 characters. */
    public static String formatDisplayText(String text) {
        String trimmed = text.trim();
        if (trimmed.length() > MAX_DISPLAY_LENGTH) {
            // Keeps 59 characters and adds the ellipsis, so a shortened text is exactly 60
            // characters long.
            return trimmed.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
        }
        return trimmed;
    }

    /** tel: with only the digits and plus signs of the number. */
    public static Uri normalizeTel(Uri uri) {
        // Letters, spaces and punctuation are all dropped. For example, tel:+1 (555) 010-9999
        // becomes tel:+15550109999.
        return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceAll("[^0-9+]", ""));
    }

    /** The app's own bundled pages stay in the WebView. */
    public static boolean shouldLoadInWebView(Uri uri) {
        // A prefix match only, so any other file: path returns false.
        return uri.toString().startsWith("file:///android_asset/");
    }
}
