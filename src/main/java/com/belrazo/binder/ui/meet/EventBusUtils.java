/*
 * Wraps the process-wide default greenrobot EventBus in static helpers and defines the event
 * classes posted on it. Each event keeps an int code fixed at construction and an optional
 * payload, and subclasses add public value fields. post hands any object to the bus, which routes
 * it by its type, so subscribers choose an event class and then tell events apart by getEventCode.
 * register records each subscriber in a static list, and unregister acts only on objects in that
 * list.
 */
package com.belrazo.binder.ui.meet;

import java.util.ArrayList;

import app.model2.SessionRoster;

import org.greenrobot.eventbus.EventBus;

public final class EventBusUtils
{
    /**
     * Base of every event here: the code is fixed by the constructor and the payload starts null
     * until setPayload is called.
     */
    private static class BaseEvent
    {

        public int getEventCode()
        {
            return eventCode;
        }

        public Object getPayload()
        {
            return payload;
        }

        // The names other listeners read the code and payload under.
        public int getType()
        {
            return getEventCode();
        }

        public int getId()
        {
            return getEventCode();
        }

        public Object getData()
        {
            return getPayload();
        }

        /**
         * The only way to set the payload; the code itself has no setter.
         */
        public void setPayload(Object payload)
        {
            this.payload = payload;
        }

        private int eventCode;
        private Object payload;

        protected BaseEvent(int eventCode)
        {
            this.eventCode = eventCode;
        }
    }

    public static class EmptyEvent extends BaseEvent
    {

        public EmptyEvent(int eventCode)
        {
            super(eventCode);
        }
    }

    public static class ObjectEvent extends BaseEvent
    {

        public Object value;

        public ObjectEvent(int eventCode)
        {
            super(eventCode);
        }
    }

    public static class SimpleEvent extends BaseEvent
    {

        public SimpleEvent(int eventCode)
        {
            super(eventCode);
        }
    }

    /**
     * Its constructor is protected, so only code in this package or a subclass can create one,
     * unlike the other events.
     */
    public static class PairEvent extends BaseEvent
    {

        public Object first;
        public Object second;

        protected PairEvent(int eventCode)
        {
            super(eventCode);
        }
    }

    public static class QuadEvent extends BaseEvent
    {

        public Object first;
        public Object second;
        public Object third;
        public Object fourth;

        public QuadEvent(int eventCode)
        {
            super(eventCode);
        }
    }

    public static class SessionEvent extends BaseEvent
    {

        public SessionRoster session;
        public Object extra;

        public SessionEvent(int eventCode)
        {
            super(eventCode);
        }
    }

    public static class TwoValueEvent extends BaseEvent
    {

        public Object first;
        public Object second;

        public TwoValueEvent(int eventCode)
        {
            super(eventCode);
        }
    }

    /** The meeting's recording state changed (1281); the payload is the new state. */
    public static class RecordingEvent extends BaseEvent
    {

        public RecordingEvent(int eventCode)
        {
            super(eventCode);
        }
    }

    /** A note was posted in the meeting (2306); the payload is the note. */
    public static class NoteEvent extends BaseEvent
    {

        public NoteEvent(int eventCode)
        {
            super(eventCode);
        }
    }

    public static class ValueEvent extends BaseEvent
    {

        public Object value;

        public ValueEvent(int eventCode)
        {
            super(eventCode);
        }
    }

    private static EventBus getEventBus()
    {
        return eventBus;
    }

    /**
     * greenrobot delivers to subscriber methods whose parameter type matches the posted object, so
     * posting a plain object reaches none of the listeners for these event classes.
     */
    public static void post(Object event)
    {
        getEventBus().post(event);
    }

    public static void register(Object subscriber)
    {
        // Skips objects already in the local list, and any object the bus already holds,
        // so repeat calls register once.
        if(!registeredObjects.contains(subscriber) && !getEventBus().isRegistered(subscriber))
        {
            getEventBus().register(subscriber);
            registeredObjects.add(subscriber);
        }
    }

    /**
     * An object registered on the bus by any other code is not in registeredObjects, so this call
     * leaves it registered.
     */
    public static void unregister(Object subscriber)
    {
        if(registeredObjects.contains(subscriber))
        {
            getEventBus().unregister(subscriber);
            registeredObjects.remove(subscriber);
        }
    }

    /**
     * EventBus.getDefault() is shared by the whole process, so other code using the default bus
     * sees the same subscribers and events.
     */
    private static final EventBus eventBus = EventBus.getDefault();
    /**
     * Membership uses equals, and contains and remove scan the list, so their cost grows with the
     * number of registered subscribers.
     */
    private static ArrayList<Object> registeredObjects = new ArrayList<Object>();

}
