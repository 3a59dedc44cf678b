/*
 * Enables a script with a world box, a line and a waypoint, ticks once, and checks the lines and
 * labels that the host's level-render context collected. Each point is shifted back by the camera
 * position to world coordinates before it is compared. After five more ticks, all of the draws
 * must be gone.
 */
package dev.torvino.scripture.client.screen;

import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.ExampleHost;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldDrawTest {
    @TempDir static Path dir;

    /**
     * Rounds to three decimals so float noise from the camera shift does not break equality; for
     * example, 2.0000000001 becomes 2.0.
     */
    private static double r(double v) { return Math.round(v * 1000) / 1000.0; }

    /** The world draws run through the interpreter reach the level-render callback, camera-relative, until they expire. */
    @Test
    void boxLineAndWaypointAreDrawnUntilTheyExpire() {
        ExampleHost host = host(new File(dir.toFile(), "game"));
        Script s = ScriptLibrary.create();
        s.stacks.add(stack(b(BlockType.WORLD_BOX, "0", "64", "0", "2", "65", "1", "#FF4444", "5"),
                b(BlockType.WORLD_LINE, "0", "70", "0", "4", "70", "0", "#00FFFF44", "5"),
                b(BlockType.WORLD_WAYPOINT, "3", "64", "3", "Home", "#44FF44", "5")));
        ScriptLibrary.setEnabled(s, true);
        host.tick();

        LevelRenderContext ctx = host.lastLevel;
        Vec3 cam = ctx.cameraPos();
        Set<String> box = new HashSet<>();
        List<String> others = new java.util.ArrayList<>();
        for (LevelRenderContext.Line l : ctx.lines) {
            double[] a = {r(l.x1() + cam.x), r(l.y1() + cam.y), r(l.z1() + cam.z)}, b = {r(l.x2() + cam.x), r(l.y2() + cam.y), r(l.z2() + cam.z)};
            String seg = String.format("%.1f,%.1f,%.1f-%.1f,%.1f,%.1f", a[0], a[1], a[2], b[0], b[1], b[2]);
            // Lines in any colour other than the box's go to others, with their colour as unpadded
            // lowercase hex.
            if (l.argb() != 0xFFFF4444) { others.add(seg + " #" + Integer.toHexString(l.argb())); continue; }
            int differ = 0;
            // Counts the axes on which the two ends differ.
            for (int i = 0; i < 3; i++) if (a[i] != b[i]) differ++;
            assertEquals(1, differ, "box edges run along one axis: " + seg);
            for (double[] p : new double[][]{a, b})
                assertTrue((p[0] == 0 || p[0] == 2) && (p[1] == 64 || p[1] == 65) && (p[2] == 0 || p[2] == 1), "corner: " + seg);
            box.add(seg);
        }
        assertEquals(12, box.size(), "a box is drawn as its twelve edges");
        // A zero alpha draws opaque.
        assertEquals(List.of("0.0,70.0,0.0-4.0,70.0,0.0 #ffffff44", "3.0,64.0,3.0-3.0,67.0,3.0 #ff44ff44"), others);
        assertEquals(1, ctx.labels.size());
        LevelRenderContext.Label lb = ctx.labels.get(0);
        assertEquals("Home", lb.text());
        assertEquals(0xFF44FF44, lb.argb());
        assertEquals(3.0, lb.x() + cam.x, 1e-9);
        assertEquals(67.0, lb.y() + cam.y, 1e-9);

        // Each draw has an expiry of 5, so the first tick plus five more leave nothing drawn.
        for (int i = 0; i < 5; i++) host.tick();
        assertTrue(host.lastLevel.lines.isEmpty() && host.lastLevel.labels.isEmpty(), "expired draws vanish");
    }
}
