// Stand-in: Bukkit YamlConfiguration (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * YAML file configuration backed by snakeyaml: block style, 2-space indent, keys in insertion order.
 * Serializable objects are written as maps with a "==" type key and rebuilt on load.
 */
public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
        super();
    }

    /** Loads a file; a missing file gives an empty configuration, a broken one is reported on stderr. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // nothing saved yet
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("[WARN] Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    /** Loads from a reader (closed afterwards); broken text gives an empty configuration and a warning. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("[WARN] Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    @Override
    public String saveToString() {
        if (map.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        options.setWidth(4096);
        return new Yaml(new SectionRepresenter(options), options).dump(this);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions options = new LoaderOptions();
        options.setCodePointLimit(Integer.MAX_VALUE);
        options.setMaxAliasesForCollections(Integer.MAX_VALUE);
        Object data;
        try {
            // Comments in the text are dropped in this stub, while Bukkit keeps them and writes
            // them back on save.
            data = new Yaml(new SafeConstructor(options)).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        map.clear();
        if (data != null) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                set(String.valueOf(e.getKey()), revive(e.getValue()));
            }
        }
    }

    /** Rebuilds "==" maps into objects, innermost first; a map that cannot be rebuilt stays a map. */
    private static Object revive(Object value) {
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object o : list) out.add(revive(o));
            return out;
        }
        if (value instanceof Map<?, ?> raw) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : raw.entrySet()) out.put(e.getKey(), revive(e.getValue()));
            if (out.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                Map<String, Object> args = new LinkedHashMap<>();
                out.forEach((k, v) -> args.put(String.valueOf(k), v));
                // Bukkit fails the whole load when an object cannot be rebuilt, while this stub
                // keeps the map and warns.
                try {
                    return ConfigurationSerialization.deserializeObject(args);
                } catch (RuntimeException ex) {
                    System.err.println("[WARN] Keeping serialized data as a map: " + ex.getMessage());
                }
            }
            return out;
        }
        return value;
    }

    /** Writes sections as maps and serializable objects as "=="-tagged maps. */
    private static final class SectionRepresenter extends Representer {
        SectionRepresenter(DumperOptions options) {
            super(options);
            multiRepresenters.put(ConfigurationSection.class,
                    data -> representData(((ConfigurationSection) data).getValues(false)));
            multiRepresenters.put(ConfigurationSerializable.class, data -> {
                ConfigurationSerializable object = (ConfigurationSerializable) data;
                Map<String, Object> out = new LinkedHashMap<>();
                out.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(object.getClass()));
                out.putAll(object.serialize());
                return representData(out);
            });
        }
    }
}
