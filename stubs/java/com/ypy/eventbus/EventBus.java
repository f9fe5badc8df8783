/*
 * Stand-in for the EventBus 2 API under the com.ypy.eventbus package, which no registry serves.
 * It hands every call on to de.greenrobot:eventbus 2.4.0, which keeps the same conventions
 * (subscribers' public onEvent / onEventMainThread / onEventBackgroundThread / onEventAsync methods).
 */
package com.ypy.eventbus;

public class EventBus {
    private static final EventBus DEFAULT = new EventBus(de.greenrobot.event.EventBus.getDefault());

    private final de.greenrobot.event.EventBus bus;

    private EventBus(de.greenrobot.event.EventBus bus) {
        this.bus = bus;
    }

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public void post(Object event) {
        bus.post(event);
    }
}
