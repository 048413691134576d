package event;

public abstract class Event {
  public abstract Integer getCode();

  public abstract Object getPayload();

  public abstract Priority getPriority();
}
