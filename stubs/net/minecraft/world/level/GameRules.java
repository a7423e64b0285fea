/* Stand-in for Minecraft's GameRules: boolean rules, registered by name with a default. */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GameRules {
    private static final Map<String, Key> KEYS = new LinkedHashMap<>();
    private final Map<Key, Boolean> values = new HashMap<>();

    public static Key register(String name, boolean defaultValue) {
        return KEYS.computeIfAbsent(name, id -> new Key(id, defaultValue));
    }

    public boolean getBoolean(Key key) {
        return values.getOrDefault(key, key.defaultValue());
    }

    /** False when no rule has that name. */
    public boolean set(String name, boolean value) {
        Key key = KEYS.get(name);
        if (key != null) values.put(key, value);
        return key != null;
    }

    public record Key(String name, boolean defaultValue) {
    }
}
