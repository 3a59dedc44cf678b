/*
 * A screen built at runtime from the widget list that CustomScreenRegistry keeps under one screen
 * id. Buttons become vanilla buttons when init runs. Labels and text inputs are drawn by hand each
 * frame straight from the registry, so value changes show at once. Clicking an input makes it the
 * single focused one, and typed characters and backspace then rewrite that input's value in the
 * registry rather than in this screen. A button press only records the screen and button ids as
 * the registry's pending action, and the game keeps running while the screen is open.
 */
package dev.torvino.scripture.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class CustomScreen extends Screen {

    // ── Style ─────────────────────────────────────────────────────────────
    private static final int C_BG      = 0xCC0D1117;
    private static final int C_BORDER  = 0xFF30363D;
    private static final int C_TEXT    = 0xFFCDD9E5;
    private static final int C_INPUT   = 0xFF1C2128;
    private static final int C_CURSOR  = 0xFFFFFFFF;

    /**
     * Key into CustomScreenRegistry. Every draw, click and edit looks up the widget list afresh
     * through it.
     */
    private final String screenId;
    private final Screen parent;
    /**
     * Id of the input that receives typed keys, or null when no input is focused.
     */
    private String focusedInputId = null;

    public CustomScreen(String screenId, Screen parent) {
        super(Component.literal(screenId));
        this.screenId = screenId;
        this.parent   = parent;
    }

    @Override
    protected void init() {
        // Buttons come from the list as it stands when init runs, so a button added later appears
        // only after init runs again, such as on a resize.
        List<CustomScreenRegistry.Widget> widgets = CustomScreenRegistry.get(screenId);
        if (widgets == null) return;
        for (CustomScreenRegistry.Widget w : widgets) {
            if (w.type == CustomScreenRegistry.WidgetType.BUTTON) {
                // Copied to a local so the press handler captures just the id string.
                String btnId = w.id;
                addRenderableWidget(Button.builder(Component.literal(w.text),
                        b -> CustomScreenRegistry.fireAction(screenId, btnId))
                    .bounds(w.x, w.y, w.w > 0 ? w.w : 80, w.h > 0 ? w.h : 20)
                    .build());
            }
        }
    }

    // ── Render ────────────────────────────────────────────────────────────
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // The backdrop goes first so the hand-drawn widgets sit on it, and super runs last so
        // vanilla buttons are drawn above everything.
        g.fill(0, 0, width, height, C_BG);
        g.outline(0, 0, width, height, C_BORDER);

        List<CustomScreenRegistry.Widget> widgets = CustomScreenRegistry.get(screenId);
        if (widgets != null) {
            for (CustomScreenRegistry.Widget w : widgets) {
                switch (w.type) {
                    // A color of 0 counts as unset, so the default text color is used.
                    case LABEL -> g.text(font, w.text, w.x, w.y,
                        w.color != 0 ? w.color : C_TEXT, false);
                    case INPUT -> {
                        boolean focused = w.id.equals(focusedInputId);
                        int borderCol = focused ? 0xFF4488CC : C_BORDER;
                        g.fill(w.x, w.y, w.x + w.w, w.y + w.h, C_INPUT);
                        g.outline(w.x, w.y, w.w, w.h, borderCol);
                        String display = w.value;
                        g.text(font, display, w.x + 3, w.y + 5, C_TEXT, false);
                        if (focused) {
                            // The cursor is always drawn after the last character, because editing
                            // only appends to or trims the end of the value.
                            int curX = w.x + 3 + font.width(display);
                            g.fill(curX, w.y + 3, curX + 1, w.y + w.h - 3, C_CURSOR);
                        }
                    }
                    default -> {} // BUTTON is a vanilla widget, handled by super
                }
            }
        }
        super.extractRenderState(g, mx, my, delta);
    }

    // ── Input handling ────────────────────────────────────────────────────
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int mx = (int) event.x(), my = (int) event.y();
        List<CustomScreenRegistry.Widget> widgets = CustomScreenRegistry.get(screenId);
        if (widgets != null) {
            // Every click clears focus first, so clicking outside all inputs unfocuses. The hit
            // test is inclusive on all four edges.
            focusedInputId = null;
            for (CustomScreenRegistry.Widget w : widgets) {
                if (w.type == CustomScreenRegistry.WidgetType.INPUT
                        && mx >= w.x && mx <= w.x + w.w && my >= w.y && my <= w.y + w.h) {
                    focusedInputId = w.id;
                    // A hit on an input consumes the click, so super never sees it.
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Appends the typed code point to the end of the focused input's value. An input missing from
     * the registry reads as "", and the write to it is ignored.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (focusedInputId != null) {
            String ch = event.codepointAsString();
            String cur = CustomScreenRegistry.getInputValue(screenId, focusedInputId);
            CustomScreenRegistry.setInputValue(screenId, focusedInputId, cur + ch);
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (focusedInputId != null) {
            int key = event.key();
            // Backspace drops the last char and still consumes the key when the value is already
            // empty.
            if (key == 259) { // GLFW_KEY_BACKSPACE
                String cur = CustomScreenRegistry.getInputValue(screenId, focusedInputId);
                if (!cur.isEmpty()) {
                    CustomScreenRegistry.setInputValue(screenId, focusedInputId,
                        cur.substring(0, cur.length() - 1));
                }
                return true;
            }
            if (key == 256) { // GLFW_KEY_ESCAPE
                // With an input focused, Escape only unfocuses it, and returning here keeps the
                // same press from also closing the screen.
                focusedInputId = null;
                return true;
            }
        }
        // With nothing focused, Escape goes back to the parent and is consumed before super sees
        // it.
        if (event.key() == 256) { onClose(); return true; } // GLFW_KEY_ESCAPE
        return super.keyPressed(event);
    }

    /**
     * Restores the screen that was open before this one.
     */
    @Override
    public void onClose() {
        assert minecraft != null;
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
