package com.wellemex.amritmaan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to bound clients so they can reach the service object itself. The reference is weak, so
 * a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
