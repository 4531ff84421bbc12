package com.mivorio.dev686881.app884088;

import android.os.Binder;

import java.lang.ref.WeakReference;

class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
