package com.torvevio.cheba.malak.app.zrikaphone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. The weak reference keeps a client's binding from
 * holding a destroyed service in memory.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
