/*
 * Local Binder carrying a weak reference to a service; clients call serviceRef.get() and must
 * handle null.
 */
package com.Talrivia.jennie.solo.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients. It holds the service weakly, so a client that outlives the
 * service reads null from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        serviceRef = new WeakReference<>(service);
    }
}
