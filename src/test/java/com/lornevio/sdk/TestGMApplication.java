/*
 * An Application subclass that makes the Google ad-id service refuse to bind, then runs
 * GMApplication's usual start-up.
 */
package com.lornevio.sdk;

import static org.robolectric.Shadows.shadowOf;

/** The app as the tests run it (robolectric.properties): on a device without Google Play services. */
public class TestGMApplication extends GMApplication {
    @Override
    public void onCreate() {
        // Robolectric accepts any binding and never connects it, so Facebook's ad-id lookup would wait
        // forever, holding a thread and, in its event queue, a lock. Such a device refuses the binding.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Runs after the declaration, so every binding made during start-up already meets the
        // refusal.
        super.onCreate();
    }
}
