// Stand-in: Paper LifecycleEvents (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

/** The lifecycle events a plug-in can hook. */
public final class LifecycleEvents {
    public static final LifecycleEventType<Object, ReloadableRegistrarEvent<Commands>, Object> COMMANDS =
            new LifecycleEventType<>("commands");

    private LifecycleEvents() {
    }
}
