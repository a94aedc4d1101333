// Stand-in: the host's item meta implementation (host API stand-in for RunestoneCore; not the real server).
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/** Item meta kept in fields; the subclass follows the material (heads, books, potions, tools, shulker boxes). */
public class Meta implements ItemMeta {
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer pdc = new PersistentDataContainer();
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private CustomModelDataComponent customModelData;
    private Map<Attribute, List<AttributeModifier>> modifiers = new LinkedHashMap<>();

    public static Meta forMaterial(Material type) {
        String n = type.name();
        if (type == Material.PLAYER_HEAD) return new Skull();
        if (type == Material.WRITTEN_BOOK || type == Material.WRITABLE_BOOK) return new Book();
        if (n.endsWith("POTION") || type == Material.TIPPED_ARROW) return new Potion();
        if (n.endsWith("SHULKER_BOX")) return new ShulkerItem(type);
        if (type.getMaxDurability() > 0) return new Tool();
        return new Meta();
    }

    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> value) { lore = value == null ? null : new ArrayList<>(value); }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override public boolean removeEnchant(Enchantment enchantment) { return enchants.remove(enchantment) != null; }
    @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public boolean hasEnchant(Enchantment e) { return enchants.containsKey(e); }
    @Override public int getEnchantLevel(Enchantment e) { return enchants.getOrDefault(e, 0); }
    @Override public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }
    @Override public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags); }
    @Override public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }
    @Override public void setUnbreakable(boolean value) { unbreakable = value; }
    @Override public boolean isUnbreakable() { return unbreakable; }

    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        // Duplicates are appended and true is always returned, unlike Bukkit, which rejects a
        // modifier that is already applied. Modifiers are also left out of toMap, so equals,
        // hashCode and the YAML form ignore them.
        modifiers.computeIfAbsent(attribute, a -> new ArrayList<>()).add(modifier);
        return true;
    }

    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        // Only the float list is carried into the returned component, so any strings, flags or
        // colours set on the stored component are lost, unlike the real component, which holds all
        // four lists.
        CustomModelDataComponent c = new CustomModelDataComponent();
        if (customModelData != null) c.setFloats(customModelData.getFloats());
        return c;
    }

    @Override public void setCustomModelDataComponent(CustomModelDataComponent c) { customModelData = c; }

    public boolean isEmpty() {
        return displayName == null && lore == null && pdc.isEmpty() && enchants.isEmpty() && flags.isEmpty()
                && !unbreakable && customModelData == null && modifiers.isEmpty() && extraEmpty();
    }

    protected boolean extraEmpty() { return true; }

    @Override
    public Meta clone() {
        try {
            Meta m = (Meta) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.pdc = pdc.copy();
            m.enchants = new LinkedHashMap<>(enchants);
            m.flags = EnumSet.noneOf(ItemFlag.class);
            m.flags.addAll(flags);
            m.modifiers = new LinkedHashMap<>(modifiers);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // ------------------------------------------------------------------ YAML form

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("display-name", MM.serialize(displayName));
        if (lore != null) {
            List<String> lines = new ArrayList<>();
            for (Component c : lore) lines.add(MM.serialize(c));
            map.put("lore", lines);
        }
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.forEach((k, v) -> e.put(k.getKey().asString(), v));
            map.put("enchants", e);
        }
        if (!flags.isEmpty()) {
            List<String> f = new ArrayList<>();
            flags.forEach(x -> f.add(x.name()));
            map.put("flags", f);
        }
        if (unbreakable) map.put("unbreakable", true);
        if (customModelData != null) map.put("custom-model-data", new ArrayList<>(customModelData.getFloats()));
        if (!pdc.isEmpty()) map.put("pdc", pdc.toMap());
        extraToMap(map);
        return map;
    }

    protected void extraToMap(Map<String, Object> map) { }

    protected void extraFromMap(Map<String, Object> map) { }

    @SuppressWarnings("unchecked")
    public static Meta fromMap(Material type, Map<String, Object> map) {
        Meta m = forMaterial(type);
        if (map.get("display-name") != null) m.displayName = MM.deserialize(String.valueOf(map.get("display-name")));
        if (map.get("lore") instanceof List<?> lines) {
            m.lore = new ArrayList<>();
            for (Object line : lines) m.lore.add(MM.deserialize(String.valueOf(line)));
        }
        if (map.get("enchants") instanceof Map<?, ?> e) {
            e.forEach((k, v) -> {
                Enchantment ench = Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(k)));
                if (ench != null) m.enchants.put(ench, ((Number) v).intValue());
            });
        }
        if (map.get("flags") instanceof List<?> f) f.forEach(x -> m.flags.add(ItemFlag.valueOf(String.valueOf(x))));
        m.unbreakable = Boolean.TRUE.equals(map.get("unbreakable"));
        if (map.get("custom-model-data") instanceof List<?> cmd) {
            List<Float> floats = new ArrayList<>();
            cmd.forEach(x -> floats.add(((Number) x).floatValue()));
            m.customModelData = new CustomModelDataComponent();
            m.customModelData.setFloats(floats);
        }
        if (map.get("pdc") instanceof Map<?, ?> p) m.pdc = PersistentDataContainer.fromMap((Map<String, Object>) p);
        m.extraFromMap(map);
        return m;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        return toMap().equals(((Meta) o).toMap());
    }

    @Override
    public int hashCode() { return Objects.hash(toMap()); }

    @Override
    public String toString() { return toMap().toString(); }

    // ------------------------------------------------------------------ kinds

    /** Player head. */
    public static final class Skull extends Meta implements SkullMeta {
        private UUID owner;

        @Override
        public boolean setOwningPlayer(OfflinePlayer player) {
            owner = player == null ? null : player.getUniqueId();
            return true;
        }

        @Override public OfflinePlayer getOwningPlayer() { return owner == null ? null : Bukkit.getOfflinePlayer(owner); }
        /**
         * Only the profile's id is kept, so name and textures are dropped, unlike Bukkit, which
         * keeps the whole profile.
         */
        @Override public void setPlayerProfile(PlayerProfile profile) { owner = profile == null ? null : profile.getId(); }
        @Override protected boolean extraEmpty() { return owner == null; }
        @Override protected void extraToMap(Map<String, Object> map) { if (owner != null) map.put("skull-owner", owner.toString()); }
        @Override protected void extraFromMap(Map<String, Object> map) {
            if (map.get("skull-owner") != null) owner = UUID.fromString(String.valueOf(map.get("skull-owner")));
        }
    }

    /** Written or writable book. */
    public static final class Book extends Meta implements BookMeta {
        private String title;
        private String author;
        private List<Component> pages = new ArrayList<>();

        @Override public boolean setTitle(String value) { title = value; return true; }
        @Override public String getTitle() { return title; }
        @Override public void setAuthor(String value) { author = value; }
        @Override public String getAuthor() { return author; }
        @Override public List<Component> pages() { return new ArrayList<>(pages); }
        @Override public BookMeta pages(List<Component> value) { pages = new ArrayList<>(value); return this; }

        @Override
        public Book clone() {
            Book b = (Book) super.clone();
            b.pages = new ArrayList<>(pages);
            return b;
        }

        @Override protected boolean extraEmpty() { return title == null && author == null && pages.isEmpty(); }

        @Override
        protected void extraToMap(Map<String, Object> map) {
            if (title != null) map.put("title", title);
            if (author != null) map.put("author", author);
            if (!pages.isEmpty()) {
                List<String> p = new ArrayList<>();
                pages.forEach(c -> p.add(MM.serialize(c)));
                map.put("pages", p);
            }
        }

        @Override
        protected void extraFromMap(Map<String, Object> map) {
            title = (String) map.get("title");
            author = (String) map.get("author");
            if (map.get("pages") instanceof List<?> p) p.forEach(x -> pages.add(MM.deserialize(String.valueOf(x))));
        }
    }

    /** Potion or tipped arrow. */
    public static final class Potion extends Meta implements PotionMeta {
        private PotionType base;
        private List<PotionEffect> effects = new ArrayList<>();

        @Override public void setBasePotionType(PotionType type) { base = type; }
        @Override public PotionType getBasePotionType() { return base; }
        @Override public List<PotionEffect> getCustomEffects() { return new ArrayList<>(effects); }

        @Override
        public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            // With overwrite false, an effect of a type already present is still added and true is
            // returned, giving two effects of one type. Bukkit instead returns false and leaves
            // the list unchanged. Custom effects are also absent from toMap, so they are neither
            // saved nor compared.
            effects.removeIf(e -> overwrite && e.getType() == effect.getType());
            return effects.add(effect);
        }

        @Override
        public Potion clone() {
            Potion p = (Potion) super.clone();
            p.effects = new ArrayList<>(effects);
            return p;
        }

        @Override protected boolean extraEmpty() { return base == null && effects.isEmpty(); }
        @Override protected void extraToMap(Map<String, Object> map) { if (base != null) map.put("potion-type", base.name()); }
        @Override protected void extraFromMap(Map<String, Object> map) {
            if (map.get("potion-type") != null) base = PotionType.valueOf(String.valueOf(map.get("potion-type")));
        }
    }

    /** Tools and armour: wear. */
    public static final class Tool extends Meta implements Damageable {
        private int damage;

        @Override public boolean hasDamage() { return damage > 0; }
        @Override public int getDamage() { return damage; }
        @Override public void setDamage(int value) { damage = value; }
        @Override protected boolean extraEmpty() { return damage == 0; }
        @Override protected void extraToMap(Map<String, Object> map) { if (damage > 0) map.put("damage", damage); }
        @Override protected void extraFromMap(Map<String, Object> map) {
            if (map.get("damage") instanceof Number n) damage = n.intValue();
        }
    }

    /** Shulker box item: its block state holds an inventory. */
    public static final class ShulkerItem extends Meta implements BlockStateMeta {
        private final Material type;

        ShulkerItem(Material type) { this.type = type; }

        @Override
        public BlockState getBlockState() {
            // Each call builds a new, empty shulker state, and there is no setter, so contents
            // never persist on the item. Bukkit returns the state stored in the meta.
            return new ContainerState.Shulker(null, type);
        }
    }
}
