package com.cyvivik.core.api;

import java.util.Objects;

/**
 * Core event/effect bus contract for RunestoneCore subsystems.
 */
public interface RunestoneEventBus {

    /** Marker interface for RunestoneCore events. */
    interface Event {
        /**
         * The default name is the simple class name, so anonymous event classes give an empty
         * name.
         */
        default String eventName() { return getClass().getSimpleName(); }
    }

    /** Marker for events that can be cancelled by listeners. */
    interface CancellableEvent extends Event {}

    /** Ordered invocation priority. */
    enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST, MONITOR }

    /** Call-scoped dispatch context allowing cancellation. */
    interface DispatchContext {
        boolean isCancellable();
        boolean isCancelled();
        void cancel();
    }

    /** Typed listener. */
    @FunctionalInterface
    interface Listener<E extends Event> {
        void onEvent(E event, DispatchContext ctx);
    }

    /** Unregister handle. */
    interface Subscription extends AutoCloseable {
        void unsubscribe();
        /**
         * This makes a subscription usable in try-with-resources, which unsubscribes when the
         * block exits.
         */
        @Override default void close() { unsubscribe(); }
    }

    /**
     * Registers a listener for events of a certain type.
     *
     * @param eventType the event class to listen for
     * @param priority invocation priority
     * @param listener handler invoked with a {@link DispatchContext}
     * @return subscription for optional unsubscription
     */
    <E extends Event> Subscription register(Class<E> eventType, EventPriority priority, Listener<? super E> listener);

    /**
     * Registers a listener at NORMAL priority.
     */
    default <E extends Event> Subscription register(Class<E> eventType, Listener<? super E> listener) {
        // This registers at NORMAL, between HIGH and LOW.
        return register(eventType, EventPriority.NORMAL, listener);
    }

    /**
     * Posts an event to all registered listeners.
     *
     * @param event event instance to broadcast
     * @return dispatch context containing cancellation state
     */
    DispatchContext post(Event event);

    /**
     * Convenience to post and return whether any listener cancelled the event.
     */
    default boolean postAndCheckCancelled(Event event) {
        // A null event fails fast here before it reaches the bus.
        Objects.requireNonNull(event, "event");
        return post(event).isCancelled();
    }
}
