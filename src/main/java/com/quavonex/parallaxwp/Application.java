/*
 * Creates the process-wide Otto bus, shared through a static field, and plants Timber's debug
 * logging tree when the app starts.
 */
package com.quavonex.parallaxwp;

import com.squareup.otto.Bus;

import timber.log.Timber;

public class Application extends android.app.Application {

    public static Bus bus = new Bus();

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
    }
}
