package com.mivorio.dev786971.haithamzam.app916758;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services. It holds the service weakly, so a client keeping the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
