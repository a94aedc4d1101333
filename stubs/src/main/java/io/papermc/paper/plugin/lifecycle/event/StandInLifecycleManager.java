// Stand-in: Paper's lifecycle manager implementation (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

/** Runs a COMMANDS handler at once against the server's Commands registrar. */
public class StandInLifecycleManager<O> implements LifecycleEventManager<O> {
    private final Commands commands;

    public StandInLifecycleManager(Commands commands) {
        this.commands = commands;
    }

    @Override
    public <E> void registerEventHandler(LifecycleEventType<? super O, ? extends E, ?> eventType,
            LifecycleEventHandler<? super E> handler) {
        if (eventType != LifecycleEvents.COMMANDS) {
            throw new IllegalArgumentException("Unknown lifecycle event: " + eventType.name());
        }
        ReloadableRegistrarEvent<Commands> event = () -> commands;
        @SuppressWarnings("unchecked")
        E typed = (E) event;
        // Runs just once, right away; Paper reruns it whenever commands are rebuilt.
        handler.run(typed);
    }
}
