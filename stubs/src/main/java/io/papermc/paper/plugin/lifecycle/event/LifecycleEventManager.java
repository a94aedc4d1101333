// Stand-in: Paper LifecycleEventManager (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** Lets an owner (a plug-in) hook lifecycle events such as command registration. */
public interface LifecycleEventManager<O> {
    <E> void registerEventHandler(LifecycleEventType<? super O, ? extends E, ?> eventType,
            LifecycleEventHandler<? super E> handler);
}
