// Stand-in for Minecraft's Screen: keeps the widgets added with addRenderableWidget and hands the
// mouse, key and character events to them; Escape closes the screen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<Button> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    /** Called by Gui.setScreen: sets the client, font and size, clears the widgets, then init(). */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        widgets.clear();
        init();
    }

    protected <T extends Button> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<Button> widgets() { return widgets; }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        for (Button b : widgets) b.extractRenderState(g, font);
    }

    /**
     * The game's screen also gives focus to the clicked widget and starts a drag; this stub only
     * finds the first widget that takes the click.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (Button b : new ArrayList<>(widgets)) if (b.mouseClicked(event)) return true;
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }

    public boolean mouseReleased(MouseButtonEvent event) { return false; }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    public boolean keyPressed(KeyEvent event) {
        // Only Escape is handled here; the game's screen also moves focus with Tab and the arrow
        // keys, and closes on Escape only when shouldCloseOnEsc allows it.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        return false;
    }

    public boolean charTyped(CharacterEvent event) { return false; }

    public void onClose() { minecraft.gui.setScreen(null); }

    public boolean isPauseScreen() { return true; }
}
