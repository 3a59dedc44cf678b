/*
 * Keeps a shared list of timed world-space shapes and draws them as line segments each frame.
 * addBox, addLine and addWaypoint store a DrawCall whose expiry is the local player's tick count
 * plus the requested ticks. tickExpiry drops entries whose expiry has been reached, and render,
 * hooked to the BEFORE_GIZMOS level render event by init, draws whatever remains. Nothing is drawn
 * until init has registered render, and an expired entry stays visible until tickExpiry next runs.
 */
package dev.torvino.scripture.client.screen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;

/**
 * Stores 3-D world-space draw instructions (boxes, lines, waypoints).
 *
 * Entries expire once the player's tick count reaches their expiry tick.
 * All mutations are synchronized.
 */
public class WorldDraw {

    enum DrawType { BOX, LINE, WAYPOINT }

    /**
     * Holds one shape as two points in world coordinates plus its color split into channels. An
     * alpha byte of 0 is raised to 0xFF, so a plain RGB value such as 0x00FF0000 is stored with a
     * = 255 and drawn as 0xFFFF0000.
     */
    static final class DrawCall {
        DrawType type;
        double x1, y1, z1, x2, y2, z2;
        String label;
        int r, g, b, a;
        long expireTick;

        DrawCall(DrawType type, double x1, double y1, double z1,
                 double x2, double y2, double z2,
                 String label, int argb, long expireTick) {
            this.type      = type;
            this.x1 = x1; this.y1 = y1; this.z1 = z1;
            this.x2 = x2; this.y2 = y2; this.z2 = z2;
            this.label      = label;
            this.r = (argb >> 16) & 0xFF;
            this.g = (argb >>  8) & 0xFF;
            this.b =  argb        & 0xFF;
            this.a = (argb >> 24) & 0xFF;
            if (this.a == 0) this.a = 0xFF;
            this.expireTick = expireTick;
        }
    }

    /**
     * Every method that reads or changes this list, render included, is static synchronized, so
     * each access holds the WorldDraw class lock.
     */
    private static final List<DrawCall> draws = new ArrayList<>();

    // ── Lifecycle ────────────────────────────────────────────────────────────

    public static void init() {
        LevelRenderEvents.BEFORE_GIZMOS.register(WorldDraw::render);
    }

    // ── Public API ───────────────────────────────────────────────────────────

    public static synchronized void addBox(double x1, double y1, double z1,
                                           double x2, double y2, double z2,
                                           int argb, int ticks) {
        draws.add(new DrawCall(DrawType.BOX, x1, y1, z1, x2, y2, z2, "", argb, expiry(ticks)));
    }

    public static synchronized void addLine(double x1, double y1, double z1,
                                            double x2, double y2, double z2,
                                            int argb, int ticks) {
        draws.add(new DrawCall(DrawType.LINE, x1, y1, z1, x2, y2, z2, "", argb, expiry(ticks)));
    }

    public static synchronized void addWaypoint(double x, double y, double z,
                                                 String label, int argb, int ticks) {
        // A waypoint is stored as a vertical segment from the given point to three blocks above
        // it.
        draws.add(new DrawCall(DrawType.WAYPOINT, x, y, z, x, y + 3.0, z,
            label, argb, expiry(ticks)));
    }

    public static synchronized void clear() {
        draws.clear();
    }

    /** Remove expired entries. */
    public static synchronized void tickExpiry(Minecraft mc) {
        if (mc.player == null || draws.isEmpty()) return;
        long now = mc.player.tickCount;
        Iterator<DrawCall> it = draws.iterator();
        while (it.hasNext()) {
            // Example: added at tick 100 with ticks = 40, an entry gets expireTick 140 and is
            // removed on the first call where tickCount is 140 or more; ticks = 0 expires on the
            // very next call.
            if (it.next().expireTick <= now) it.remove();
        }
    }

    // ── Renderer ─────────────────────────────────────────────────────────────

    private static synchronized void render(LevelRenderContext ctx) {
        // Positions are drawn relative to the camera.
        double cx = ctx.cameraPos().x, cy = ctx.cameraPos().y, cz = ctx.cameraPos().z;
        for (DrawCall d : draws) {
            // Rebuilds the packed color from the stored channels; alpha was already raised from 0
            // to 0xFF at construction.
            int argb = (d.a << 24) | (d.r << 16) | (d.g << 8) | d.b;
            double x1 = d.x1 - cx, y1 = d.y1 - cy, z1 = d.z1 - cz;
            double x2 = d.x2 - cx, y2 = d.y2 - cy, z2 = d.z2 - cz;
            // For a box the two points are opposite corners; each edge uses both values on one
            // axis, so the corners may be given in either order.
            if (d.type == DrawType.BOX) {
                // Twelve edges: four along each axis.
                for (double a : new double[]{y1, y2}) for (double b : new double[]{z1, z2}) ctx.line(x1, a, b, x2, a, b, argb);
                for (double a : new double[]{x1, x2}) for (double b : new double[]{z1, z2}) ctx.line(a, y1, b, a, y2, b, argb);
                for (double a : new double[]{x1, x2}) for (double b : new double[]{y1, y2}) ctx.line(a, b, z1, a, b, z2, argb);
            } else {
                ctx.line(x1, y1, z1, x2, y2, z2, argb);
                // A waypoint's label sits at the top of its segment.
                if (d.type == DrawType.WAYPOINT && !d.label.isEmpty()) ctx.label(d.label, x2, y2, z2, argb);
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static long expiry(int ticks) {
        Minecraft mc = Minecraft.getInstance();
        // With no player the count starts from 0, so ticks = 40 gives expireTick 40, which is
        // later compared against the player's tickCount.
        return (mc.player != null ? mc.player.tickCount : 0) + ticks;
    }
}
