// Stand-in: Bukkit HandlerList (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, kept in priority order. */
public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<RegisteredListener> handlers = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /**
     * Bukkit throws IllegalStateException when the same registered listener is added twice; this
     * stub accepts duplicates. The stable sort keeps registration order within a priority.
     */
    public synchronized void register(RegisteredListener listener) {
        handlers.add(listener);
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public synchronized void unregister(Listener listener) {
        handlers.removeIf(r -> r.getListener() == listener);
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(r -> r.getPlugin() == plugin);
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return handlers.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Listener listener) {
        synchronized (ALL) {
            for (HandlerList h : ALL) h.unregister(listener);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            for (HandlerList h : ALL) h.unregister(plugin);
        }
    }

    /** Drops every registration (a server stop). */
    public static void unregisterAll() {
        synchronized (ALL) {
            for (HandlerList h : ALL) {
                synchronized (h) {
                    h.handlers.clear();
                }
            }
        }
    }
}
