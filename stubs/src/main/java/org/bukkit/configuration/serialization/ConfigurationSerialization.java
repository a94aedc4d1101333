// Stand-in: Bukkit ConfigurationSerialization (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of serializable classes by alias. A serialized object is a map whose key {@link #SERIALIZED_TYPE_KEY}
 * names the alias; an unregistered alias is tried as a class name (this is how ItemStack is found).
 */
public final class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> BY_ALIAS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, String> ALIAS_OF = new ConcurrentHashMap<>();

    private ConfigurationSerialization() {
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        // Registers under the class name only. Bukkit also reads @SerializableAs and
        // @DelegateDeserialization here, which this stub ignores.
        registerClass(clazz, clazz.getName());
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        BY_ALIAS.put(alias, clazz);
        ALIAS_OF.putIfAbsent(clazz, alias);
    }

    /** The alias written for this class: its registered alias, else its class name. */
    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        return ALIAS_OF.getOrDefault(clazz, clazz.getName());
    }

    private static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        Class<? extends ConfigurationSerializable> clazz = BY_ALIAS.get(alias);
        if (clazz != null) return clazz;
        for (ClassLoader loader : new ClassLoader[] {
                Thread.currentThread().getContextClassLoader(), ConfigurationSerialization.class.getClassLoader()}) {
            try {
                Class<?> found = Class.forName(alias, true, loader);
                if (ConfigurationSerializable.class.isAssignableFrom(found)) {
                    return found.asSubclass(ConfigurationSerializable.class);
                }
                return null;
            } catch (ClassNotFoundException | RuntimeException | LinkageError ignored) {
                // try the next loader
            }
        }
        return null;
    }

    /**
     * Rebuilds the object a "==" map describes, through the class's static deserialize(Map), static
     * valueOf(Map) or Map constructor. Throws IllegalArgumentException if that is impossible.
     */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) {
            throw new IllegalArgumentException("No '" + SERIALIZED_TYPE_KEY + "' type key in " + args.keySet());
        }
        Class<? extends ConfigurationSerializable> clazz = getClassByAlias(alias.toString());
        if (clazz == null) {
            throw new IllegalArgumentException("Unknown serialized type '" + alias + "'");
        }
        Map<String, Object> data = new LinkedHashMap<>(args);
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                Method m;
                try {
                    m = clazz.getMethod(name, Map.class);
                } catch (NoSuchMethodException e) {
                    continue;
                }
                if (Modifier.isStatic(m.getModifiers()) && clazz.isAssignableFrom(m.getReturnType())) {
                    return (ConfigurationSerializable) m.invoke(null, data);
                }
            }
            Constructor<? extends ConfigurationSerializable> ctor = clazz.getConstructor(Map.class);
            return ctor.newInstance(data);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(clazz.getName() + " has no deserialize(Map), valueOf(Map) or Map constructor");
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            // This stub throws when a factory fails, unlike Bukkit, which logs the error, tries
            // the next factory and finally returns null.
            throw new IllegalArgumentException("Could not deserialize " + alias + ": " + cause.getMessage(), cause);
        }
    }
}
