package com.mivorio.dev710560.app899058;

import android.app.Application;
import android.content.Context;

/** Gives helpers that no caller hands a Context the application's. */
public class MivorioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Null until onCreate runs, so get() called before then returns null.
        context = getApplicationContext();
    }

    public static Context get() {
        return context;
    }
}
