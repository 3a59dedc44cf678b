/*
 * Keeps a registry of string-keyed HUD elements in a static insertion-ordered map. The public
 * setters create and change these elements, and `tick()` and `render()` read them. `tick()` runs
 * once per game tick and advances alpha fades, timers and hotbar-highlight countdowns. `render()`
 * draws the hotbar highlights and then every visible element, sorted by layer. Boss-bar elements
 * are not drawn here; they are mirrored into the client's own boss overlay map under a random UUID
 * kept per id. Toasts are handed to the vanilla system toast manager. All state is static and
 * shared, so setters, ticking, drawing and button hit-testing all see the same elements.
 */
package dev.torvino.scripture.client.screen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/**
 * Static-only holder: the private constructor blocks instances, and nothing here synchronizes
 * access to the shared maps.
 */
public final class UIOverlay {

    // ── State ──
    private static final Map<String, UIElement> elements  = new LinkedHashMap<>();

    // Per-element UUID for boss bar events
    private static final Map<String, UUID> bossBarUUIDs = new LinkedHashMap<>();

    // Cached reflective access to BossHealthOverlay's private `events` map
    private static Field bossEventsField = null;

    /**
     * Fetches the HUD's boss overlay and reads its declared field named "events" from the runtime
     * class, returning the live map itself. Puts and removes on that map therefore change what the
     * game draws at once. Any exception yields null, and every caller checks for null and skips
     * the boss-bar step.
     */
    @SuppressWarnings("unchecked")
    private static Map<UUID, LerpingBossEvent> getBossEvents() {
        try {
            Minecraft mc = Minecraft.getInstance();
            BossHealthOverlay boss = mc.gui.hud.getBossOverlay();
            // The Field is looked up once and cached; if the lookup throws, it stays null and is
            // tried again on the next call.
            if (bossEventsField == null) {
                bossEventsField = boss.getClass().getDeclaredField("events");
                bossEventsField.setAccessible(true);
            }
            return (Map<UUID, LerpingBossEvent>) bossEventsField.get(boss);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Names are upper-cased before lookup, so "blue" gives BLUE; an unknown name such as "teal",
     * or a null name, throws inside the try and falls back to RED.
     */
    private static BossEvent.BossBarColor parseBossBarColor(String name) {
        try { return BossEvent.BossBarColor.valueOf(name.toUpperCase()); } catch (Exception ignored) {}
        return BossEvent.BossBarColor.RED;
    }

    /**
     * Same lookup as for colours, with PROGRESS as the fallback; "notched_10" becomes NOTCHED_10.
     */
    private static BossEvent.BossBarOverlay parseBossBarOverlay(String name) {
        try { return BossEvent.BossBarOverlay.valueOf(name.toUpperCase()); } catch (Exception ignored) {}
        return BossEvent.BossBarOverlay.PROGRESS;
    }

    private static void syncBossBar(String id, UIElement el) {
        // The UUID is created once per id and then reused, so repeated syncs update one bar
        // instead of adding new ones.
        UUID uuid = bossBarUUIDs.computeIfAbsent(id, k -> UUID.randomUUID());
        Map<UUID, LerpingBossEvent> events = getBossEvents();
        if (events == null) return;

        // Hiding removes the native event but keeps the UUID, so showing the bar again re-adds it
        // under the same key.
        if (!el.visible) {
            events.remove(uuid);
            return;
        }

        // An existing event is updated in place; a new one is constructed only the first time, or
        // after the bar was hidden.
        LerpingBossEvent existing = events.get(uuid);
        if (existing != null) {
            existing.setName(MiniMsg.parse(el.text));
            // Progress is clamped to [0,1] before it reaches the overlay, so 1.4 becomes 1 and
            // -0.2 becomes 0; the element keeps the raw value.
            existing.setProgress(Math.max(0f, Math.min(1f, el.progress)));
            existing.setColor(parseBossBarColor(el.bossBarColor));
            existing.setOverlay(parseBossBarOverlay(el.bossBarStyle));
        } else {
            events.put(uuid, new LerpingBossEvent(
                uuid, MiniMsg.parse(el.text),
                Math.max(0f, Math.min(1f, el.progress)),
                parseBossBarColor(el.bossBarColor), parseBossBarOverlay(el.bossBarStyle),
                false, false, false
            ));
        }
    }

    private UIOverlay() {}

    public static void tick() {
        // Hotbar countdowns advance first; elements then follow in insertion order.
        tickHotbarHighlights();

        for (UIElement el : elements.values()) {
            // ── Alpha fading ──
            if (el.alphaFadeTicks > 0) {
                el.alphaFadeTicks--;
                // `t` is the fraction of the fade done. With total 10, the first tick leaves 9
                // ticks, so t=0.1 and a 0→1 fade gives alpha 0.1. A total of zero skips the
                // division and jumps to t=1.
                float t = el.alphaFadeTotal > 0
                    ? (float)(el.alphaFadeTotal - el.alphaFadeTicks) / el.alphaFadeTotal
                    : 1f;
                el.alpha = el.alphaStart + (el.alphaTarget - el.alphaStart) * t;
                // The last step snaps exactly to the target. A fade that ends at or below zero
                // hides the element, which is how `fadeOut` finishes.
                if (el.alphaFadeTicks == 0) {
                    el.alpha = el.alphaTarget;
                    if (el.alpha <= 0f) el.visible = false;
                }
            }

            // ── Timer tick ──
            if (el.type == UIElement.Type.TIMER && el.timerRunning && el.timerMaxTicks > 0) {
                el.timerTicks++;
                if (el.timerCountdown && el.timerTicks >= el.timerMaxTicks) {
                    el.timerTicks = el.timerMaxTicks;
                    el.timerRunning = false;
                }
            } else if (el.type != UIElement.Type.TOAST && el.timerRunning && el.timerMaxTicks > 0) {
                el.timerTicks++;
            }
        }
    }

    public static void render(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        // Hotbar highlights are drawn before the empty check, so they show even when no elements
        // exist.
        renderHotbarHighlights(g, mc);

        if (elements.isEmpty()) return;

        Font font = mc.font;
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();

        // Build sorted list by layer
        List<UIElement> sorted = new ArrayList<>(elements.values());
        // Values are copied and sorted by layer. List.sort is stable, so elements on the same
        // layer keep insertion order and later ones draw over earlier ones.
        sorted.sort(Comparator.comparingInt(e -> e.layer));

        for (UIElement el : sorted) {
            if (!el.visible) continue;
            // Boss bars appear through the native overlay and toasts through the system toast
            // manager, so neither is drawn in this loop.
            if (el.type == UIElement.Type.BOSS_BAR || el.type == UIElement.Type.TOAST) continue;

            // Alpha is clamped to [0,1] and then used by `applyAlpha` to scale each colour's own
            // alpha byte.
            float a = Math.min(1f, Math.max(0f, el.alpha));
            // Anchored positions are resolved against the scaled screen size on every frame, so
            // they follow window resizes.
            int rx = resolveX(el, sw);
            int ry = resolveY(el, sh);

            switch (el.type) {
                case TEXT -> {
                    // Translating and then scaling makes the text grow from its anchor point,
                    // drawn at 0,0 in local space. Push and pop keep the transform from leaking
                    // into later elements.
                    g.pose().pushMatrix().translate(rx, ry).scale(el.scale);
                    g.text(font, MiniMsg.parse(el.text), 0, 0, applyAlpha(el.color, a), el.shadow);
                    g.pose().popMatrix();
                }

                case RECT -> {
                    g.fill(rx, ry, rx + el.w, ry + el.h, applyAlpha(el.color, a));
                }

                case PROGRESS_BAR -> {
                    // Background
                    g.fill(rx, ry, rx + el.w, ry + el.h, applyAlpha(el.bgColor, a));
                    // Fill
                    int fw = (int)(el.w * Math.max(0f, Math.min(1f, el.progress)));
                    if (fw > 0) {
                        g.fill(rx, ry, rx + fw, ry + el.h, applyAlpha(el.color, a));
                    }
                }

                case GRADIENT_RECT -> {
                    // fillGradient(x1, y1, x2, y2, color1, color2) — y1 color top, y2 color bottom
                    g.fillGradient(rx, ry, rx + el.w, ry + el.h,
                        applyAlpha(el.color, a), applyAlpha(el.colorBottom, a));
                }

                case OUTLINED_RECT -> {
                    // The border is at least 1 px. Top and bottom strips span the full width, and
                    // the side strips fit between them so no corner is filled twice. Example:
                    // w=50, h=20, bw=2 gives top rows ry..ry+2, bottom rows ry+18..ry+20, and
                    // sides ry+2..ry+18.
                    int bw = Math.max(1, el.borderWidth);
                    // Fill
                    g.fill(rx, ry, rx + el.w, ry + el.h, applyAlpha(el.color, a));
                    // Border
                    int bc = applyAlpha(el.borderColor, a);
                    g.fill(rx, ry, rx + el.w, ry + bw, bc);
                    g.fill(rx, ry + el.h - bw, rx + el.w, ry + el.h, bc);
                    g.fill(rx, ry + bw, rx + bw, ry + el.h - bw, bc);
                    g.fill(rx + el.w - bw, ry + bw, rx + el.w, ry + el.h - bw, bc);
                }

                case LINE -> {
                    // The start point goes through anchor resolution, but the end point stored in
                    // w and h is used directly as screen coordinates.
                    int x1 = rx, y1 = ry, x2 = el.w, y2 = el.h;
                    int lc = applyAlpha(el.color, a);
                    // Purely horizontal or vertical lines use the built-in line calls; any other
                    // slope is stepped pixel by pixel.
                    if (y1 == y2) {
                        g.horizontalLine(x1, x2, y1, lc);
                    } else if (x1 == x2) {
                        g.verticalLine(x1, y1, y2, lc);
                    } else {
                        drawLineDiagonal(g, x1, y1, x2, y2, lc);
                    }
                }

                case TIMER -> {
                    // Countdowns show the time remaining. Max 600 ticks with 150 elapsed gives 450
                    // ticks, shown as "0:22"; negative results are clamped to 0.
                    int dispTicks = el.timerCountdown && el.timerMaxTicks > 0
                        ? el.timerMaxTicks - el.timerTicks
                        : el.timerTicks;
                    g.text(font, MiniMsg.parse(formatTime(Math.max(0, dispTicks))), rx, ry, applyAlpha(el.color, a), el.shadow);
                }

                case SIDEBAR -> {
                    int bg = applyAlpha(el.bgColor, a);
                    // Height is a 14 px header area, 10 px per line and 4 px padding, so 3 lines
                    // give 48. The header is a 12 px dark strip, followed by a 1 px rule at ry+12.
                    int h = 14 + el.lines.size() * 10 + 4;
                    // Header
                    g.fill(rx, ry, rx + el.w, ry + 12, applyAlpha(0xFF222222, a));
                    g.centeredText(font, MiniMsg.parse(el.text).getString(), rx + el.w / 2, ry + 2, applyAlpha(el.color, a));
                    // Body background
                    g.fill(rx, ry + 12, rx + el.w, ry + h, bg);
                    // Border line under header
                    g.fill(rx, ry + 12, rx + el.w, ry + 13, applyAlpha(el.borderColor, a));
                    // Lines
                    int lineY = ry + 15;
                    for (String line : el.lines) {
                        // For n lines the last one ends at ry+13+10n, 5 px above the bottom, so
                        // with this height the check never cuts a line.
                        if (lineY + 8 > ry + h) break;
                        // `getString` flattens the parsed text to a plain string. Each line is
                        // drawn in a fixed light grey with no shadow.
                        g.text(font, MiniMsg.parse(line).getString(), rx + 4, lineY, applyAlpha(0xFFCCCCCC, a), false);
                        lineY += 10;
                    }
                    // Outer border
                    int bdc = applyAlpha(el.borderColor, a);
                    // The outer 1 px border is drawn last so it sits over the header and body
                    // edges.
                    g.fill(rx,               ry,               rx + el.w, ry + 1,     bdc);
                    g.fill(rx,               ry + h - 1,       rx + el.w, ry + h,     bdc);
                    g.fill(rx,               ry + 1,           rx + 1,    ry + h - 1, bdc);
                    g.fill(rx + el.w - 1, ry + 1, rx + el.w, ry + h - 1, bdc);
                }

                case BUTTON -> {
                    // Disabled buttons swap to fixed greys. For buttons, colorBottom holds the
                    // label colour set in `createButton`.
                    int bg = applyAlpha(el.enabled ? el.color : 0xFF555555, a);
                    int bc = applyAlpha(el.enabled ? el.borderColor : 0xFF888888, a);
                    int tc = applyAlpha(el.enabled ? el.colorBottom : 0xFF888888, a);
                    // Background + border
                    g.fill(rx, ry, rx + el.w, ry + el.h, bg);
                    g.fill(rx, ry, rx + el.w, ry + 1, bc);
                    g.fill(rx, ry + el.h - 1, rx + el.w, ry + el.h, bc);
                    g.fill(rx, ry + 1, rx + 1, ry + el.h - 1, bc);
                    g.fill(rx + el.w - 1, ry + 1, rx + el.w, ry + el.h - 1, bc);
                    // Centred text
                    int tw = font.width(MiniMsg.parse(el.text));
                    g.text(font, MiniMsg.parse(el.text), rx + (el.w - tw) / 2, ry + (el.h - 8) / 2, tc, el.shadow);
                }

                case TOAST -> {
                    int tc = applyAlpha(el.color, a);
                    // Background, accent stripe and top/bottom border
                    g.fill(rx, ry, rx + el.w, ry + el.h, applyAlpha(el.bgColor, a));
                    g.fill(rx, ry, rx + 3, ry + el.h, tc);
                    g.fill(rx, ry, rx + el.w, ry + 1, applyAlpha(el.borderColor, a));
                    g.fill(rx, ry + el.h - 1, rx + el.w, ry + el.h, applyAlpha(el.borderColor, a));
                    g.text(font, MiniMsg.parse(el.text), rx + 7, ry + 4, applyAlpha(0xFFFFFFFF, a), el.shadow);
                    if (!el.subtitle.isEmpty()) {
                        g.text(font, MiniMsg.parse(el.subtitle), rx + 7, ry + 14, applyAlpha(0xFFAAAAAA, a), false);
                    }
                }

                default -> { /* boss bars are drawn by the native overlay */ }
            }
        }
    }

    /**
     * Bresenham stepping: `err` tracks the distance from the ideal line, and each step moves x, y
     * or both. (0,0)→(3,1) plots (0,0), (1,0), (2,1) and (3,1).
     */
    private static void drawLineDiagonal(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color) {
        // Bresenham — fill 1px dots
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;
        // The loop stops at the end point or after 4096 dots, whichever comes first.
        int limit = 4096;
        while (limit-- > 0) {
            g.fill(x1, y1, x1 + 1, y1 + 1, color);
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx)  { err += dx; y1 += sy; }
        }
    }

    private static String formatTime(int ticks) {
        // Uses 20 ticks per second and never wraps minutes: 1250 ticks give "1:02", and 72000
        // ticks give "60:00".
        int secs = ticks / 20;
        return (secs / 60) + ":" + String.format("%02d", secs % 60);
    }

    // ── Position resolution ────────────────────────────────────────────────────

    private static int resolveX(UIElement el, int sw) {
        // Right anchors measure x leftward from the right edge, so sw=400 and x=10 give 390.
        // Centre anchors offset from the midpoint, so x=-20 gives 180. The remaining anchors use x
        // as is.
        return switch (el.anchor) {
            case TOP_RIGHT, BOTTOM_RIGHT, RIGHT_CENTER -> sw - el.x;
            case TOP_CENTER, BOTTOM_CENTER, CENTER     -> sw / 2 + el.x;
            default                                     -> el.x;
        };
    }

    private static int resolveY(UIElement el, int sh) {
        return switch (el.anchor) {
            // Bottom anchors subtract y from the height; vertical-centre anchors add y to half the
            // height.
            case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> sh - el.y;
            case LEFT_CENTER, CENTER, RIGHT_CENTER         -> sh / 2 + el.y;
            default                                        -> el.y;
        };
    }

    private static int applyAlpha(int color, float alpha) {
        // Full alpha returns the colour unchanged. Otherwise only the alpha byte is scaled: 0xCC
        // (204) at 0.5 gives 102 (0x66), and RGB stays the same.
        if (alpha >= 1f) return color;
        int a = Math.max(0, Math.min(255, (int)(((color >>> 24) & 0xFF) * alpha)));
        return (color & 0x00FFFFFF) | (a << 24);
    }

    // ── Element getter ─────────────────────────────────────────────────────────

    public static UIElement getElement(String id) { return elements.get(id); }

    // ── Element setters ────────────────────────────────────────────────────────

    public static void setText(String id, String text, int x, int y, int color, boolean shadow) {
        // `getOrCreate` returns a same-typed element unchanged, so a repeated call keeps its fade,
        // layer, anchor and visibility and only overwrites the fields set here. The other creating
        // setters behave the same way.
        UIElement el = getOrCreate(id, UIElement.Type.TEXT, x, y);
        el.text = text; el.x = x; el.y = y; el.color = color; el.shadow = shadow;
    }

    public static void setRect(String id, int x, int y, int w, int h, int color) {
        UIElement el = getOrCreate(id, UIElement.Type.RECT, x, y);
        el.x = x; el.y = y; el.w = w; el.h = h; el.color = color;
    }

    public static void setProgress(String id, int x, int y, int w, int h, float progress, int color, int bgColor) {
        UIElement el = getOrCreate(id, UIElement.Type.PROGRESS_BAR, x, y);
        el.x = x; el.y = y; el.w = w; el.h = h; el.progress = progress;
        el.color = color; el.bgColor = bgColor;
    }

    public static void setGradient(String id, int x, int y, int w, int h, int colorTop, int colorBottom) {
        UIElement el = getOrCreate(id, UIElement.Type.GRADIENT_RECT, x, y);
        el.x = x; el.y = y; el.w = w; el.h = h; el.color = colorTop; el.colorBottom = colorBottom;
    }

    public static void setOutlined(String id, int x, int y, int w, int h, int color, int borderColor, int borderWidth) {
        UIElement el = getOrCreate(id, UIElement.Type.OUTLINED_RECT, x, y);
        el.x = x; el.y = y; el.w = w; el.h = h;
        el.color = color; el.borderColor = borderColor; el.borderWidth = borderWidth;
    }

    public static void setLine(String id, int x1, int y1, int x2, int y2, int color) {
        // The end point is stored in the w and h fields.
        UIElement el = getOrCreate(id, UIElement.Type.LINE, x1, y1);
        el.x = x1; el.y = y1; el.w = x2; el.h = y2; el.color = color;
    }

    public static void createTimer(String id, int x, int y, int maxSeconds, boolean countdown, int color) {
        UIElement el = getOrCreate(id, UIElement.Type.TIMER, x, y);
        // Seconds become ticks at 20 per second. Creating the timer resets its count and leaves it
        // stopped until `timerStart` is called.
        el.x = x; el.y = y; el.timerMaxTicks = maxSeconds * 20;
        el.timerCountdown = countdown; el.timerTicks = 0; el.timerRunning = false; el.color = color;
    }

    // ── Element mutation ───────────────────────────────────────────────────────

    public static void setVisible(String id, boolean visible) {
        UIElement el = elements.get(id);
        if (el == null) return;
        el.visible = visible;
        // Alpha is raised to at least 0.01 so render does not get zero. An opaque colour then has
        // an alpha byte of 2, still nearly transparent until a fade or `setAlpha` raises it.
        if (visible) el.alpha = Math.max(el.alpha, 0.01f);
        // Boss-bar visibility is pushed to the native overlay at once, since render never draws
        // boss bars.
        if (el.type == UIElement.Type.BOSS_BAR) syncBossBar(id, el);
    }

    public static void setPos(String id, int x, int y) {
        // Missing ids are ignored here and in the other plain setters; none of them creates an
        // element.
        UIElement el = elements.get(id);
        if (el != null) { el.x = x; el.y = y; }
    }

    public static void setSize(String id, int w, int h) {
        UIElement el = elements.get(id);
        if (el != null) { el.w = w; el.h = h; }
    }

    public static void setColor(String id, int color) {
        UIElement el = elements.get(id);
        if (el != null) el.color = color;
    }

    public static void setTextContent(String id, String text) {
        UIElement el = elements.get(id);
        if (el == null) return;
        el.text = text;
        // Only boss bars need a resync; other types pick up the new text on the next render.
        if (el.type == UIElement.Type.BOSS_BAR) syncBossBar(id, el);
    }

    public static void setBgColor(String id, int bgColor) {
        UIElement el = elements.get(id);
        if (el != null) el.bgColor = bgColor;
    }

    public static void setBorderColor(String id, int borderColor) {
        UIElement el = elements.get(id);
        if (el != null) el.borderColor = borderColor;
    }

    public static void setAlpha(String id, float alpha) {
        UIElement el = elements.get(id);
        // Cancels any running fade. An alpha of zero or below hides the element, and any positive
        // value shows it.
        if (el != null) { el.alpha = alpha; el.alphaTarget = alpha; el.alphaFadeTicks = 0; el.visible = alpha > 0f; }
    }

    public static void fadeIn(String id, int ticks) {
        UIElement el = elements.get(id);
        if (el != null) {
            // A fade-in always restarts from 0, whatever the current alpha is.
            el.alphaStart = 0f; el.alphaTarget = 1f; el.alpha = 0f;
            el.alphaFadeTicks = ticks; el.alphaFadeTotal = ticks; el.visible = true;
        }
    }

    public static void fadeOut(String id, int ticks) {
        UIElement el = elements.get(id);
        if (el != null) {
            // Starting from the current alpha (at least 0.01) lets a fade-out take over mid
            // fade-in without a jump. Visibility is cleared by `tick` once the fade ends.
            el.alphaStart = Math.max(el.alpha, 0.01f); el.alphaTarget = 0f;
            el.alphaFadeTicks = ticks; el.alphaFadeTotal = ticks;
        }
    }

    public static void setScale(String id, float scale) {
        UIElement el = elements.get(id);
        if (el != null) el.scale = scale;
    }

    public static void setAnchor(String id, UIElement.Anchor anchor) {
        UIElement el = elements.get(id);
        if (el != null) el.anchor = anchor;
    }

    public static void setLayer(String id, int layer) {
        UIElement el = elements.get(id);
        if (el != null) el.layer = layer;
    }

    public static void setProgressValue(String id, float progress) {
        UIElement el = elements.get(id);
        if (el == null) return;
        // The raw value is stored; clamping happens only when syncing or drawing.
        el.progress = progress;
        if (el.type == UIElement.Type.BOSS_BAR) syncBossBar(id, el);
    }

    // ── Timer ──────────────────────────────────────────────────────────────────

    public static void timerStart(String id) {
        UIElement el = elements.get(id);
        if (el != null) el.timerRunning = true;
    }

    public static void timerPause(String id) {
        UIElement el = elements.get(id);
        if (el != null) el.timerRunning = false;
    }

    public static void timerReset(String id) {
        UIElement el = elements.get(id);
        // Resetting keeps the running flag, so a running timer keeps counting from zero.
        if (el != null) el.timerTicks = 0;
    }

    public static float timerSeconds(String id) {
        UIElement el = elements.get(id);
        if (el == null) return 0f;
        // Mirrors the TIMER display. A countdown with max 200 and 50 ticks elapsed returns 7.5; a
        // missing id returns 0.
        int t = el.timerCountdown && el.timerMaxTicks > 0 ? el.timerMaxTicks - el.timerTicks : el.timerTicks;
        return Math.max(0, t) / 20f;
    }

    // ── Boss bar ───────────────────────────────────────────────────────────────

    public static void setBossBar(String id, String title, String color, String style, float progress) {
        // Position is irrelevant for boss bars, so 0,0 is used. Every call resyncs the native bar.
        UIElement el = getOrCreate(id, UIElement.Type.BOSS_BAR, 0, 0);
        el.text = title;
        el.bossBarColor = color;
        el.bossBarStyle = style;
        el.progress = progress;
        syncBossBar(id, el);
    }

    public static void setBossBarColor(String id, String color) {
        UIElement el = elements.get(id);
        // Ids that are missing or are not boss bars are ignored.
        if (el == null || el.type != UIElement.Type.BOSS_BAR) return;
        el.bossBarColor = color;
        syncBossBar(id, el);
    }

    public static void setBossBarStyle(String id, String style) {
        UIElement el = elements.get(id);
        if (el == null || el.type != UIElement.Type.BOSS_BAR) return;
        el.bossBarStyle = style;
        syncBossBar(id, el);
    }

    // ── Sidebar ────────────────────────────────────────────────────────────────

    public static void setSidebar(String id, String title, int titleColor, int x, int y, int w) {
        UIElement el = getOrCreate(id, UIElement.Type.SIDEBAR, x, y);
        el.text = title; el.color = titleColor; el.w = w;
        // Background and border colours are reset to these defaults on every call. Existing lines
        // are kept because the element is reused.
        el.bgColor = 0xCC111111; el.borderColor = 0xFF333333;
    }

    public static void setSidebarLine(String id, int lineIndex, String text) {
        UIElement el = elements.get(id);
        if (el == null) return;
        while (el.lines.size() <= lineIndex) el.lines.add("");
        el.lines.set(lineIndex, text);
    }

    public static void clearSidebarLines(String id) {
        UIElement el = elements.get(id);
        if (el != null) el.lines.clear();
    }

    // ── Toast ──────────────────────────────────────────────────────────────────

    public static void showToast(String id, String title, String subtitle, int accentColor, int ticks, int x, int y) {
        // The element only stores the values; what appears on screen comes from the system toast
        // added below.
        UIElement el = getOrCreate(id, UIElement.Type.TOAST, x, y);
        el.text = title; el.subtitle = subtitle; el.color = accentColor;
        el.timerMaxTicks = ticks;
        // Shown through the vanilla system toast
        Minecraft mc = Minecraft.getInstance();
        Component titleComp = MiniMsg.parse(title);
        // An empty subtitle passes null as the second line.
        Component subComp   = subtitle.isEmpty() ? Component.empty() : MiniMsg.parse(subtitle);
        SystemToast.add(mc.gui.toastManager(),
            SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
            titleComp,
            subtitle.isEmpty() ? null : subComp);
    }

    public static void setSubtitle(String id, String subtitle) {
        UIElement el = elements.get(id);
        if (el == null) return;
        el.subtitle = subtitle;
        // Re-trigger the toast with updated subtitle
        showToast(id, el.text, subtitle, el.color, el.timerMaxTicks, el.x, el.y);
    }

    // ── Button ─────────────────────────────────────────────────────────────────

    public static void createButton(String id, String label, int x, int y, int w, int h,
                                     int bgColor, int textColor, int borderColor) {
        UIElement el = getOrCreate(id, UIElement.Type.BUTTON, x, y);
        el.text = label; el.x = x; el.y = y; el.w = w; el.h = h;
        el.color = bgColor; el.colorBottom = textColor; el.borderColor = borderColor;
    }

    public static void setButtonEnabled(String id, boolean enabled) {
        UIElement el = elements.get(id);
        if (el != null) el.enabled = enabled;
    }

    /** Returns the ID of the button element under (mx, my), or null. */
    public static String getClickedButtonId(int mx, int my) {
        Minecraft mc = Minecraft.getInstance();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        // The loop checks every button, so when buttons overlap the last match in insertion order
        // wins; layers are not consulted.
        String hit = null;
        for (UIElement el : elements.values()) {
            if (!el.visible || !el.enabled || el.type != UIElement.Type.BUTTON) continue;
            int rx = resolveX(el, sw), ry = resolveY(el, sh);
            // Bounds are half-open: a button at rx=10 with w=80 accepts x from 10 to 89.
            if (mx >= rx && mx < rx + el.w && my >= ry && my < ry + el.h) hit = el.id;
        }
        return hit;
    }

    // ── Hotbar highlight ──────────────────────────────────────────────────────

    private static final int[] hotbarHighlightColor = new int[9];
    /**
     * Remaining highlight ticks per hotbar slot, indexed 0–8; zero means the slot is off.
     */
    private static final int[] hotbarHighlightTicks = new int[9];

    public static void setHotbarHighlight(int slot, int color, int durationTicks) {
        if (slot < 0 || slot >= 9) return;
        hotbarHighlightColor[slot] = color;
        // Out-of-range slots are ignored, and negative durations clamp to zero, which switches the
        // highlight off.
        hotbarHighlightTicks[slot] = Math.max(0, durationTicks);
    }

    private static void tickHotbarHighlights() {
        for (int i = 0; i < 9; i++) {
            if (hotbarHighlightTicks[i] > 0) hotbarHighlightTicks[i]--;
        }
    }

    private static void renderHotbarHighlights(GuiGraphicsExtractor g, Minecraft mc) {
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        int totalW = 180;
        // Treats the hotbar as 180 px wide and centred, with slots 20 px apart and an 18 px square
        // inset 1 px. sw=427 gives startX 124, so slot 2 starts at 164.
        int startX = (sw - totalW) / 2 + 1;
        int startY = sh - 21;
        for (int i = 0; i < 9; i++) {
            if (hotbarHighlightTicks[i] <= 0) continue;
            // Highlights fade over their last 5 ticks: 3 ticks left gives 0.6, then times 0.6
            // gives 0.36 of the colour's alpha.
            float fade = Math.min(1f, hotbarHighlightTicks[i] / 5f);
            int x = startX + i * 20;
            int col = applyAlpha(hotbarHighlightColor[i], fade * 0.6f);
            g.fill(x, startY, x + 18, startY + 18, col);
        }
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    public static void remove(String id) {
        UIElement el = elements.remove(id);
        // Removing a boss bar also drops its UUID and its native event; other types are simply
        // dropped from the map.
        if (el != null && el.type == UIElement.Type.BOSS_BAR) {
            UUID uuid = bossBarUUIDs.remove(id);
            if (uuid != null) {
                Map<UUID, LerpingBossEvent> events = getBossEvents();
                if (events != null) events.remove(uuid);
            }
        }
    }

    public static void clearAll() {
        Map<UUID, LerpingBossEvent> events = getBossEvents();
        if (events != null) {
            // Only bars mirrored from here are removed from the native map; other boss bars stay.
            bossBarUUIDs.values().forEach(events::remove);
        }
        bossBarUUIDs.clear();
        elements.clear();
    }

    // ── Internal ───────────────────────────────────────────────────────────────

    private static UIElement getOrCreate(String id, UIElement.Type type, int x, int y) {
        UIElement ex = elements.get(id);
        // An existing element is reused only when its type matches. Otherwise a fresh element
        // replaces it and all earlier state is dropped; a replaced boss bar also leaves the native
        // overlay. Putting an existing key keeps its original position in the LinkedHashMap.
        if (ex != null && ex.type == type) return ex;
        // `remove` clears the old bar's native event and UUID. The key is then gone, so the
        // replacement is appended at the end of insertion order.
        if (ex != null && ex.type == UIElement.Type.BOSS_BAR) remove(id);
        UIElement el = new UIElement(id, type, x, y);
        elements.put(id, el);
        return el;
    }
}
