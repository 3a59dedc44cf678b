// Stand-in for Minecraft's BossHealthOverlay: the boss bars shown, by id (the field the mod reaches
// by reflection is named events, as the mod expects).
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public Map<UUID, LerpingBossEvent> bars() { return events; }
}
