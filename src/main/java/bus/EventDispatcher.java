package bus;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's event bus (EventBus's default bus): screens post events and register for them.
 */
public final class EventDispatcher {
    private EventDispatcher() {
    }

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }

    public static EventBus getDefault() {
        return EventBus.getDefault();
    }
}
