/*
 * Runs one script of overlay blocks and checks the results over three ticks. A fade-out and a set
 * alpha dim drawn text, and a set scale leaves the drawn position alone. A boss bar's new title
 * and a toast's subtitle reach the game's overlays, and faded text stops being drawn.
 */
package dev.torvino.scripture.client.screen;

import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import host.ExampleHost;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UIOverlaySlipsTest {
    @TempDir static Path dir;

    /**
     * Returns the first text of the last frame that equals the given one, and fails the test when
     * none does.
     */
    private static GuiGraphicsExtractor.Text drawn(ExampleHost host, String text) {
        return host.lastFrame.texts.stream().filter(t -> t.text().equals(text)).findFirst().orElseThrow();
    }

    /** Text and timer follow fades, text its scale, and boss-bar title and toast subtitle reach the game. */
    @Test
    void textFadesAndScalesAndBossBarAndToastUpdatesApply() {
        ExampleHost host = host(new File(dir.toFile(), "game"));
        Script s = ScriptLibrary.create();
        s.stacks.add(stack(b(BlockType.UI_TEXT, "fade", "Faded", "10", "10", "#FFFFFF"),
                b(BlockType.UI_FADE_OUT, "fade", "2"),
                b(BlockType.UI_TIMER, "tm", "10", "50", "30", "false", "#FFFFFF"),
                b(BlockType.UI_SET_ALPHA, "tm", "0.5"),
                b(BlockType.UI_TEXT, "big", "Big", "20", "30", "#FFFFFF"),
                b(BlockType.UI_SET_SCALE, "big", "2"),
                b(BlockType.UI_BOSS_BAR, "bar1", "Old"),
                b(BlockType.UI_BOSS_BAR_TITLE, "bar1", "New"),
                b(BlockType.UI_TOAST, "t1", "Hi", ""),
                b(BlockType.UI_TOAST_SUB, "t1", "there")));
        ScriptLibrary.setEnabled(s, true);
        host.tick();
        assertEquals(0xFFFFFFFF, drawn(host, "Faded").color());
        host.tick();

        // An alpha of one half scales 255 to 127, which is 0x7F, held in the top byte of the
        // colour.
        assertEquals(0x7FFFFFFF, drawn(host, "Faded").color(), "halfway through its fade-out");
        assertEquals(0x7FFFFFFF, drawn(host, "0:00").color(), "the timer at alpha 0.5");
        GuiGraphicsExtractor.Text big = drawn(host, "Big");
        assertEquals(2f, big.scale());
        // The scale leaves x and y as the block gave them.
        assertEquals(20, big.x());
        assertEquals(30, big.y());

        var bars = host.mc.gui.hud.getBossOverlay().bars().values();
        assertEquals(1, bars.size());
        assertEquals("New", bars.iterator().next().getName().getString());
        var toasts = host.mc.gui.toastManager().toasts;
        // The subtitle lands on the newest toast.
        assertEquals("there", toasts.get(toasts.size() - 1).message().getString());
        host.tick();
        assertTrue(host.lastFrame.texts.stream().noneMatch(t -> t.text().equals("Faded")), "hidden once faded out");
    }
}
