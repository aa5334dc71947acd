/*
 * Hands bound clients the service through a weak reference, so holding the binder does not keep
 * the service reachable.
 */
package com.mivorio.dev900778.app1067547;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What the app's services return from onBind: a reference to the service, for clients in this
 * process.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
