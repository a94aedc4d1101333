// Stand-in: Bukkit Event (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event;

/** Something that happened; listeners registered on its HandlerList are called by the plugin manager. */
public abstract class Event {
    private final boolean async;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }

    public final boolean isAsynchronous() { return async; }

    /** The outcome of an event with a result. */
    public enum Result { DENY, DEFAULT, ALLOW }
}
