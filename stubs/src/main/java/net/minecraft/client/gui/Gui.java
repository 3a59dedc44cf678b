// Stand-in for Minecraft's Gui: the open screen, the in-game HUD and the toast manager.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;
    public final Hud hud = new Hud();
    private final ToastManager toastManager = new ToastManager();

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    /** Sets the screen and initialises it; null goes back to the game. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public ToastManager toastManager() { return toastManager; }
}
