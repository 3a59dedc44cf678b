// Stand-in for Minecraft's LerpingBossEvent: one boss bar's name, progress, colour and style.
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class LerpingBossEvent extends BossEvent {
    public LerpingBossEvent(UUID id, Component name, float progress, BossBarColor color,
                            BossBarOverlay overlay, boolean darkenScreen, boolean playMusic,
                            boolean createWorldFog) {
        super(id, name, color, overlay);
        setProgress(progress);
    }
}
