package com.mivorio.dev710560.app899058;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of running the app's services under Robolectric, which only records what is
 * started: binds the screens to one AudioService (and, withCache, one AudioCacheService), and
 * hands every started intent to its service (an IntentService's work runs here, on the calling
 * thread).
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final List<Intent> delivered = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();

    ServiceHost() {
        audioService = (AudioService) service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    /** Binds the screens to one AudioCacheService as well. */
    ServiceHost withCache() {
        Intent bind = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service(AudioCacheService.class).onBind(bind));
        return this;
    }

    Service service(Class<?> type) {
        return services.computeIfAbsent(type, t -> Robolectric.buildService(t.asSubclass(Service.class)).create().get());
    }

    /** Delivers the started intents until none is left, then runs what the main thread has queued. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            delivered.add(started);
            try {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                Service service = service(type);
                if (service instanceof IntentService && !String.valueOf(started.getAction()).endsWith("CANCEL")) {
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, started);
                } else {
                    service.onStartCommand(started, 0, delivered.size());
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
