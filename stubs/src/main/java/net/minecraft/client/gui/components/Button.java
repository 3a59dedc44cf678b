// Stand-in for Minecraft's Button: a labelled box that runs its onPress when clicked inside its
// bounds while visible and active.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Button {
    public interface OnPress { void onPress(Button button); }

    private Component message;
    private final OnPress onPress;
    private final int x, y;
    private final int width, height;
    public boolean visible = true;
    public boolean active = true;

    private Button(Component message, OnPress onPress, int x, int y, int width, int height) {
        this.message = message; this.onPress = onPress;
        this.x = x; this.y = y; this.width = width; this.height = height;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public void onPress() { onPress.onPress(this); }

    public boolean mouseClicked(MouseButtonEvent event) {
        if (!visible || !active || event.button() != 0) return false;
        if (event.x() < x || event.x() >= x + width || event.y() < y || event.y() >= y + height) return false;
        // The game's widget plays a click sound before running onPress; this stub only runs
        // onPress.
        onPress();
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor g, Font font) {
        // Only the label is recorded; the game also draws the button's background sprite, which
        // this stub skips.
        if (visible) g.centeredText(font, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
            return this;
        }

        public Button build() { return new Button(message, onPress, x, y, width, height); }
    }
}
