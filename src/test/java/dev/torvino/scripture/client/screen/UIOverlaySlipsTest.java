package dev.torvino.scripture.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import host.ExampleHost;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UIOverlaySlipsTest {
    @TempDir static Path dir;

    private static CanvasBlock blk(BlockType t, String... p) {
        CanvasBlock b = new CanvasBlock(t);
        System.arraycopy(p, 0, b.params, 0, p.length);
        return b;
    }

    private static GuiGraphicsExtractor.Text drawn(ExampleHost host, String text) {
        return host.lastFrame.texts.stream().filter(t -> t.text().equals(text)).findFirst().orElseThrow();
    }

    /** Text and timer follow fades, text its scale, and boss-bar title and toast subtitle reach the game. */
    @Test
    void textFadesAndScalesAndBossBarAndToastUpdatesApply() {
        ExampleHost host = new ExampleHost(new File(dir.toFile(), "game"), false);
        host.tick();
        Script s = ScriptLibrary.create();
        Script.Stack st = new Script.Stack(0, 0);
        st.blocks.add(blk(BlockType.UI_TEXT, "fade", "Faded", "10", "10", "#FFFFFF"));
        st.blocks.add(blk(BlockType.UI_FADE_OUT, "fade", "2"));
        st.blocks.add(blk(BlockType.UI_TIMER, "tm", "10", "50", "30", "false", "#FFFFFF"));
        st.blocks.add(blk(BlockType.UI_SET_ALPHA, "tm", "0.5"));
        st.blocks.add(blk(BlockType.UI_TEXT, "big", "Big", "20", "30", "#FFFFFF"));
        st.blocks.add(blk(BlockType.UI_SET_SCALE, "big", "2"));
        st.blocks.add(blk(BlockType.UI_BOSS_BAR, "bar1", "Old"));
        st.blocks.add(blk(BlockType.UI_BOSS_BAR_TITLE, "bar1", "New"));
        st.blocks.add(blk(BlockType.UI_TOAST, "t1", "Hi", ""));
        st.blocks.add(blk(BlockType.UI_TOAST_SUB, "t1", "there"));
        s.stacks.add(st);
        ScriptLibrary.setEnabled(s, true);
        host.tick();
        assertEquals(0xFFFFFFFF, drawn(host, "Faded").color());
        host.tick();

        assertEquals(0x7FFFFFFF, drawn(host, "Faded").color(), "halfway through its fade-out");
        assertEquals(0x7FFFFFFF, drawn(host, "0:00").color(), "the timer at alpha 0.5");
        GuiGraphicsExtractor.Text big = drawn(host, "Big");
        assertEquals(2f, big.scale());
        assertEquals(20, big.x());
        assertEquals(30, big.y());

        var bars = host.mc.gui.hud.getBossOverlay().bars().values();
        assertEquals(1, bars.size());
        assertEquals("New", bars.iterator().next().getName().getString());
        var toasts = host.mc.gui.toastManager().toasts;
        assertEquals("there", toasts.get(toasts.size() - 1).message().getString());
        host.tick();
        assertTrue(host.lastFrame.texts.stream().noneMatch(t -> t.text().equals("Faded")), "hidden once faded out");
    }
}
