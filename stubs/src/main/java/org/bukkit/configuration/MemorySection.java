// Stand-in: Bukkit MemorySection (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.configuration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory section: values kept in insertion order, child sections as nested MemorySections.
 * Single-argument getters fall back to the root's defaults; getters with an explicit default use it.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    /** Defaults of the whole tree; only read on the root. */
    protected ConfigurationSection defaults;

    /** Creates a root section. */
    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    // ---- path plumbing ----

    /** The section holding the last key of path, or null if a step is missing and create is false. */
    private MemorySection holder(String path, boolean create) {
        MemorySection s = this;
        int start = 0;
        int dot;
        // The separator is always '.' here, while Bukkit lets the root's options choose the path
        // separator.
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            Object o = s.map.get(key);
            if (o instanceof MemorySection m) {
                s = m;
            } else if (!create) {
                return null;
            } else {
                MemorySection m = new MemorySection(s, key);
                s.map.put(key, m);
                s = m;
            }
            start = dot + 1;
        }
        return s;
    }

    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private Object find(String path) {
        if (path.isEmpty()) return this;
        MemorySection s = holder(path, false);
        return s == null ? null : s.map.get(leaf(path));
    }

    private Object getDefault(String path) {
        ConfigurationSection d = root.defaults;
        if (d == null) return null;
        return d.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    // ---- keys and values ----

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(out, "", deep);
        return out;
    }

    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection m) {
                m.collect(out, prefix + e.getKey() + ".", true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return find(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        Object v = find(path);
        return v != null ? v : def;
    }

    /** Null removes; a Map or section becomes a child section; missing steps become sections. */
    @Override
    public void set(String path, Object value) {
        // Bukkit rejects an empty path with an IllegalArgumentException, while this stub silently
        // ignores it.
        if (path.isEmpty()) return;
        MemorySection s = holder(path, value != null);
        if (s == null) return;
        String key = leaf(path);
        if (value == null) {
            s.map.remove(key);
        } else if (value instanceof Map<?, ?> m) {
            s.createSection(key, m);
        } else if (value instanceof ConfigurationSection cs) {
            s.createSection(key, cs.getValues(false));
        } else {
            s.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection s = holder(path, true);
        String key = leaf(path);
        MemorySection section = new MemorySection(s, key);
        s.map.put(key, section);
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            section.set(String.valueOf(e.getKey()), e.getValue());
        }
        return section;
    }

    // ---- typed getters ----

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        Number def = number(getDefault(path));
        return getInt(path, def != null ? def.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Number n = number(get(path, def));
        return n != null ? n.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object v = get(path, def);
        if (v instanceof Boolean b) return b;
        // Bukkit's getBoolean accepts only Boolean values, while this stub also reads the strings
        // "true" and "false" in any case.
        if (v instanceof String s) {
            if (s.equalsIgnoreCase("true")) return true;
            if (s.equalsIgnoreCase("false")) return false;
        }
        return def;
    }

    @Override
    public double getDouble(String path) {
        Number def = number(getDefault(path));
        return getDouble(path, def != null ? def.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        Number n = number(get(path, def));
        return n != null ? n.doubleValue() : def;
    }

    @Override
    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    @Override
    public long getLong(String path) {
        Number def = number(getDefault(path));
        return getLong(path, def != null ? def.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        Number n = number(get(path, def));
        return n != null ? n.longValue() : def;
    }

    @Override
    public boolean isLong(String path) {
        return get(path) instanceof Long;
    }

    /** A Number as is, a numeric string parsed, anything else null. */
    private static Number number(Object v) {
        // Bukkit's getInt, getLong and getDouble return the default for strings, while here a
        // stored " 12 " is trimmed and parsed, so getInt gives 12.
        if (v instanceof Number n) return n;
        if (v instanceof String s) {
            try {
                return new BigDecimal(s.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) out.add(m);
            }
        }
        return out;
    }

    /** The section at path; if only the defaults have one, an empty section is created for it. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection cs ? cs : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
