package event;

public enum Priority {
  DEFAULT
}
