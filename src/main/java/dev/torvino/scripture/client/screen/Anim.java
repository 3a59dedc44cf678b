package dev.torvino.scripture.client.screen;

import java.util.HashMap;
import java.util.Map;

/**
 * Small time-based animation helpers shared by the screens. Everything is driven by
 * System.nanoTime(), so animations run at the same speed whatever the frame rate.
 */
public final class Anim {

    private Anim() {}

    /**
     * Share of durationMs that has passed since startNanos, clamped to 0..1. A start in the future
     * gives 0; a duration of zero or less gives 1. Example: 110 ms after the start of a 220 ms
     * animation the result is 0.5.
     */
    public static float progress(long startNanos, float durationMs) {
        if (durationMs <= 0f) return 1f;
        float elapsedMs = (System.nanoTime() - startNanos) / 1_000_000f;
        return Math.clamp(elapsedMs / durationMs, 0f, 1f);
    }

    /** Cubic ease-out: fast at first, slowing into 1. The input is clamped to 0..1. */
    public static float easeOut(float t) {
        float inv = 1f - Math.clamp(t, 0f, 1f);
        return 1f - inv * inv * inv;
    }

    /**
     * Blends each ARGB channel of a toward b by t (clamped to 0..1). t = 0 gives a, t = 1 gives b.
     */
    public static int lerpColor(int a, int b, float t) {
        float k = Math.clamp(t, 0f, 1f);
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            out |= (Math.round(ca + (cb - ca) * k) & 0xFF) << shift;
        }
        return out;
    }

    /**
     * Per-key hover fade. Each key holds a value that moves toward 1 while its element is
     * hovered and back toward 0 otherwise. beginFrame() must be called once at the start of each
     * frame; it measures the time since the previous frame, and each key then advances by that
     * time on its first get() of the frame. Further get() calls for the same key in the same frame
     * return the value without moving it again.
     */
    public static final class HoverTracker {
        /** Time constant of the exponential approach: about 95 % of the way after 3 × this. */
        private static final float TAU_MS = 50f;
        /** Longer gaps (a stall, or the first frame after a pause) count as this long. */
        private static final float MAX_DT_MS = 250f;

        private static final class Entry {
            float value;
            long  frame = -1;
        }

        private final Map<String, Entry> entries = new HashMap<>();
        private long  frame          = 0;
        private long  lastFrameNanos = 0;
        /** Fraction of the remaining distance to cover this frame. */
        private float blend          = 0f;

        public void beginFrame() {
            long now = System.nanoTime();
            // The first frame has no previous one, so nothing moves on it.
            float dtMs = lastFrameNanos == 0 ? 0f
                    : Math.clamp((now - lastFrameNanos) / 1_000_000f, 0f, MAX_DT_MS);
            lastFrameNanos = now;
            blend = 1f - (float) Math.exp(-dtMs / TAU_MS);
            frame++;
        }

        public float get(String key, boolean hovered) {
            Entry e = entries.computeIfAbsent(key, k -> new Entry());
            if (e.frame != frame) {
                e.frame = frame;
                float target = hovered ? 1f : 0f;
                e.value += (target - e.value) * blend;
                // The exponential approach never lands exactly, so it snaps once close enough.
                if (Math.abs(target - e.value) < 0.002f) e.value = target;
            }
            return e.value;
        }
    }
}
