package com.cyvivik.core.cooldown;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Represents a cooldown key with namespace and key components.
 * 
 * Cooldown keys follow the format "namespace:key" to ensure uniqueness
 * across different systems and prevent naming conflicts.
 * 
 * Examples:
 * - "playerorders:bounty_creation"
 * - "auction:listing_cooldown"
 * - "runestonecore:teleport_delay"
 */
public final class CooldownKey {
    
    /**
     * Lowercase only, and exactly one colon is required. This is stricter than fromString, which
     * trims the input and supplies a namespace when none is given.
     */
    private static final Pattern VALID_KEY = Pattern.compile("^[a-z0-9_.-]+:[a-z0-9_.-]+$");
    
    private final String namespace;
    private final String key;
    private final String fullKey;
    
    /**
     * Creates a new cooldown key.
     * 
     * @param namespace The namespace (e.g., "playerorders")
     * @param key The key within the namespace (e.g., "bounty_creation")
     * @throws IllegalArgumentException if namespace or key is null/empty or contains invalid characters
     */
    public CooldownKey(String namespace, String key) {
        if (namespace == null || namespace.isEmpty()) {
            throw new IllegalArgumentException("Namespace cannot be null or empty");
        }
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Key cannot be null or empty");
        }
        
        // Validate characters (lowercase letters, numbers, underscore, dot, dash)
        if (!namespace.matches("^[a-z0-9_.-]+$")) {
            throw new IllegalArgumentException("Namespace contains invalid characters: " + namespace);
        }
        if (!key.matches("^[a-z0-9_.-]+$")) {
            throw new IllegalArgumentException("Key contains invalid characters: " + key);
        }
        
        this.namespace = namespace.toLowerCase();
        this.key = key.toLowerCase();
        this.fullKey = this.namespace + ":" + this.key;
    }
    
    /**
     * Creates a cooldown key from a full key string.
     * 
     * @param fullKey The full key in "namespace:key" format
     * @return A new CooldownKey instance
     * @throws IllegalArgumentException if the key format is invalid
     */
    public static CooldownKey fromString(String fullKey) {
        if (fullKey == null || fullKey.isEmpty()) {
            throw new IllegalArgumentException("Full key cannot be null or empty");
        }
        
        // If the key doesn't contain a colon, prepend the default namespace
        String normalizedKey = fullKey.trim();
        if (!normalizedKey.contains(":")) {
            // Keys without a colon go into the "runestonecore" namespace. isValid does not do
            // this, so the two disagree on bare keys.
            normalizedKey = "runestonecore:" + normalizedKey;
        }
        
        // Limit 2 keeps any further colons in the key part, where the character check then rejects
        // them.
        String[] parts = normalizedKey.split(":", 2);
        // split with a limit always gives two parts once a colon is present. Empty halves such as
        // ":x" are rejected later by the constructor.
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid key format. Expected 'namespace:key', got: " + fullKey);
        }
        
        return new CooldownKey(parts[0], parts[1]);
    }
    
    /**
     * Gets the namespace component of this key.
     * 
     * @return The namespace (e.g., "playerorders")
     */
    public String getNamespace() {
        return namespace;
    }
    
    /**
     * Gets the key component of this key.
     * 
     * @return The key within the namespace (e.g., "bounty_creation")
     */
    public String getKey() {
        return key;
    }
    
    /**
     * Gets the full key string in "namespace:key" format.
     * 
     * @return The full key string
     */
    public String getFullKey() {
        return fullKey;
    }
    
    /**
     * Checks if this key belongs to a specific namespace.
     * 
     * @param namespace The namespace to check
     * @return true if this key belongs to the namespace
     */
    public boolean isNamespace(String namespace) {
        // Throws NullPointerException for a null namespace. Comparison ignores case only on the
        // argument's side.
        return this.namespace.equals(namespace.toLowerCase());
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CooldownKey that = (CooldownKey) obj;
        // Equality is on the normalized full key, which is the string used for map lookups.
        return fullKey.equals(that.fullKey);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(fullKey);
    }
    
    @Override
    public String toString() {
        return fullKey;
    }
    
    /**
     * Validates if a key string is in the correct format.
     * 
     * @param fullKey The key string to validate
     * @return true if the key is valid
     */
    public static boolean isValid(String fullKey) {
        return fullKey != null && !fullKey.isEmpty() && VALID_KEY.matcher(fullKey).matches();
    }
}
