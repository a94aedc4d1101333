// Stand-in: Citizens NPC (stand-in of the Citizens plug-in for RunestoneCore; not the real plug-in).
package net.citizensnpcs.api.npc;

/** A numbered, named NPC with a data store. */
public class NPC {
    private final int id;
    private final String name;
    private final MetadataStore data = new MetadataStore();

    public NPC(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public MetadataStore data() { return data; }
}
