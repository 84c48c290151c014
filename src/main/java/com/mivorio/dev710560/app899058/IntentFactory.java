package com.mivorio.dev710560.app899058;

import android.net.Uri;

/** Makes the Uris that the Website screens hand to other apps. */
public final class IntentFactory {

    private IntentFactory() {
    }

    /** The flags only tag the kind of link; the Uri is handed on unchanged. */
    public static Uri prepare(Uri uri, int flags) {
        return uri;
    }

    /** An http(s) Uri for a browser; a link without a scheme gets http://. */
    public static Uri toExternalUri(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return Uri.parse("http://" + uri);
        }
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return uri;
        }
        // Any other scheme, such as mailto, throws.
        throw new IllegalArgumentException("Not a web address: " + uri);
    }
}
