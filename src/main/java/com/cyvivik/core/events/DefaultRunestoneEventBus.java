/*
 * Keeps a sorted handler list for each event class and dispatches each posted event in priority
 * order, with registration order breaking ties. register inserts under a lock on that class's list
 * and returns a subscription that removes the handler once and drops the list when it becomes
 * empty. post gathers handlers along the superclass chain and runs the non-monitor ones until a
 * cancellable event is cancelled. It then runs every monitor regardless. Listener exceptions are
 * swallowed, so one failing handler does not stop the rest.
 */
package com.cyvivik.core.events;

import com.cyvivik.core.api.RunestoneEventBus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * In-process event bus. A posted event reaches the handlers registered for its class and for each of
 * its superclasses.
 */
public final class DefaultRunestoneEventBus implements RunestoneEventBus {

  private final ConcurrentHashMap<Class<?>, CopyOnWriteArrayList<Handler<?>>> handlersByType = new ConcurrentHashMap<>();

  /**
   * Example: a HIGH handler registered fifth runs before a NORMAL handler registered third; two
   * NORMAL handlers run in the order they were registered.
   */
  private static final Comparator<Handler<?>> HANDLER_ORDER =
      Comparator.<Handler<?>>comparingInt(h -> prioritySortKey(h.priority))
          .thenComparingLong(h -> h.registrationOrder);

  private final AtomicLong registrationSequence = new AtomicLong(0);

  @Override
  public <E extends Event> Subscription register(Class<E> eventType, EventPriority priority,
      Listener<? super E> listener) {
    Objects.requireNonNull(eventType, "eventType");
    Objects.requireNonNull(priority, "priority");
    Objects.requireNonNull(listener, "listener");

    long order = registrationSequence.incrementAndGet();
    Handler<E> handler = new Handler<>(eventType, priority, castListener(listener), order);

    // Retries when an unsubscribe removed the locked list from the map between computeIfAbsent and
    // the lock, so the handler never lands in a detached list.
    while (true) {
      CopyOnWriteArrayList<Handler<?>> list = handlersByType.computeIfAbsent(eventType,
          k -> new CopyOnWriteArrayList<>());
      synchronized (list) {
        if (handlersByType.get(eventType) != list) {
          continue;
        }
        // Rebuilding from a sorted copy keeps each per-class list in HANDLER_ORDER.
        List<Handler<?>> copy = new ArrayList<>(list);
        copy.add(handler);
        copy.sort(HANDLER_ORDER);
        list.clear();
        list.addAll(copy);
      }
      break;
    }

    AtomicBoolean unsubscribed = new AtomicBoolean(false);
    return () -> {
      // The flag makes a repeated unsubscribe a no-op.
      if (unsubscribed.compareAndSet(false, true)) {
        CopyOnWriteArrayList<Handler<?>> l = handlersByType.get(eventType);
        if (l != null) {
          synchronized (l) {
            l.remove(handler);
            if (l.isEmpty()) {
              // The two-argument remove drops the mapping only if it still points at this list, so
              // a newer list installed by register is left alone.
              handlersByType.remove(eventType, l);
            }
          }
        }
      }
    };
  }

  @Override
  public DispatchContext post(Event event) {
    Objects.requireNonNull(event, "event");
    boolean cancellable = event instanceof CancellableEvent;
    DispatchContextImpl ctx = new DispatchContextImpl(cancellable);

    List<Handler<?>> collected = collectHandlersFor(event.getClass());
    if (collected.isEmpty()) {
      return ctx;
    }

    List<Handler<?>> monitors = new ArrayList<>();
    List<Handler<?>> nonMonitors = new ArrayList<>();
    for (Handler<?> h : collected) {
      if (h.priority == EventPriority.MONITOR) {
        monitors.add(h);
      } else {
        nonMonitors.add(h);
      }
    }

    // Cancellation is checked before each call, so the handler that cancels still finishes and
    // only the later non-monitor handlers are skipped.
    for (Handler<?> h : nonMonitors) {
      if (ctx.isCancelled()) {
        break;
      }
      invokeHandler(h, event, ctx);
    }
    for (Handler<?> h : monitors) {
      invokeHandler(h, event, ctx);
    }
    return ctx;
  }

  /** Walk the superclass chain, merge the handlers found and sort them by priority. */
  private List<Handler<?>> collectHandlersFor(Class<?> eventClass) {
    List<Handler<?>> out = new ArrayList<>();
    // Interfaces are not walked and Object is excluded, so handlers registered for Object.class or
    // for an interface are never reached.
    for (Class<?> c = eventClass; c != null && c != Object.class; c = c.getSuperclass()) {
      CopyOnWriteArrayList<Handler<?>> list = handlersByType.get(c);
      if (list != null && !list.isEmpty()) {
        out.addAll(list);
      }
    }
    if (out.size() > 1) {
      // Merging and then sorting interleaves types: a HIGH handler on a superclass runs before a
      // NORMAL one on the event's own class.
      out.sort(HANDLER_ORDER);
    }
    return out;
  }

  private void invokeHandler(Handler<?> handler, Event event, DispatchContextImpl ctx) {
    try {
      handler.listener.onEvent(event, ctx);
    } catch (Throwable ignored) {
      // isolate listener failures from breaking other subscribers
    }
  }

  private static int prioritySortKey(EventPriority p) {
    return switch (p) {
      case HIGHEST -> 0;
      case HIGH -> 1;
      case NORMAL -> 2;
      case LOW -> 3;
      case LOWEST -> 4;
      case MONITOR -> 5;
    };
  }

  @SuppressWarnings("unchecked")
  private static <E extends Event> Listener<Event> castListener(Listener<? super E> listener) {
    // The cast holds because post only passes a handler events whose class is its subscribed type
    // or a subclass of it.
    return (Listener<Event>) (Listener<?>) listener;
  }

  private static final class Handler<E extends Event> {
    private final Class<?> subscribedType;
    private final EventPriority priority;
    private final Listener<Event> listener;
    private final long registrationOrder;

    private Handler(Class<?> subscribedType, EventPriority priority, Listener<Event> listener,
        long registrationOrder) {
      this.subscribedType = subscribedType;
      this.priority = priority;
      this.listener = listener;
      this.registrationOrder = registrationOrder;
    }
  }

  private static final class DispatchContextImpl implements DispatchContext {

    private final boolean cancellable;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    private DispatchContextImpl(boolean cancellable) {
      this.cancellable = cancellable;
    }

    @Override
    public boolean isCancellable() {
      return cancellable;
    }

    @Override
    public boolean isCancelled() {
      return cancellable && cancelled.get();
    }

    @Override
    public void cancel() {
      if (cancellable) {
        cancelled.set(true);
      }
    }
  }
}
