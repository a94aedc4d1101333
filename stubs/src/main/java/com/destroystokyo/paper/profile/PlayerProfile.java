// Stand-in: Paper PlayerProfile (host API stand-in for RunestoneCore; not the real server).
package com.destroystokyo.paper.profile;

import java.net.URL;
import java.util.UUID;

/** A game profile: id, name and skin. */
public class PlayerProfile {
    private final UUID id;
    private final String name;
    private final Textures textures = new Textures();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }
    public Textures getTextures() { return textures; }
    /**
     * Ignores the value, unlike Paper, which applies the given textures.
     */
    public void setTextures(Textures value) { }

    /** Skin textures. */
    public static class Textures {
        private URL skin;

        public URL getSkin() { return skin; }
        public void setSkin(URL url) { skin = url; }
    }
}
