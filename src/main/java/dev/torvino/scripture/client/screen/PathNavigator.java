package dev.torvino.scripture.client.screen;

import net.minecraft.client.Minecraft;

/**
 * Tick-driven navigator that walks the local player toward a target position.
 *
 * <p>Steers by setting the player's rotation and velocity directly each tick.
 *
 * <p>Two signals are provided so the script interpreter can react:
 * <ul>
 *   <li>{@link #arrivedPending} – set {@code true} when the target is reached.</li>
 *   <li>{@link #stuckPending}   – set {@code true} when the player has not
 *       moved meaningfully for {@value #STUCK_WINDOW} ticks while navigating.</li>
 * </ul>
 */
public class PathNavigator {

    // ── Target ────────────────────────────────────────────────────────────────
    private static double targetX = Double.NaN;
    /**
     * NaN means no target; isNavigating checks only targetX.
     */
    private static double targetY = Double.NaN;
    private static double targetZ = Double.NaN;

    // ── Stuck detection ───────────────────────────────────────────────────────
    /** Number of ticks of history kept for stuck detection. */
    private static final int    STUCK_WINDOW    = 40;
    /**
     * Stuck means less than 0.3 blocks of horizontal travel across the window.
     */
    private static final double STUCK_DIST      = 0.3;
    private static final double[] posRingX      = new double[STUCK_WINDOW];
    private static final double[] posRingZ      = new double[STUCK_WINDOW];
    private static int  ringIdx      = 0;
    /**
     * The check waits for STUCK_WINDOW fresh samples, so ringIdx needs no reset and old sessions'
     * positions are overwritten first.
     */
    private static int  ticksSinceNav = 0;
    /** Already fired a stuck event for current navigation session? */
    private static boolean stuckFired = false;

    // ── Callbacks ─────────────────────────────────────────────────────────────
    static volatile boolean arrivedPending = false;
    static volatile boolean stuckPending   = false;

    /** Radius in blocks within which the target is considered reached. */
    static volatile double arrivalRange = 2.0;

    private PathNavigator() {}

    // ── Public API ────────────────────────────────────────────────────────────

    public static boolean isNavigating() { return !Double.isNaN(targetX); }

    public static void navigateTo(double x, double y, double z) {
        targetX = x; targetY = y; targetZ = z;
        ticksSinceNav = 0; stuckFired = false;
        arrivedPending = false; stuckPending = false;
    }

    public static void stop() {
        targetX = targetY = targetZ = Double.NaN;
        arrivedPending = stuckPending = false;
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    /** Call every client tick. */
    public static void tick(Minecraft mc) {
        if (!isNavigating() || mc.player == null || mc.level == null) return;

        double px = mc.player.getX();
        double py = mc.player.getY();
        double pz = mc.player.getZ();

        // ── Arrival check ────────────────────────────────────────────────────
        double dx = targetX - px;
        double dz = targetZ - pz;
        // Arrival is horizontal only; height is ignored.
        double hDist = Math.sqrt(dx * dx + dz * dz);
        if (hDist < arrivalRange) {
            stop();
            arrivedPending = true;
            return;
        }

        // ── Steer ─────────────────────────────────────────────────────────────
        // Face target
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        mc.player.setYRot(yaw);
        mc.player.setYHeadRot(yaw);

        // Move horizontally
        double speed = mc.player.isSprinting() ? 0.26 : 0.18;
        // Unit direction times speed; hDist is at least arrivalRange here, so nonzero while the
        // range is positive.
        double nx = (dx / hDist) * speed;
        double nz = (dz / hDist) * speed;

        // Gravity + jump: simple step-climb (jump when colliding with a wall)
        double vy = mc.player.getDeltaMovement().y;
        if (mc.player.horizontalCollision && mc.player.onGround()) {
            vy = 0.42;   // jump to climb ledge
        }
        // If target is above us, jump
        if (hDist < 3.0 && targetY - py > 0.5 && mc.player.onGround()) {
            vy = 0.42;
        }

        mc.player.setDeltaMovement(nx, vy, nz);
        mc.player.setSprinting(true);

        // ── Stuck detection ───────────────────────────────────────────────────
        posRingX[ringIdx] = px;
        posRingZ[ringIdx] = pz;
        ringIdx = (ringIdx + 1) % STUCK_WINDOW;
        ticksSinceNav++;

        if (ticksSinceNav >= STUCK_WINDOW && !stuckFired) {
            // Check movement over the window
            int oldest = ringIdx;   // ring buffer: oldest entry is at current ringIdx
            double oldX = posRingX[oldest];
            double oldZ = posRingZ[oldest];
            double moved = Math.sqrt((px - oldX) * (px - oldX) + (pz - oldZ) * (pz - oldZ));
            if (moved < STUCK_DIST) {
                // Fires once per navigateTo; steering continues after it.
                stuckFired = true;
                stuckPending = true;
            }
        }
    }

}
