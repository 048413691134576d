/*
 * Checks EventImpl's value rules. Events are equal when code, payload and priority match. A null
 * code differs from 0 in both directions yet hashes the same. Events are not equal to one with a
 * different payload or to another type. toString has a fixed form, and a null payload or priority
 * throws a NullPointerException naming that field.
 */
package event;

import com.google.android.datatransport.Priority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class EventImplTest {
    @Test
    public void equalityHashTextAndNullChecks() {
        EventImpl event = new EventImpl(null, "p", Priority.DEFAULT);
        assertEquals(event, new EventImpl(null, "p", Priority.DEFAULT));
        assertEquals(event.hashCode(), new EventImpl(null, "p", Priority.DEFAULT).hashCode());
        assertNotEquals(event, new EventImpl(0, "p", Priority.DEFAULT));
        assertNotEquals(new EventImpl(0, "p", Priority.DEFAULT), event);
        assertEquals(event.hashCode(), new EventImpl(0, "p", Priority.DEFAULT).hashCode());
        assertNotEquals(event, new EventImpl(null, "q", Priority.DEFAULT));
        assertNotEquals(event, "p");
        assertEquals("Event{code=1, payload=p, priority=DEFAULT}", new EventImpl(1, "p", Priority.DEFAULT).toString());
        // Payload and priority are both null here and the payload message comes out, so payload is
        // checked first.
        assertEquals("Null payload", assertThrows(NullPointerException.class, () -> new EventImpl(1, null, null)).getMessage());
        assertEquals("Null priority", assertThrows(NullPointerException.class, () -> new EventImpl(1, "p", null)).getMessage());
    }
}
