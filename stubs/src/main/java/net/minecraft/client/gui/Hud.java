// Stand-in for Minecraft's in-game HUD: records titles, subtitles and their times, holds the boss
// overlay and whether the HUD is hidden.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;

public class Hud {
    public Component title, subtitle;
    public int fadeIn = 10, stay = 70, fadeOut = 20;
    public boolean hidden;
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    public void setTitle(Component title) { this.title = title; }

    public void setSubtitle(Component subtitle) { this.subtitle = subtitle; }

    public void setTimes(int fadeIn, int stay, int fadeOut) {
        this.fadeIn = fadeIn; this.stay = stay; this.fadeOut = fadeOut;
    }

    public void clearTitles() { title = null; subtitle = null; }

    public void toggle() { hidden = !hidden; }

    public BossHealthOverlay getBossOverlay() { return bossOverlay; }
}
