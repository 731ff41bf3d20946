/*
 * Binder holding its service through a weak reference; a client calls serviceRef.get(), which
 * gives null once the service has been collected.
 */
package com.ixlerel.dev14624.app1091379;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the local services. It holds the service weakly, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
