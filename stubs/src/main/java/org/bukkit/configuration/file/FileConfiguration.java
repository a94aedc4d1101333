// Stand-in: Bukkit FileConfiguration (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A root section that can be written to and read from text. */
public abstract class FileConfiguration extends MemorySection {

    protected FileConfiguration() {
        super();
    }

    /** Values absent here are looked up in the defaults by the single-argument getters. */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public abstract String saveToString();

    /** Replaces the whole content with the parsed text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Writes the configuration (UTF-8), creating missing parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        try (Reader in = reader) {
            StringWriter out = new StringWriter();
            in.transferTo(out);
            loadFromString(out.toString());
        }
    }
}
