// Stand-in: Paper LifecycleEventType (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.plugin.lifecycle.event.types;

/** Names a lifecycle event; O is the owner type, E the event handed to handlers, C unused here. */
public final class LifecycleEventType<O, E, C> {
    private final String name;

    LifecycleEventType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
