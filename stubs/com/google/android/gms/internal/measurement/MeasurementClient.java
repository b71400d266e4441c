/*
 * Stand-in for the analytics (measurement) service client of Google Play services, which cannot be
 * had here. It sends nothing anywhere: it keeps what it is handed, so that a caller can see it.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.measurement.EventListenerBase;

public class MeasurementClient {
	/** One entry a logEvent call: origin, name and parameters. */
	public final List<Object[]> events = new ArrayList<>();
	public final List<EventListenerBase> listeners = new ArrayList<>();

	public void logEvent(String origin, String name, Bundle params) {
		this.events.add(new Object[] {origin, name, params});
	}

	public void registerListener(EventListenerBase listener) {
		this.listeners.add(listener);
	}
}
