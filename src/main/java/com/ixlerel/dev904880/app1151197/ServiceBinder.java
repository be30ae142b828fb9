package com.ixlerel.dev904880.app1151197;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the local service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
