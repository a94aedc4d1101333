// Stand-in: Paper LifecycleEventHandler (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.plugin.lifecycle.event.handler;

/** Code run when a lifecycle event happens. */
@FunctionalInterface
public interface LifecycleEventHandler<E> {
    void run(E event);
}
