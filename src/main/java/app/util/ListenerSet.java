package app.util;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Listeners of a DeferredDispatcher. add is true only for a new listener; iteration works on a
 * snapshot, so listeners may be added or removed meanwhile.
 */
class ListenerSet<T> extends CopyOnWriteArraySet<T> {
}
