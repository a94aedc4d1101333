// Stand-in: Bukkit ServicesManager (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Plug-ins offer services (e.g. an economy) here and find each other's. */
public class ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new LinkedHashMap<>();

    /**
     * Unlike Bukkit's implementation, registering fires no ServiceRegisterEvent, and unregister
     * and unregisterAll fire no ServiceUnregisterEvent.
     */
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, s -> new ArrayList<>());
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        list.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> r : providers.getOrDefault(service, List.of())) out.add((RegisteredServiceProvider<T>) r);
        return out;
    }

    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    public synchronized boolean isProvidedFor(Class<?> service) { return getRegistration(service) != null; }

    public synchronized void unregisterAll(Plugin plugin) {
        for (List<RegisteredServiceProvider<?>> list : providers.values()) list.removeIf(r -> r.getPlugin() == plugin);
    }

    public synchronized void unregister(Object provider) {
        for (List<RegisteredServiceProvider<?>> list : providers.values()) list.removeIf(r -> r.getProvider() == provider);
    }
}
