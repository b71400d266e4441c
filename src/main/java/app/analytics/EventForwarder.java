/*
 * Passes analytics events and listener registrations straight through to the MeasurementClient
 * given at construction. EventListener adds nothing to EventListenerBase and only gives callers a
 * type under this class.
 */
package app.analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.MeasurementClient;

import app.measurement.EventListenerBase;

public class EventForwarder {
    public interface EventListener extends EventListenerBase {
    }

    private final MeasurementClient service;

    public EventForwarder(MeasurementClient service) {
        this.service = service;
    }

    public void logEvent(String eventType, String eventName, Bundle params) {
        service.logEvent(eventType, eventName, params);
    }

    public void registerListener(EventListener listener) {
        service.registerListener(listener);
    }
}
