package app.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Events wait here until flush hands them, in order, to the target; with no target yet they keep
 * waiting.
 */
public final class EventQueue {
    public final List<Object> events = new ArrayList<>();
    public Consumer<Object> target;

    public void flush() {
        if (this.target == null) {
            return;
        }
        List<Object> pending = new ArrayList<>(this.events);
        this.events.clear();
        pending.forEach(this.target);
    }
}
