// Stand-in: Bukkit PluginManager (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** Holds the plug-ins, their listeners and permissions, and fires events. */
public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    public PluginManager(Server server) { this.server = server; }

    // ------------------------------------------------------------------ plug-ins

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin); }

    public Plugin getPlugin(String name) { return name == null ? null : plugins.get(name.toLowerCase(Locale.ROOT)); }

    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugin.isEnabled(); }

    // ------------------------------------------------------------------ permissions

    public void addPermission(Permission permission) {
        permissions.put(permission.getName().toLowerCase(Locale.ROOT), permission);
    }

    public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    public Set<Permission> getPermissions() { return new java.util.LinkedHashSet<>(permissions.values()); }

    // ------------------------------------------------------------------ events

    /** Registers every @EventHandler method of a listener on its event's handler list. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException for a disabled plugin, where this stub throws
        // IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new HashSet<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) methods.add(m);
        }
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                server.log("[Server] " + plugin.getName() + " has an invalid EventHandler " + m);
                continue;
            }
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    m.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            };
            handlerList(type).register(new RegisteredListener(listener, executor, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    /**
     * Unlike Bukkit, this overload does not check that the plugin is enabled before registering.
     */
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        EventExecutor checked = (l, e) -> {
            if (event.isInstance(e)) executor.execute(l, e);
        };
        handlerList(event).register(new RegisteredListener(listener, checked, priority, plugin, ignoreCancelled));
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    /** The HandlerList an event class registers on: its own static getHandlerList(), or its parent's. */
    private static HandlerList handlerList(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c) && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return (HandlerList) m.invoke(null);
                }
            } catch (NoSuchMethodException ignored) {
                // try the parent class
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Bukkit reports a missing handler list with IllegalPluginAccessException, where this stub
        // throws IllegalArgumentException.
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    /** Calls every registered handler in priority order; a handler's exception is logged and the rest still run. */
    public void callEvent(Event event) {
        // Unlike Bukkit, nothing here checks whether an asynchronous event is being fired from an
        // allowed thread.
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            if (!r.getPlugin().isEnabled()) continue;
            try {
                r.callEvent(event);
            } catch (EventException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                server.log("[Server] Could not pass event " + event.getEventName() + " to " + r.getPlugin().getName() + ": " + cause);
                cause.printStackTrace();
            } catch (RuntimeException e) {
                server.log("[Server] Could not pass event " + event.getEventName() + " to " + r.getPlugin().getName() + ": " + e);
                e.printStackTrace();
            }
        }
    }

    public List<Plugin> pluginList() { return new ArrayList<>(plugins.values()); }
}
