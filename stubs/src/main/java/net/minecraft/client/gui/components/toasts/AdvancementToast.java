// Stand-in for Minecraft's AdvancementToast: the toast the game makes for each advancement the
// player newly earns. The loader would inject the mod's mixin into its constructor; the host does
// that part (it calls the injected method after making one).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.advancements.AdvancementHolder;

public class AdvancementToast {
    public AdvancementToast(AdvancementHolder advancement) {}
}
