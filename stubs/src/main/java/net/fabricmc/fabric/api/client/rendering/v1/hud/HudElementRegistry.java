// Stand-in for Fabric API's HudElementRegistry: keeps the HUD elements; the host draws each after
// a tick through elements().
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    public static void addLast(Identifier id, HudElement element) { ELEMENTS.put(id, element); }

    public static Map<Identifier, HudElement> elements() { return ELEMENTS; }

    private HudElementRegistry() {}
}
