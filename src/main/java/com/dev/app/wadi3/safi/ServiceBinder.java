package com.dev.app.wadi3.safi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a bound service hands to its clients; they reach the service through the reference.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
