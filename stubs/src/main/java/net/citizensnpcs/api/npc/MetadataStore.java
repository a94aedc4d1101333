// Stand-in: Citizens NPC data store (stand-in of the Citizens plug-in for RunestoneCore; not the real plug-in).
package net.citizensnpcs.api.npc;

import java.util.LinkedHashMap;
import java.util.Map;

/** Key -> value data attached to an NPC. */
public class MetadataStore {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(String key) { return (T) values.get(key); }

    public void set(String key, Object value) {
        if (value == null) values.remove(key); else values.put(key, value);
    }

    public boolean has(String key) { return values.containsKey(key); }
}
