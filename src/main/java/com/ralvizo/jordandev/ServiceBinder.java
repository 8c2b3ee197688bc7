package com.ralvizo.jordandev;

import android.app.Service;
import android.os.Binder;

/**
 * Gives a client bound in this process the service itself.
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
