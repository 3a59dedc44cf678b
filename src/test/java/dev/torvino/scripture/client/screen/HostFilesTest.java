/*
 * Checks settings save and load, persistent variables, the path navigator and the HUD overlay's
 * drawing, hit tests, fades and timers. All tests share one host in a temporary game directory
 * whose config and scripts folders hold the files written and read back. The navigator and overlay
 * advance only on host ticks, and the overlay tests clear every element at the end so their
 * elements are not drawn in other tests.
 */
package dev.torvino.scripture.client.screen;

import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.ExampleHost;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.client.player.LocalPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings, persistent variables, navigation and the HUD overlay, in a host's game directory. */
class HostFilesTest {
    @TempDir static Path dir;
    static ExampleHost host;

    @BeforeAll static void start() { host = host(dir.toFile()); }

    @Test
    void settingsSaveAndLoadBackAndBadValuesKeepCurrent() throws Exception {
        ScriptureSettings s = ScriptureSettings.get();
        // Known values are saved first, then overwritten in memory, so load must restore them from
        // the file.
        s.theme = "nord"; s.snapDistance = 12; s.scrollSensitivity = 2.5f; s.showTooltips = false; s.customAccent = 0xFF123456;
        ScriptureSettings.save(host.mc);
        s.theme = "cyber"; s.snapDistance = 1; s.scrollSensitivity = 0f; s.showTooltips = true; s.customAccent = 0;
        ScriptureSettings.load(host.mc);
        assertEquals(List.of("nord", 12, 2.5f, false, 0xFF123456),
                List.of(s.theme, s.snapDistance, s.scrollSensitivity, s.showTooltips, s.customAccent));

        // Every value is unusable: a negative distance, an unparsable float, an empty theme, a
        // non-hex accent, a non-boolean and a number beyond int range; load keeps the current
        // field for each.
        Files.writeString(dir.resolve("config/scripture_settings.json"), "{\"snapDistance\": -3, \"scrollSensitivity\": 1.2.3,"
                + " \"theme\": \"\", \"customAccent\": \"zz\", \"showTooltips\": yes, \"paletteWidth\": 99999999999}");
        // Set just before load, so paletteWidth still being 150 shows the overflowing value was
        // rejected.
        s.paletteWidth = 150;
        ScriptureSettings.load(host.mc);
        assertEquals(List.of("nord", 12, 2.5f, false, 0xFF123456, 150),
                List.of(s.theme, s.snapDistance, s.scrollSensitivity, s.showTooltips, s.customAccent, s.paletteWidth));
    }

    @Test
    void persistentVarsKeepMultiLineValuesAndStoredEntries() throws Exception {
        // The value holds a newline and a tab, and load must return it whole.
        PersistentVars.save("note", "line one\nline\ttwo");
        PersistentVars.save("n", "5");
        assertEquals("line one\nline\ttwo", PersistentVars.load("note"));
        // saveAll keeps note, replaces n with 6 and adds k, as loadAll shows.
        PersistentVars.saveAll(Map.of("n", "6", "k", "v"));
        Map<String, String> back = new HashMap<>();
        PersistentVars.loadAll(back);
        assertEquals(Map.of("note", "line one\nline\ttwo", "n", "6", "k", "v"), back);
        // A name never saved loads as 0.
        assertEquals("0", PersistentVars.load("missing"));
        Path f = dir.resolve("scripts/persistent_vars.txt");   // a file the read fails on is not overwritten
        // The appended bytes are not valid UTF-8, so reading the file fails and the next save must
        // leave it byte for byte unchanged.
        Files.writeString(f, "city\tcafé\n", java.nio.charset.StandardCharsets.ISO_8859_1, java.nio.file.StandardOpenOption.APPEND);
        byte[] stored = Files.readAllBytes(f);
        PersistentVars.save("n", "7");
        assertArrayEquals(stored, Files.readAllBytes(f));
    }

    @Test
    void navigatorSteersArrivesAndReportsStuckOnce() {
        LocalPlayer p = host.mc.player;
        // Start at 0.5 64 0.5 with a target 16 blocks west at -15.5.
        p.setPos(0.5, 64, 0.5);
        PathNavigator.navigateTo(-15.5, 64, 0.5);
        // Ticks until navigation ends, capped at 200 so a failure cannot loop forever.
        for (int i = 0; i < 200 && PathNavigator.isNavigating(); i++) host.tick();
        assertTrue(PathNavigator.arrivedPending);
        assertFalse(PathNavigator.stuckPending);
        // Yaw 90 faces west, toward the target's -x.
        assertEquals(90f, p.getYRot(), 0.01f);
        // Arrival counts within two blocks short of the target: x ends between -15.5 and -13.5.
        assertTrue(p.getX() < -13.5 && p.getX() > -15.5, "x " + p.getX());

        // A new target clears the earlier arrival flag at once.
        PathNavigator.navigateTo(20, 64, 0.5);
        assertFalse(PathNavigator.arrivedPending);
        // Each tick puts the player back at the start with no velocity, so no progress is made;
        // stuckPending must turn true on tick 40 alone, and clearing it after each check shows
        // whether it is raised again.
        for (int i = 1; i <= 80; i++) {
            p.setPos(0.5, 64, 0.5);
            p.setDeltaMovement(0, 0, 0);
            host.tick();
            assertEquals(i == 40, PathNavigator.stuckPending, "tick " + i);
            PathNavigator.stuckPending = false;
        }
        // Being stuck leaves navigation running until stop() ends it.
        assertTrue(PathNavigator.isNavigating());
        PathNavigator.stop();
    }

    @Test
    void overlayDrawsElementsAndHitsButtons() {
        // Tags are stripped from the drawn text, so it is drawn as Hi there.
        UIOverlay.setText("t", "<red>Hi</red> there", 10, 20, 0xFFFFFFFF, false);
        UIOverlay.setSidebar("sb", "<b>Stats</b>", 0xFFFFFF00, 300, 10, 100);
        UIOverlay.setSidebarLine("sb", 1, "kills 3");
        UIOverlay.createButton("b", "<b>Go</b>", 100, 50, 40, 20, 0xFF202020, 0xFFFFFFFF, 0xFF888888);
        host.tick();
        assertTrue(drawn("Hi there", 10, 20) && drawn("Stats", 335, 12) && drawn("kills 3", 304, 35) && drawn("Go", 114, 56),
                host.lastFrame.texts.toString());

        // A 40 by 20 button at 100,50 is hit from 100 to 139 across and 50 to 69 down; 140 and 99
        // lie outside.
        assertEquals("b", UIOverlay.getClickedButtonId(100, 50));
        assertEquals("b", UIOverlay.getClickedButtonId(139, 69));
        assertNull(UIOverlay.getClickedButtonId(140, 50));
        assertNull(UIOverlay.getClickedButtonId(99, 50));
        // A disabled button is not hit.
        UIOverlay.setButtonEnabled("b", false);
        assertNull(UIOverlay.getClickedButtonId(100, 50));
        UIOverlay.setButtonEnabled("b", true);
        // With the anchor at BOTTOM_RIGHT the button is hit at 540,310 and no longer at its old
        // position.
        UIOverlay.setAnchor("b", UIElement.Anchor.BOTTOM_RIGHT);
        assertEquals("b", UIOverlay.getClickedButtonId(540, 310));
        assertNull(UIOverlay.getClickedButtonId(100, 50));
        UIOverlay.clearAll();
    }

    @Test
    void overlayFadesAndTimersAdvanceWithTick() {
        UIOverlay.setText("f", "fade", 0, 0, 0xFFFFFFFF, false);
        // Fades in over 4 ticks, so after two ticks alpha is 0.5 and the text is drawn with alpha
        // byte 0x7F.
        UIOverlay.fadeIn("f", 4);
        // At 20 ticks a second, two ticks leave cd at 1.9 s, shown 0:01, and up at 0.1 s, shown
        // 0:00; after 45 ticks cd has stopped at 0 and up reads 2.25 s, shown 0:02.
        UIOverlay.createTimer("cd", 0, 100, 2, true, 0xFFFFFFFF);
        UIOverlay.createTimer("up", 0, 120, 2, false, 0xFFFFFFFF);
        UIOverlay.timerStart("cd");
        UIOverlay.timerStart("up");
        host.tick();
        host.tick();
        assertEquals(0.5f, UIOverlay.getElement("f").alpha, 1e-4f);
        assertTrue(host.lastFrame.texts.contains(new Text("fade", 0, 0, 0x7FFFFFFF, 1f)), host.lastFrame.texts.toString());
        assertTrue(drawn("0:01", 0, 100) && drawn("0:00", 0, 120));
        for (int i = 0; i < 43; i++) host.tick();
        assertEquals(1f, UIOverlay.getElement("f").alpha);
        assertFalse(UIOverlay.getElement("cd").timerRunning);
        assertEquals(0f, UIOverlay.timerSeconds("cd"));
        assertTrue(drawn("0:00", 0, 100) && drawn("0:02", 0, 120));

        // A two-tick fade out: alpha 0.5 after one tick, then the element turns invisible and is
        // no longer drawn.
        UIOverlay.fadeOut("f", 2);
        host.tick();
        assertEquals(0.5f, UIOverlay.getElement("f").alpha, 1e-4f);
        host.tick();
        assertFalse(UIOverlay.getElement("f").visible);
        assertFalse(drawn("fade", 0, 0));
        UIOverlay.clearAll();
    }

    private static boolean drawn(String text, int x, int y) {
        return host.lastFrame.texts.stream().anyMatch(t -> t.text().equals(text) && t.x() == x && t.y() == y);
    }
}
