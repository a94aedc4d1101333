/*
 * A lazily created singleton that registers Bukkit listeners for the plugin given to init and
 * tracks them in two concurrent sets: listeners now registered and listeners removed through
 * unregister. register moves a listener out of the removed set and unregister moves it in, so a
 * listener is never in both. Until init supplies a plugin, register returns false. unregisterAll
 * detaches everything it tracks plus every handler the plugin owns. shutdown also forgets the
 * plugin and the removed set.
 */
package com.cyvivik.core.listeners;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class ListenerRegistry {
    private static ListenerRegistry instance;
    /**
     * Concurrent key sets let other threads read without errors. Membership uses each listener's
     * equals and hashCode.
     */
    private final Set<Listener> listeners = ConcurrentHashMap.newKeySet();
    /**
     * Used to reject a repeated unregister. An entry leaves only when that listener is registered
     * again or on shutdown.
     */
    private final Set<Listener> unregisteredListeners = ConcurrentHashMap.newKeySet();
    private RunestoneCore plugin;

    // Helper: resolve a safe, human-friendly listener name
    private static String listenerName(Listener listener) {
        // The name falls back from simple name to full class name to identity hash. An anonymous
        // listener declared in Foo has an empty simple name, so it is reported by its full name,
        // such as Foo$1.
        if (listener == null) return "<null>";
        String n = null;
        try {
            n = listener.getClass().getSimpleName();
        } catch (Throwable ignored) {}
        if (n == null || n.isBlank()) {
            try {
                n = listener.getClass().getName();
            } catch (Throwable ignored) {}
        }
        if (n == null || n.isBlank()) {
            n = "Listener@" + Integer.toHexString(System.identityHashCode(listener));
        }
        return n;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private ListenerRegistry() {
        // Constructor is empty - use init() to initialize with plugin
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ListenerRegistry();
        }
        return instance;
    }

    public void init(RunestoneCore plugin) {
        this.plugin = plugin;
        LogUtil.info("Initialized ListenerRegistry");
    }

    public boolean register(Listener listener) {
        if (listener == null) {
            LogUtil.error("Cannot register null listener");
            return false;
        }

        if (listeners.contains(listener)) {
            LogUtil.warn("Listener " + listenerName(listener) + " is already registered");
            return false;
        }

        // Clearing the mark lets a previously removed listener be registered again. It happens
        // before the plugin check, so a failed re-register leaves the listener in neither set.
        if (unregisteredListeners.contains(listener)) {
            unregisteredListeners.remove(listener);
        }

        try {
            // plugin is null before init and after shutdown. instanceof is false for null, so
            // register returns false without logging.
            if (!(plugin instanceof Plugin)) {
                return false;
            }
            // The listener is tracked only after Bukkit accepts it, so an exception here leaves it
            // untracked.
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
            listeners.add(listener);
            LogUtil.info("Registered listener: " + listenerName(listener));
            return true;
        } catch (Exception e) {
            LogUtil.error("Failed to register listener " + listenerName(listener) + ": " + e.getMessage());
            return false;
        }
    }

    public boolean unregister(Listener listener) {
        if (listener == null) {
            LogUtil.error("Cannot unregister null listener");
            return false;
        }

        // This is checked before the registered set, so a listener removed earlier gets the
        // "already unregistered" warning.
        if (unregisteredListeners.contains(listener)) {
            LogUtil.warn("Listener " + listenerName(listener) + " is already unregistered");
            return false;
        }

        if (!listeners.contains(listener)) {
            LogUtil.warn("Listener " + listenerName(listener) + " is not registered");
            return false;
        }

        try {
            // Unregister from Bukkit event system
            HandlerList.unregisterAll(listener);
            
            // Remove from our tracking sets
            listeners.remove(listener);
            // The mark makes later unregister calls for this listener fail until it is registered
            // again.
            unregisteredListeners.add(listener);
            
            LogUtil.info("Unregistered listener: " + listenerName(listener));
            return true;
        } catch (Exception e) {
            LogUtil.error("Failed to unregister listener " + listenerName(listener) + ": " + e.getMessage());
            return false;
        }
    }

    public void unregisterAll() {
        if (listeners.isEmpty()) {
            LogUtil.info("No listeners to unregister");
            return;
        }

        LogUtil.info("Unregistering all registered listeners (" + listeners.size() + " listeners)");

        // Create a copy of the set to avoid concurrent modification
        Set<Listener> listenersCopy = new HashSet<>(listeners);
        
        // The loop runs over a copy because unregister removes entries from listeners during
        // iteration.
        for (Listener listener : listenersCopy) {
            try {
                unregister(listener);
            } catch (Exception e) {
                LogUtil.error("Failed to unregister listener " + listenerName(listener) + ": " + e.getMessage());
            }
        }

        // Also unregister all listeners for the plugin as a fallback
        try {
            if (plugin instanceof Plugin) {
                // This also removes handlers the plugin registered outside this registry.
                HandlerList.unregisterAll(plugin);
                LogUtil.info("Unregistered all plugin listeners via HandlerList");
            }
        } catch (Exception e) {
            LogUtil.error("Failed to unregister all plugin listeners: " + e.getMessage());
        }

        // Clear tracked listeners
        listeners.clear();
        LogUtil.info("All listeners unregistered successfully");
    }

    public int getRegisteredCount() {
        return listeners.size();
    }

    public int getUnregisteredCount() {
        return unregisteredListeners.size();
    }

    public boolean isRegistered(Listener listener) {
        return listeners.contains(listener);
    }

    public boolean isUnregistered(Listener listener) {
        return unregisteredListeners.contains(listener);
    }

    /**
     * Returns a copy, so changes to the result do not affect the registry.
     */
    public Set<Listener> getRegisteredListeners() {
        return new HashSet<>(listeners);
    }

    public boolean isListenerTypeRegistered(Class<? extends Listener> listenerClass) {
        // isInstance also matches subclasses and implementing classes of the given type.
        return listeners.stream()
                .anyMatch(listener -> listenerClass.isInstance(listener));
    }

    public Set<Listener> getListenersByType(Class<? extends Listener> listenerClass) {
        Set<Listener> result = new HashSet<>();
        for (Listener listener : listeners) {
            if (listenerClass.isInstance(listener)) {
                result.add(listener);
            }
        }
        return result;
    }

    public void shutdown() {
        LogUtil.info("Shutting down ListenerRegistry");
        unregisterAll();
        // After this, previously removed listeners are no longer flagged. With plugin null,
        // register fails until init is called again.
        unregisteredListeners.clear();
        plugin = null;
        LogUtil.info("ListenerRegistry shutdown completed");
    }
}
