/*
 * Defines the parts of a menu's look as four enums (colour scheme, border, background and font)
 * and bundles one choice of each, plus a name, into an immutable Theme. Three ready-made Theme
 * constants combine fixed choices from the enums, and callers read the parts back through getters.
 * Each enum constant carries a lowercase key and a description, both set once in its constructor.
 * Nothing here renders anything, so what each value means is decided by whatever code reads it.
 * MenuTheme itself holds no instance state.
 */
package com.cyvivik.core.menu;

/**
 * Theme configuration for menus
 */
public final class MenuTheme {

    // Predefined themes
    public static final Theme DEFAULT_THEME = new Theme(
        "Default",
        ColorScheme.DEFAULT,
        BorderStyle.SOLID,
        BackgroundPattern.NONE,
        FontStyle.PLAIN
    );

    /**
     * Being static final and immutable, this single instance is shared by every user of the
     * constant.
     */
    public static final Theme DARK_THEME = new Theme(
        "Dark",
        ColorScheme.DARK,
        BorderStyle.EMBOSSED,
        BackgroundPattern.SOLID,
        FontStyle.BOLD
    );

    public static final Theme OCEAN_THEME = new Theme(
        "Ocean",
        ColorScheme.OCEAN,
        BorderStyle.RIDGE,
        BackgroundPattern.GRADIENT,
        FontStyle.SHADOW
    );

    /**
     * Color schemes
     */
    public enum ColorScheme {
        /**
         * Each constant passes a lowercase key, returned by getName, and a free-text description.
         * The key is separate from the enum's built-in name(), so DEFAULT.getName() gives
         * "default" while DEFAULT.name() gives "DEFAULT".
         */
        DEFAULT("default", "Default neutral gray theme"),
        DARK("dark", "Dark professional theme"),
        OCEAN("ocean", "Ocean blue theme"),
        FOREST("forest", "Forest green theme"),
        FIRE("fire", "Fire red theme"),
        PURPLE("purple", "Royal purple theme"),
        GOLD("gold", "Golden luxury theme"),
        ICE("ice", "Ice blue theme");

        private final String name;
        private final String description;

        ColorScheme(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Border styles
     */
    public enum BorderStyle {
        NONE("none", "No border"),
        SOLID("solid", "Solid line border"),
        DASHED("dashed", "Dashed line border"),
        DOTTED("dotted", "Dotted line border"),
        DOUBLE("double", "Double line border"),
        EMBOSSED("embossed", "Embossed border with shading"),
        /**
         * The key does not follow the constant name here: BEVEL.getName() returns "beveled", so
         * code that matches on keys must use the key string rather than the lower-cased constant
         * name.
         */
        BEVEL("beveled", "Beveled border with corner effect"),
        RIDGE("ridge", "Ridge border with raised effect"),
        GROOVE("groove", "Groove border with inset effect"),
        OUTLINE("outline", "Outline border"),
        CUSTOM("custom", "Custom border pattern");

        private final String name;
        private final String description;

        BorderStyle(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Background patterns
     */
    public enum BackgroundPattern {
        NONE("none", "No background"),
        SOLID("solid", "Solid color background"),
        /**
         * CHECKERED and DOTTED have the keys "checkerboard" and "polka_dots". DOTTED here shares
         * its constant name with BorderStyle.DOTTED, whose key is "dotted", so a key lookup must
         * know which enum it is searching.
         */
        CHECKERED("checkerboard", "Checkerboard pattern"),
        STRIPED("striped", "Horizontal stripes"),
        GRADIENT("gradient", "Color gradient background"),
        DOTTED("polka_dots", "Polka dot pattern"),
        IMAGE("image", "Background image"),
        CUSTOM("custom", "Custom background pattern");

        private final String name;
        private final String description;

        BackgroundPattern(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Font styles
     */
    public enum FontStyle {
        PLAIN("plain", "Standard Minecraft font"),
        BOLD("bold", "Bold text"),
        ITALIC("italic", "Italic text"),
        UNDERLINE("underline", "Underlined text"),
        STRIKETHROUGH("strikethrough", "Strikethrough text"),
        SHADOW("shadow", "Text with shadow effect"),
        CUSTOM("custom", "Custom font style");

        private final String name;
        private final String description;

        FontStyle(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Theme configuration
     */
    public static class Theme {
        /**
         * All fields are set once in the constructor and have no setters, so a Theme never changes
         * after it is created. The constructor does not check its arguments, so a null part is
         * stored and later returned unchanged.
         */
        private final String name;
        private final ColorScheme colorScheme;
        private final BorderStyle borderStyle;
        private final BackgroundPattern backgroundPattern;
        private final FontStyle fontStyle;

        public Theme(String name, ColorScheme colorScheme, BorderStyle borderStyle,
                    BackgroundPattern backgroundPattern, FontStyle fontStyle) {
            this.name = name;
            this.colorScheme = colorScheme;
            this.borderStyle = borderStyle;
            this.backgroundPattern = backgroundPattern;
            this.fontStyle = fontStyle;
        }

        public String getName() {
            return name;
        }

        public ColorScheme getColorScheme() {
            return colorScheme;
        }

        public BorderStyle getBorderStyle() {
            return borderStyle;
        }

        public BackgroundPattern getBackgroundPattern() {
            return backgroundPattern;
        }

        public FontStyle getFontStyle() {
            return fontStyle;
        }
    }
}
