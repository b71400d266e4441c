package app.messaging;

import static org.junit.Assert.*;

import org.junit.Test;

public class MessageTest {
	@Test
	public void ofWrapsThePayloadAtTheHighestPriority() {
		Object payload = new Object();
		Message message = Message.of(payload);
		assertSame(payload, message.getPayload());
		assertEquals(Priority.HIGHEST, message.getPriority());
		assertNull(message.getCode());
	}
}
