package com.dorrizo.newsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; it gives them the service object itself.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    LocalBinder(final T service) {
        serviceReference = new WeakReference<>(service);
    }
}
