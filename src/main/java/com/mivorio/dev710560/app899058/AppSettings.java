package com.mivorio.dev710560.app899058;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's name and the user's settings. */
public final class AppSettings {

    private AppSettings() {
    }

    /** The app's label; index is ignored. */
    public static String getAppName(Context context, int index) {
        // The label comes from the manifest through the package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The chosen theme, 0 unless set. */
    public static int getThemeIndex(Context context) {
        // Read from the default shared preferences. A missing key gives 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("theme_index", 0);
    }
}
