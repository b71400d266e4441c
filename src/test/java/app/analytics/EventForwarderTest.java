package app.analytics;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.MeasurementClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventForwarderTest {
	@Test
	public void handsEventsAndListenersToTheClient() {
		MeasurementClient client = new MeasurementClient();
		EventForwarder forwarder = new EventForwarder(client);
		Bundle params = new Bundle();
		params.putString("screen", "home");
		EventForwarder.EventListener listener = new EventForwarder.EventListener() { };
		forwarder.logEvent("app", "screen_view", params);
		forwarder.registerListener(listener);
		assertArrayEquals(new Object[] {"app", "screen_view", params}, client.events.get(0));
		assertEquals(List.of(listener), client.listeners);
	}
}
