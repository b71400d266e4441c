package app.heartbeat;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.components.ComponentContainer;
import app.heartbeat.HeartbeatService.HeartbeatType;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatControllerTest {

    /** A caller's container holding the given context, or none. */
    private static ComponentContainer container(Context context) {
        return new ComponentContainer() {
            public <T> T get(Class<T> type) {
                return type == Context.class ? type.cast(context) : null;
            }

            public <T> Set<T> setOf(Class<T> type) {
                return Collections.emptySet();
            }
        };
    }

    @Test
    public void checkHeartbeatGivesEachHeartbeatOnceADay() {
        Context context = RuntimeEnvironment.getApplication();
        HeartbeatService service = (HeartbeatService) HeartbeatController.getComponent().create(container(context));
        assertEquals(HeartbeatType.COMBINED, service.checkHeartbeat("a"));
        assertEquals(HeartbeatType.NONE, service.checkHeartbeat("a"));
        assertEquals(HeartbeatType.SDK, service.checkHeartbeat("b"));
        // The last global heartbeat, as the preferences keep it, was two days ago.
        context.getSharedPreferences("HeartbeatStore", Context.MODE_PRIVATE).edit().putLong("global", System.currentTimeMillis() - 48L * 3600 * 1000).commit();
        assertEquals(HeartbeatType.GLOBAL, service.checkHeartbeat("a"));
    }
}
