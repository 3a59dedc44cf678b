/*
 * Shows a centered prompt dialog that collects one line of typed text and hands it to
 * ScriptInterpreter.get().resumeInput under varName. Character events append to buffer, Backspace
 * trims it, and Enter or the Submit button pass the buffer on. Escape, cancel and onClose pass an
 * empty string instead. Each of these paths resumes the interpreter and then clears the screen, so
 * a script waiting on this input continues whichever way the dialog is left.
 */
package dev.torvino.scripture.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Modal text-input dialog.
 * Render:  a small centered panel with a single field and a Submit button.
 */
public class InputScreen extends Screen {

    private static final int PANEL_W = 300;
    private static final int PANEL_H = 100;
    private static final int C_OVERLAY = 0xAA000000;
    private static final int C_PANEL = 0xFF1C2128;
    private static final int C_BORDER = 0xFF30363D;
    private static final int C_TEXT = 0xFFCDD9E5;
    private static final int C_INPUT = 0xFF0D1117;
    private static final int C_DIM = 0xFF6E7681;

    private final String prompt;
    private final String varName;
    private String buffer = "";

    public InputScreen(String prompt, String varName) {
        super(Component.literal("Input"));
        this.prompt = prompt;
        this.varName = varName;
    }

    @Override
    protected void init() {
        // Puts the button 8 pixels in from the panel's bottom-right corner: 300 - 68 + 60 ends at
        // px + 292, and 100 - 22 + 14 ends at py + 92. On an 854-wide screen px is (854 - 300) / 2
        // = 277.
        int px = (width - PANEL_W) / 2;
        int py = (height - PANEL_H) / 2;
        addRenderableWidget(Button.builder(Component.literal("Submit"),
                b -> submit())
                .bounds(px + PANEL_W - 68, py + PANEL_H - 22, 60, 14)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Dim the game behind this dialog
        g.fill(0, 0, width, height, C_OVERLAY);

        // Same centering formula as init, so the panel stays behind the Submit button built there.
        int px = (width - PANEL_W) / 2;
        int py = (height - PANEL_H) / 2;

        // Panel
        g.fill(px, py, px + PANEL_W, py + PANEL_H, C_PANEL);
        g.outline(px, py, PANEL_W, PANEL_H, C_BORDER);

        // Prompt
        g.text(font, prompt, px + 8, py + 10, C_TEXT, false);

        // Input box
        int ix = px + 8, iy = py + 30, iw = PANEL_W - 16, ih = 18;
        g.fill(ix, iy, ix + iw, iy + ih, C_INPUT);
        g.outline(ix, iy, iw, ih, C_BORDER);
        String display = buffer + "▌";
        // (18 - 8) / 2 = 5 centers 8-pixel-tall glyphs vertically in the 18-pixel box; the
        // trailing block character acts as a cursor.
        g.text(font, display, ix + 4, iy + (ih - 8) / 2, C_TEXT, false);

        // Hint
        g.text(font, "Press Enter or click Submit to confirm", px + 8, py + 56, C_DIM, false);
        g.text(font, "Escape = cancel (submits empty)", px + 8, py + 68, C_DIM, false);

        // Called last so the widgets, including Submit, draw on top of the panel fills.
        super.extractRenderState(g, mx, my, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (key == 257) { // ENTER
            submit();
            return true;
        }
        // Escape is handled here before super sees it, so it resumes with an empty value just like
        // onClose.
        if (key == 256) { // ESC
            cancel();
            return true;
        }

        if (key == 259) { // BACKSPACE
            if (!buffer.isEmpty())
                buffer = buffer.substring(0, buffer.length() - 1);
            // Consumed even when the buffer is already empty, so Backspace never reaches the
            // default handling.
            return true;
        }

        // Any other key, such as Tab for focus, gets the default screen handling.
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Every typed character is appended with no length limit or filtering.
        buffer += event.codepointAsString();
        return true;
    }

    @Override
    public void onClose() {
        ScriptInterpreter.get().resumeInput(varName, "");
        assert minecraft != null;
        minecraft.gui.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the dialog is open.
        return false;
    }

    private void submit() {
        ScriptInterpreter.get().resumeInput(varName, buffer);
        assert minecraft != null;
        minecraft.gui.setScreen(null);
    }

    private void cancel() {
        ScriptInterpreter.get().resumeInput(varName, "");
        assert minecraft != null;
        minecraft.gui.setScreen(null);
    }
}
