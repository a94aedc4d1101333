// Stand-in: Bukkit TextDisplay (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;

/** A floating text entity (holograms, health bars). */
public class TextDisplay extends Entity implements Display {
    /** Text alignment. */
    public enum TextAlignment { CENTER, LEFT, RIGHT }

    /**
     * The setters here only store values and nothing is shown to players, unlike a real server,
     * where they change the rendered text.
     */
    private Component text = Component.empty();
    private Billboard billboard = Billboard.FIXED;
    private TextAlignment alignment = TextAlignment.CENTER;
    private boolean seeThrough;
    private boolean shadowed;
    private Color background;
    private float viewRange = 1f;

    public TextDisplay(Location location) { super(null, EntityType.TEXT_DISPLAY, location); }

    public Component text() { return text; }
    public void text(Component value) { text = value == null ? Component.empty() : value; }
    @Override public void setBillboard(Billboard value) { billboard = value; }
    @Override public Billboard getBillboard() { return billboard; }
    public void setAlignment(TextAlignment value) { alignment = value; }
    public TextAlignment getAlignment() { return alignment; }
    public void setSeeThrough(boolean value) { seeThrough = value; }
    public boolean isSeeThrough() { return seeThrough; }
    public void setShadowed(boolean value) { shadowed = value; }
    public boolean isShadowed() { return shadowed; }
    @Override public void setBackgroundColor(Color color) { background = color; }
    public Color getBackgroundColor() { return background; }
    @Override public void setViewRange(float range) { viewRange = range; }
    public float getViewRange() { return viewRange; }
}
