/*
 * Replaces Robolectric's ServiceWorkerController.getInstance() with an anonymous controller that
 * reports null settings and ignores any client it is given, so the bridge's service worker setup
 * can run under Robolectric.
 */
package com.lanbezo.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host gap of Robolectric, not app code: its ServiceWorkerController.getInstance() throws. This
 * one takes the client that Capacitor's Bridge hands it and drops it: there is no service worker to serve.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // A new instance is made on every call and keeps no state, so a later
        // getServiceWorkerWebSettings() still returns null after a client was set.
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
