package com.draderen.kygoalbumoffline;

import android.os.Binder;

/**
 * A binder that hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    /**
     * Only a client in the same process receives this object and can call it.
     */
    public T getService() {
        return service;
    }
}
