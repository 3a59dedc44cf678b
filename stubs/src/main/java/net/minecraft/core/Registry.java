// Stand-in for Minecraft's Registry: the identifiers of registered entries.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<T, Identifier> keys = new HashMap<>();

    public T register(Identifier id, T entry) { keys.put(entry, id); return entry; }

    public Identifier getKey(T entry) { return keys.get(entry); }
}
