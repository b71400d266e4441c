package app.messaging;

import static org.junit.Assert.*;

import org.junit.Test;

public class Message2Test {
	@Test
	public void ofWrapsThePayloadAtTheHighestPriority() {
		Object payload = new Object();
		Message2 message = Message2.of(payload);
		assertSame(payload, message.getPayload());
		assertEquals(Priority.HIGHEST, message.getPriority());
		assertNull(message.getCode());
	}
}
