package dev.torvino.scripture.client.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain data object representing one UI element.
 * All position/size fields are stored as ints.
 */
public class UIElement {

    /**
     * Which of the shared fields below each type reads is decided by the renderer, not by this
     * class.
     */
    public enum Type { TEXT, RECT, PROGRESS_BAR, GRADIENT_RECT, OUTLINED_RECT, LINE, TIMER, BOSS_BAR, SIDEBAR, TOAST, BUTTON }

    /**
     * Elements start at NONE.
     */
    public enum Anchor {
        NONE,
        TOP_LEFT, TOP_RIGHT, TOP_CENTER,
        BOTTOM_LEFT, BOTTOM_RIGHT, BOTTOM_CENTER,
        CENTER, LEFT_CENTER, RIGHT_CENTER
    }

    /**
     * id and type are fixed at construction; every other field can be changed afterwards.
     */
    public final String id;
    public final Type   type;
    public Anchor anchor = Anchor.NONE;

    /** Pixel X (top-left). */
    public int x;
    /** Pixel Y (top-left). */
    public int y;

    /** Width in pixels (progress bar / rect). */
    public int    w        = 80;
    /** Height in pixels (progress bar / rect). */
    public int    h        = 20;

    /** Display text (TEXT elements). */
    public String text     = "";

    /** ARGB text / fill color. */
    public int    color    = 0xFFFFFFFF;

    /** ARGB background (RECT / PROGRESS_BAR track). */
    public int    bgColor  = 0xFF333333;

    /** Secondary ARGB color for GRADIENT_RECT (bottom color). */
    public int    colorBottom = 0xFF000000;

    /** ARGB border color for OUTLINED_RECT. */
    public int    borderColor = 0xFF888888;

    /** Border thickness in pixels for OUTLINED_RECT. */
    public int    borderWidth = 1;

    /** Fill fraction 0–1 for PROGRESS_BAR. */
    public float  progress = 1f;

    /** Whether the element is drawn at all. */
    public boolean visible = true;

    /** Whether text uses a drop-shadow. */
    public boolean shadow  = false;

    /** Font scale multiplier for TEXT elements. */
    public float scale    = 1f;

    /** Z-layer; higher values are drawn on top. */
    public int    layer   = 0;

    /** Overall opacity 0–1. */
    public float  alpha   = 1f;

    // ── fade-over-time ───────────────────────────────────────────────────
    /** Alpha value when the fade began. */
    public float  alphaStart      = 1f;
    /** Target alpha (0 = invisible, 1 = opaque). */
    public float  alphaTarget     = 1f;
    /** Remaining ticks until the fade animation completes (0 = no active fade). */
    public int    alphaFadeTicks  = 0;
    /** Total duration in ticks for the current fade. */
    public int    alphaFadeTotal  = 0;

    // ── TIMER / BOSS_BAR ────────────────────────────────────────────────
    public boolean timerRunning     = false;
    /**
     * Timer and boss-bar state lives on every element regardless of type and starts stopped at
     * zero ticks.
     */
    public boolean timerCountdown   = false;
    public int     timerTicks       = 0;
    public int     timerMaxTicks    = 0;
    public String  bossBarColor     = "RED";
    public String  bossBarStyle     = "PROGRESS";

    // ── SIDEBAR / TOAST ─────────────────────────────────────────────────
    public List<String> lines = new ArrayList<>();
    public String subtitle = "";

    /** Set to false to skip this element without removing it from the layout. */
    public boolean enabled = true;

    /**
     * Only id, type and position are set here. Every other field starts at the default declared
     * above, e.g. an 80x20 white element at full opacity.
     */
    public UIElement(String id, Type type, int x, int y) {
        this.id   = id;
        this.type = type;
        this.x    = x;
        this.y    = y;
    }
}
