/*
 * Carries one event on the app's EventBus: the type code is fixed at construction, while payload,
 * Bundle, extra and target can be set later. Most getters are aliases: getType, getCode,
 * getAction, getEventType and getEventId all return the type; getData, getObject, getPayload and
 * getSource return the payload, which setObject and setSource both replace; getBundle, getArgs and
 * getExtras share one Bundle.
 */
package app.event;

import android.os.Bundle;

/**
 * An event posted on the app's EventBus: a type code, an optional payload and optional extras.
 */
public class BusEvent {

    private Object data;
    private final int type;
    private Bundle bundle;
    private Object extra;
    private Object target;

    /**
     * Leaves the payload null; it can be filled in afterwards through setObject or setSource.
     */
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

    public int getCode() {
        return type;
    }

    public int getAction() {
        return type;
    }

    public int getEventType() {
        return type;
    }

    public int getEventId() {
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

    public void setObject(Object data) {
        this.data = data;
    }

    public Object getSource() {
        return data;
    }

    public void setSource(Object source) {
        this.data = source;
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

    public Bundle getExtras() {
        return bundle;
    }

    public void setExtras(Bundle bundle) {
        this.bundle = bundle;
    }

    /** A second value carried next to the payload (a new title...). */
    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    /** The object the event asks to open. */
    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    @Override
    public String toString() {
        // Only the type and payload appear here; bundle, extra and target are left out of the
        // text.
        return "BusEvent{type=" + type + ", data=" + data + '}';
    }
}
