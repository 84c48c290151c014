package com.mivorio.dev710560.app899058;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service, held weakly, so get() may return null. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Weak, so a bound client does not keep the service alive.
        serviceRef = new WeakReference<>(service);
    }
}
