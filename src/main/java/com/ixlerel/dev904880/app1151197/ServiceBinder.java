/*
 * A Binder a local service returns from onBind, holding the service only through a weak reference
 * so a bound client can reach it.
 */
package com.ixlerel.dev904880.app1151197;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the local service itself, without keeping a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * Clients must check for null, since the reference is cleared once the service is collected.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
