/*
 * Builds a screen's PlaylistManager from the class named screen plus "_PlaylistManager" in this
 * package. It registers a local receiver for the manager's five reply actions before any intent
 * runs, so every reply is recorded in broadcasts in arrival order. handle calls the protected
 * onHandleIntent by reflection on the calling thread, then idles the main looper so queued replies
 * are delivered. The current playlist and status are reached by reflection, through declared
 * methods matched by signature rather than by name.
 */
package com.mivorio.dev710560.app899058;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Drives one screen's PlaylistManager through its intents and records what it broadcasts. */
final class ManagerHarness {
    static final String P = "com.mivorio.dev710560.app899058.";
    static final String EXTRA = P + "PlaylistManager.extra.";

    final String screen;
    final IntentService manager;
    final List<Intent> broadcasts = new ArrayList<>();
    private final Class<?> type;

    ManagerHarness(String screen) throws Exception {
        this.screen = screen;
        // Class.forName throws if no class follows that naming.
        type = Class.forName(P + screen + "_PlaylistManager");
        manager = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only filters that list that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    Intent intent(String action) {
        return new Intent(P + screen + ".PlaylistManager.action." + action);
    }

    /** Runs the intent as the manager's worker thread would, then delivers the broadcasts. */
    void handle(Intent intent) throws Exception {
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // LocalBroadcastManager delivers through the main looper, so the replies reach broadcasts
        // only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastBroadcast() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Keeps the part after the last dot, e.g. an action ending ".broadcast.PLAYLIST_SAVED"
        // gives "PLAYLIST_SAVED"; throws if nothing has been broadcast.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /** The manager's current playlist, through its static getter or setter. */
    Playlist current() throws Exception {
        return (Playlist) staticMethod(Playlist.class, 0).invoke(null);
    }

    void setCurrent(Playlist playlist) throws Exception {
        staticMethod(void.class, 1).invoke(null, playlist);
    }

    PlaylistStatus status() throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            // The first declared method returning PlaylistStatus and taking one parameter is
            // called statically, with the manager as its argument.
            if (method.getReturnType() == PlaylistStatus.class && method.getParameterCount() == 1) {
                method.setAccessible(true);
                return (PlaylistStatus) method.invoke(null, manager);
            }
        }
        throw new AssertionError("no status getter");
    }

    private Method staticMethod(Class<?> returns, int playlistParameters) {
        for (Method method : type.getDeclaredMethods()) {
            // A method matches if it takes no parameters, or exactly one Playlist; the first
            // static match in getDeclaredMethods order is used.
            boolean takes = method.getParameterCount() == playlistParameters
                    && (playlistParameters == 0 || method.getParameterTypes()[0] == Playlist.class);
            if (java.lang.reflect.Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns && takes) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no static playlist accessor in " + type);
    }

    Playlist seed() {
        // A new playlist built from the screen's package prefix and the screen's "playlist" path.
        return new Playlist.PlaylistExpander(P + screen, screen + "/playlist").build();
    }
}
