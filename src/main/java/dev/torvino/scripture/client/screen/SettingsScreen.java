/*
 * Builds a list of rows from the shared settings object, each pairing a label supplier with an
 * action that advances one field, and turns the rows that fit the current scroll window into
 * buttons. Scrolling or a theme change calls rebuildWidgets, which runs init again and so re-reads
 * every label. The layout helpers derive columns, widths and the scroll limit from the window size
 * and rowCount, which init sets before it first asks for maxScroll. Rendering paints the
 * theme-coloured header, footer and scrollbar before the widgets. Closing saves the settings,
 * resets the HTTP client and shows the parent screen.
 */
package dev.torvino.scripture.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Edits ScriptureSettings. One button per saved field, labelled "Name: value"; a click moves the
 * field to its next value (booleans toggle, numbers and strings cycle through fixed options and
 * wrap). Changes apply at once; Done or Escape saves the file and returns to the parent.
 */
public class SettingsScreen extends Screen {

    // ── Layout ────────────────────────────────────────────────────────────
    private static final int HEADER_H = 26;
    private static final int BOTTOM_H = 34;
    private static final int ROW_H    = 22;
    /**
     * BTN_H is 2 px smaller than ROW_H, which leaves a gap between stacked buttons.
     */
    private static final int BTN_H    = 20;

    // ── Options ───────────────────────────────────────────────────────────
    private static final float[] SENSITIVITIES = { 0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f };
    // The editor clamps zoom to 0.5–2.0.
    private static final float[] ZOOMS         = { 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f };
    // Only "dots" is known to the code; nothing reads this field yet.
    private static final String[] BG_STYLES    = { "dots" };
    // The names highlightColorInt() knows.
    private static final String[] HIGHLIGHTS   = { "yellow", "orange", "cyan", "white", "purple" };
    // Custom theme colours cycle through this palette, which includes the default custom values.
    private static final int[] PALETTE = {
        0xFF000000, 0xFF0D1117, 0xFF161B22, 0xFF181E26, 0xFF1C2128, 0xFF30363D, 0xFF6E7681,
        0xFFCDD9E5, 0xFFFFFFFF, 0xFF388BFD, 0xFF2EA043, 0xFFF85149, 0xFFD29922, 0xFFBC8CFF
    };

    /**
     * The label is evaluated again on each read, so a button can show the new value right after
     * its next action has written the settings field.
     */
    private record Row(Supplier<String> label, Runnable next) {}

    private final Screen parent;
    /**
     * Pixels, kept a multiple of ROW_H, because it starts at 0, moves in ROW_H steps and is
     * clamped to maxScroll, which is also a multiple of ROW_H.
     */
    private int scrollY = 0;
    /**
     * Set by init before maxScroll and contentH use it; it stays 0 until the first init.
     */
    private int rowCount = 0;

    public SettingsScreen(Screen parent) {
        super(Component.literal("Settings"));
        this.parent = parent;
    }

    // ── Rows ──────────────────────────────────────────────────────────────
    private List<Row> rows() {
        // The lambdas below read and write fields of this instance directly, so a click changes
        // the live settings at once; the list is rebuilt on every init.
        ScriptureSettings s = ScriptureSettings.get();
        List<Row> r = new ArrayList<>();
        // Behavior
        bool(r, "Confirm on clear",       () -> s.confirmOnClear,         v -> s.confirmOnClear = v);
        bool(r, "Confirm script delete",  () -> s.confirmDeleteScript,    v -> s.confirmDeleteScript = v);
        bool(r, "Show tooltips",          () -> s.showTooltips,           v -> s.showTooltips = v);
        bool(r, "Auto-run on join",       () -> s.autoRunOnJoin,          v -> s.autoRunOnJoin = v);
        bool(r, "Auto-save on close",     () -> s.autoSaveOnClose,        v -> s.autoSaveOnClose = v);
        // Canvas / Creator
        num(r,  "Scroll sensitivity",     SENSITIVITIES, () -> s.scrollSensitivity, v -> s.scrollSensitivity = v);
        num(r,  "Zoom sensitivity",       SENSITIVITIES, () -> s.zoomSensitivity,   v -> s.zoomSensitivity = v);
        bool(r, "Show grid",              () -> s.showGridDots,           v -> s.showGridDots = v);
        bool(r, "Show status bar",        () -> s.showStatusBar,          v -> s.showStatusBar = v);
        bool(r, "Show lock icons",        () -> s.showLockIcons,          v -> s.showLockIcons = v);
        bool(r, "Show block badges",      () -> s.showBlockBadges,        v -> s.showBlockBadges = v);
        bool(r, "Execution highlight",    () -> s.showExecutionHighlight, v -> s.showExecutionHighlight = v);
        num(r,  "Default zoom",           ZOOMS, () -> s.defaultZoom, v -> s.defaultZoom = v);
        // A value that is not an option moves to the next one above it; for example, a snap
        // distance of 35 becomes 44.
        num(r,  "Snap distance",          new int[]{ 10, 20, 30, 44, 60, 80 },  () -> s.snapDistance,    v -> s.snapDistance = v);
        num(r,  "Palette width",          new int[]{ 120, 150, 180, 210, 240 }, () -> s.paletteWidth,    v -> s.paletteWidth = v);
        num(r,  "Undo history",           new int[]{ 10, 25, 50, 100, 200 },    () -> s.undoHistorySize, v -> s.undoHistorySize = v);
        bool(r, "Variables panel open",   () -> s.varPanelDefault,        v -> s.varPanelDefault = v);
        bool(r, "Focus palette search",   () -> s.paletteSearchFocus,     v -> s.paletteSearchFocus = v);
        str(r,  "Canvas background",      BG_STYLES,  () -> s.canvasBgStyle,  v -> s.canvasBgStyle = v);
        str(r,  "Highlight color",        HIGHLIGHTS, () -> s.highlightColor, v -> s.highlightColor = v);
        bool(r, "Show grid coords",       () -> s.showGridCoords,         v -> s.showGridCoords = v);
        num(r,  "Block rounding",         new int[]{ 0, 1, 2, 3, 4 },           () -> s.blockRounding,   v -> s.blockRounding = v);
        // Runtime
        num(r,  "Max executions",         new int[]{ 1, 4, 8, 16, 32, 64 },     () -> s.maxExecutions,   v -> s.maxExecutions = v);
        num(r,  "Max steps per tick",     new int[]{ 100, 250, 500, 1000, 2500, 5000, 10000 },
                () -> s.maxStepsPerTick, v -> s.maxStepsPerTick = v);
        num(r,  "HTTP timeout (s)",       new int[]{ 5, 10, 15, 30, 60 },       () -> s.httpTimeout,     v -> s.httpTimeout = v);
        bool(r, "Show exec log",          () -> s.showExecLog,            v -> s.showExecLog = v);
        num(r,  "Exec log size",          new int[]{ 16, 32, 64, 128, 256 },    () -> s.execLogSize,     v -> s.execLogSize = v);
        bool(r, "Clear log on stop",      () -> s.clearLogOnStop,         v -> s.clearLogOnStop = v);
        // UI / Appearance
        bool(r, "Advanced mode",          () -> s.advancedMode,           v -> s.advancedMode = v);
        // An unknown theme id gives indexOf -1, so the click moves to (-1 + 1) % length, the first
        // theme id.
        r.add(new Row(() -> "Theme: " + themeLabel(s.theme), () -> {
            int i = indexOf(ScriptureSettings.THEME_IDS, s.theme);
            s.theme = ScriptureSettings.THEME_IDS[(i + 1) % ScriptureSettings.THEME_IDS.length];
        }));
        // The custom colours only matter, and are only shown, while the theme is "custom".
        if ("custom".equals(s.theme)) {
            for (int i = 0; i < ScriptureSettings.CUSTOM_COLOR_LABELS.length; i++) {
                int idx = i;
                // Masking with 0xFFFFFF drops the alpha byte, so 0xFF388BFD prints as "#388BFD".
                r.add(new Row(() -> "Custom " + ScriptureSettings.CUSTOM_COLOR_LABELS[idx] + ": "
                                + String.format("#%06X", s.getCustomColor(idx) & 0xFFFFFF),
                        () -> s.setCustomColor(idx, nextColor(s.getCustomColor(idx)))));
            }
        }
        return r;
    }

    /**
     * The toggle reads the current value at click time, so it stays correct even if something else
     * changed the field.
     */
    private static void bool(List<Row> r, String name, BooleanSupplier get, Consumer<Boolean> set) {
        r.add(new Row(() -> name + ": " + (get.getAsBoolean() ? "ON" : "OFF"),
                () -> set.accept(!get.getAsBoolean())));
    }

    /** Moves to the first option above the current value, wrapping to the smallest. */
    private static void num(List<Row> r, String name, int[] opts, IntSupplier get, IntConsumer set) {
        r.add(new Row(() -> name + ": " + get.getAsInt(), () -> {
            // If no option is above cur, next keeps opts[0]; with { 10, 20, 30, 44, 60, 80 }, 44
            // goes to 60 and 80 wraps to 10.
            int cur = get.getAsInt(), next = opts[0];
            for (int o : opts) if (o > cur) { next = o; break; }
            set.accept(next);
        }));
    }

    private static void num(List<Row> r, String name, float[] opts, Supplier<Float> get, Consumer<Float> set) {
        r.add(new Row(() -> name + ": " + get.get(), () -> {
            float cur = get.get(), next = opts[0];
            // The 0.001 margin skips an option that is only a rounding error above cur, so a
            // stored 0.9999 still moves past 1.0 to 1.25 rather than sticking at 1.0.
            for (float o : opts) if (o > cur + 0.001f) { next = o; break; }
            set.accept(next);
        }));
    }

    /** An unknown current value moves to the first option. */
    private static void str(List<Row> r, String name, String[] opts, Supplier<String> get, Consumer<String> set) {
        // The last index wraps through (n - 1 + 1) % n to 0. With a single option, as in
        // BG_STYLES, every click sets that option.
        r.add(new Row(() -> name + ": " + get.get(),
                () -> set.accept(opts[(indexOf(opts, get.get()) + 1) % opts.length])));
    }

    private static int indexOf(String[] arr, String v) {
        // arr[i].equals(v) is false for a null v, so a null value returns -1 and the caller treats
        // it like an unknown value.
        for (int i = 0; i < arr.length; i++) if (arr[i].equals(v)) return i;
        return -1;
    }

    private static String themeLabel(String id) {
        int i = indexOf(ScriptureSettings.THEME_IDS, id);
        // Falls back to the raw id when it is not in THEME_IDS, so an unknown theme is still shown
        // by name.
        return i >= 0 ? ScriptureSettings.THEME_LABELS[i] : id;
    }

    private static int nextColor(int cur) {
        for (int i = 0; i < PALETTE.length; i++)
            if (PALETTE[i] == (cur | 0xFF000000)) return PALETTE[(i + 1) % PALETTE.length];
        return PALETTE[0];
    }

    // ── Init ──────────────────────────────────────────────────────────────
    // Two columns of buttons when the window is wide enough, otherwise one.
    private int cols()    { return width >= 360 ? 2 : 1; }
    /**
     * 20 px margins on each side and an 8 px gap between columns, capped at 200. At width 400: two
     * columns, (400 - 40 - 8) / 2 = 176.
     */
    private int colW()    { return Math.min(200, (width - 40 - (cols() - 1) * 8) / cols()); }
    /**
     * Centres the block of columns; at width 400: (400 - 352 - 8) / 2 = 20, so the list spans x 20
     * to 380.
     */
    private int listX()   { return (width - cols() * colW() - (cols() - 1) * 8) / 2; }
    private int listTop() { return HEADER_H + 4; }
    private int listBot() { return height - BOTTOM_H - 4; }
    /**
     * Ceiling division of rows by columns, times ROW_H; for example, 31 rows in 2 columns make 16
     * lines, or 352 px.
     */
    private int contentH() { return (rowCount + cols() - 1) / cols() * ROW_H; }
    /** Scrolling moves whole rows, so the limit leaves the last row at the bottom of the list. */
    private int maxScroll() {
        // Counts the lines whose whole button fits. At height 300 the list runs from 30 to 262, so
        // (232 - 20) / 22 + 1 = 10. With 16 lines the limit is (16 - 10) * 22 = 132, and the last
        // line then sits at y 228 to 248.
        int fit = Math.max(1, (listBot() - listTop() - BTN_H) / ROW_H + 1);
        return Math.max(0, contentH() / ROW_H - fit) * ROW_H;
    }

    @Override
    protected void init() {
        List<Row> rows = rows();
        rowCount = rows.size();
        // Clamps again because a resize or the removal of the custom colour rows can lower
        // maxScroll below the kept position.
        scrollY  = Math.max(0, Math.min(maxScroll(), scrollY));
        // Rows fill the columns left to right, then top to bottom. Only rows that fit entirely
        // inside the list area get a button; scrolling rebuilds them.
        for (int i = 0; i < rows.size(); i++) {
            int x = listX() + (i % cols()) * (colW() + 8);
            int y = listTop() + (i / cols()) * ROW_H - scrollY;
            // Rows scrolled partly above or below the list area get no button at all, so no widget
            // overlaps the header or footer.
            if (y < listTop() || y + BTN_H > listBot()) continue;
            Row row = rows.get(i);
            addRenderableWidget(Button.builder(Component.literal(row.label().get()), b -> {
                // The theme is read before the action runs, so any click that changes it can be
                // detected, not only a click on the theme row.
                String before = ScriptureSettings.get().theme;
                row.next().run();
                // A theme change adds or removes the custom colour rows, so the list is rebuilt.
                if (!before.equals(ScriptureSettings.get().theme)) rebuildWidgets();
                else b.setMessage(Component.literal(row.label().get()));
            }).bounds(x, y, colW(), BTN_H).build());
        }
        // Centres the 20 px Done button vertically in the footer: (34 - 20) / 2 = 7 px from its
        // top.
        int ty = height - BOTTOM_H + (BOTTOM_H - 20) / 2;
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
            .bounds(width / 2 - 40, ty, 80, 20).build());
    }

    // ── Render ────────────────────────────────────────────────────────────
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        ScriptureSettings s = ScriptureSettings.get();
        g.fill(0, 0, width, height, s.themeBg());

        g.fill(0, 0, width, HEADER_H, s.themeTopbar());
        g.fill(0, HEADER_H - 1, width, HEADER_H, s.themeBorder());
        g.centeredText(font, "Settings", width / 2, HEADER_H / 2 - 4, s.themeText());

        g.fill(0, height - BOTTOM_H, width, height, s.themePanel());
        g.fill(0, height - BOTTOM_H, width, height - BOTTOM_H + 1, s.themeBorder());

        // Scrollbar thumb, only when the rows overflow the list area.
        int top = listTop(), bot = listBot(), trackH = bot - top, max = maxScroll();
        if (max > 0) {
            // The list's right edge is width - listX because the list is centred, so the bar sits
            // 4 px to the right of the last column.
            int sbX = width - listX() + 4;
            // The thumb's share of the track is trackH / (trackH + max), with a minimum of 16 px;
            // for trackH 232 and max 132 it is 53824 / 364 = 147 px.
            int thH = Math.max(16, trackH * trackH / (trackH + max));
            // Maps scrollY from 0..max onto the free track, so the thumb touches the top at 0 and
            // the bottom at max; max is above 0 here, so the division is valid.
            int thY = top + scrollY * (trackH - thH) / max;
            g.fill(sbX, top, sbX + 4, bot, 0x22FFFFFF);
            g.fill(sbX, thY, sbX + 4, thY + thH, s.themeAccent());
            g.text(font, "Scroll for more", 8, height - BOTTOM_H + 13, s.themeDim(), false);
        }

        // The widgets are drawn after the fills above, so the buttons appear over the background,
        // header and footer.
        super.extractRenderState(g, mx, my, delta);
    }

    // ── Input ─────────────────────────────────────────────────────────────
    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // One row per wheel notch; scrolling up (positive dy) moves toward the top.
        int next = Math.max(0, Math.min(maxScroll(), scrollY - (int) Math.signum(dy) * ROW_H));
        // At either end the clamp leaves next equal to scrollY, so no rebuild happens; the event
        // is still consumed.
        if (next != scrollY) {
            scrollY = next;
            rebuildWidgets();
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape is routed through onClose so that it saves the settings just as Done does.
        if (event.key() == 256) { onClose(); return true; } // ESC
        return super.keyPressed(event);
    }

    @Override public void onClose() {
        // The assert is only checked when JVM assertions are enabled.
        assert minecraft != null;
        ScriptureSettings.save(minecraft);
        // The shared HTTP client keeps its old connect timeout until it is rebuilt.
        ScriptInterpreter.resetHttpClient();
        minecraft.gui.setScreen(parent);
    }
    /**
     * Returning false keeps the game from pausing while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
