/*
 * A Binder that holds only a weak reference to the service it was created with, which code in this
 * package reads through serviceReference.
 */
package com.mivorio.dev137436.app443465;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the activity that binds it. The reference is weak, so a connection
 * kept by a finished activity does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
