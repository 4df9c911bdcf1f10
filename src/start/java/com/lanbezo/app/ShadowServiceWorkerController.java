package com.lanbezo.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host gap of Robolectric, not app code: its ServiceWorkerController.getInstance() throws. This
 * one keeps the client that Capacitor's Bridge hands it; there is no service worker to serve.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    static ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient value) { client = value; }
        };
    }
}
