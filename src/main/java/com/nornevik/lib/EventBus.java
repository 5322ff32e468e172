package com.nornevik.lib;

import com.squareup.otto.Bus;

/**
 * The app's one event bus (events are posted on the main thread).
 */
public class EventBus extends Bus {

    private static EventBus sInstance;

    private EventBus() {
        super("nornevik");
    }

    public static synchronized EventBus getInstance() {
        if (sInstance == null) {
            sInstance = new EventBus();
        }
        return sInstance;
    }
}
