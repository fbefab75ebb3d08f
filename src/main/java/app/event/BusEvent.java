package app.event;

import android.os.Bundle;

/**
 * An event posted on the app's EventBus: a type code, an optional payload and optional extras.
 */
public class BusEvent {

    private final Object data;
    private final int type;
    private Bundle bundle;

    public BusEvent(int type) {
        this(null, type);
    }

    public BusEvent(Object data, int type) {
        this.data = data;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getEventType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public Object getObject() {
        return data;
    }

    public Object getPayload() {
        return data;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getArgs() {
        return bundle;
    }

    @Override
    public String toString() {
        return "BusEvent{type=" + type + ", data=" + data + '}';
    }
}
