/*
 * Immutable event value holding an optional integer code, a required payload and a required
 * priority, with equality and hashing built on all three.
 */
package event;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Priority;

final class EventImpl extends Event<Object> {
  private final Integer code;
  private final Object payload;
  private final Priority priority;

  /**
   * Payload is checked before priority, so when both are null the exception names the payload,
   * while code may be null.
   */
  EventImpl(Integer code, Object payload, Priority priority) {
    this.code = code;
    if (payload != null) {
      this.payload = payload;
      if (priority != null) {
        this.priority = priority;
        return;
      }
      throw new NullPointerException("Null priority");
    }
    throw new NullPointerException("Null payload");
  }

  public Integer getCode() {
    return this.code;
  }

  public Object getPayload() {
    return this.payload;
  }

  public Priority getPriority() {
    return this.priority;
  }

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    // Accepts any Event and compares through its getters, so this can equal another Event
    // implementation that holds the same values.
    if (!(obj instanceof Event)) {
      return false;
    }
    Event event = (Event) obj;
    Integer code = this.code;
    return (code == null ? event.getCode() == null : code.equals(event.getCode())) && this.payload.equals(event.getPayload()) && this.priority.equals(event.getPriority());
  }

  public int hashCode() {
    Integer code = this.code;
    // Mixes the components with 1000003 in the same order equals compares them, and a null code
    // contributes 0.
    return (((((code == null ? 0 : code.hashCode()) ^ 1000003) * 1000003) ^ this.payload.hashCode()) * 1000003) ^ this.priority.hashCode();
  }

  public String toString() {
    return "Event{code=" + this.code + ", payload=" + this.payload + ", priority=" + this.priority + "}";
  }
}
