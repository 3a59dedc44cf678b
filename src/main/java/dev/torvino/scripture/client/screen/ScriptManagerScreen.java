/*
 * Renders the script library as a screen with a folder sidebar, a searchable grid or list of
 * scripts, a footer of action buttons and overlay menus, and turns mouse and key input into
 * library edits. Each frame, extractRenderState reloads the theme colours and then draws header,
 * sidebar, content, footer and any open overlay in that order. The mouse handlers repeat the
 * drawing geometry to hit-test, so a layout change in a draw method has to be mirrored in its
 * click handler. The fields for rename, folder input, search focus, context menu, folder picker
 * and drag are shared between rendering and input, and the key handlers check them in a fixed
 * priority order. Closing the screen commits any rename and saves the library and variables before
 * returning to the parent screen.
 */
package dev.torvino.scripture.client.screen;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Script manager screen.
 *
 *  ──────────────────────────────────────────────────────────────
 *  HEADER   : title + centered search bar + Grid/List toggle
 *  SIDEBAR  : folders (with live counts), drag-to-folder drop target
 *  CONTENT  : grid cards (default) with live mini-preview
 *             or compact list rows — both support drag-to-reorder
 *  FOOTER   : action buttons + status line
 *  OVERLAYS : context menu, folder-drop picker, drag ghost
 *  ──────────────────────────────────────────────────────────────
 *
 *  Theme colours are read from {@code ScriptureSettings} every frame.
 *  The open fade and the hover tracker come from {@code Anim}.
 */
public class ScriptManagerScreen extends Screen {

    // ── Layout ────────────────────────────────────────────────────────────────
    private static final int HDR_H    = 28;
    /**
     * The footer is 34 pixels tall, so the 20 pixel buttons placed 7 pixels below its top edge sit
     * with 7 pixels spare above and below.
     */
    private static final int FTR_H    = 34;
    /**
     * The sidebar covers x from 0 to SIDE_W, and every sidebar hit test compares the mouse x
     * against this value.
     */
    private static final int SIDE_W   = 150;
    private static final int FOLD_ROW = 26;    // folder row height
    private static final int ROW_H    = 36;    // list row height
    /**
     * This is only a nominal width used to count how many columns fit. drawGrid and
     * handleGridClick then stretch the cards so each row fills the content width.
     */
    private static final int CARD_W   = 186;   // grid card width
    private static final int CARD_H   = 112;   // grid card height
    private static final int CARD_GAP = 8;

    // Mini-preview geometry
    private static final int MINI_H   = 10;
    /**
     * A preview block row is MINI_H tall plus MINI_GAP of spacing. Each nesting level indents by
     * MINI_IND, and a container's body is closed by a MINI_CAP tall bar.
     */
    private static final int MINI_GAP = 2;
    private static final int MINI_IND = 6;
    private static final int MINI_CAP = 4;

    // ── Zone geometry (computed on demand) ────────────────────────────────────
    private int contentX() { return SIDE_W + 6; }
    /**
     * The content area starts 6 pixels right of the sidebar and ends 6 pixels before the right
     * edge. The scrollbar is drawn in that right margin, 2 pixels past the content.
     */
    private int contentW() { return width - SIDE_W - 12; }
    private int listTop()  { return HDR_H + 4; }
    /**
     * The list area lies between the header and the footer with 4 pixels of padding on each side,
     * and cards, rows and scroll limits are all measured against it.
     */
    private int listBot()  { return height - FTR_H - 4; }
    private int listH()    { return listBot() - listTop(); }

    // ── Theme (refreshed in render) ───────────────────────────────────────────
    private int C_BG, C_PANEL, C_TOPBAR, C_BORDER, C_TEXT, C_DIM, C_ACCENT;

    // ── Fixed semantic colours ────────────────────────────────────────────────
    private static final int C_ON    = 0xFF3FB950;
    private static final int C_OFF   = 0xFF6E7681;
    private static final int C_RED   = 0xFFE06C75;
    /**
     * This is white at a low alpha, used as a hover wash. Callers that animate the hover replace
     * its alpha byte through alpha().
     */
    private static final int C_HOVER = 0x18FFFFFF;

    // ── State ─────────────────────────────────────────────────────────────────
    private final Screen parent;
    /**
     * Starts in grid mode. The header toggle flips it and resets the scroll.
     */
    private boolean gridMode         = true;
    /**
     * An empty string selects "All Scripts"; any other value filters the content to scripts whose
     * folder equals it.
     */
    private String  selectedFolder   = "";
    private String  searchQuery      = "";
    /**
     * While this is true, typed characters and the backspace key go to searchQuery instead of
     * other handlers.
     */
    private boolean searchFocused    = false;
    /**
     * The vertical scroll offset in pixels. It is kept between 0 and sbContentH minus listH by
     * clampScroll, the wheel handler and the thumb drag.
     */
    private int     scrollY          = 0;
    private String  status           = "";
    /**
     * The time showStatus was last called. The footer fades the message out based on how long ago
     * this was.
     */
    private long    statusNanos      = 0;

    // Folder creation inline input
    private String  newFolderBuffer  = null;

    // Folder-drop picker (opened from a folder badge)
    private Script  folderDropScript = null;
    /**
     * The picker's top-left anchor is the click position, which is pulled back inside the screen
     * when drawn.
     */
    private int     folderDropX, folderDropY;

    // Inline rename
    private Script  renamingScript   = null;
    /**
     * Holds the text being edited while renamingScript is non-null. It is only written to the
     * script by commitRename.
     */
    private String  renameBuffer     = "";

    // Right-click context menu
    private Script  ctxScript        = null;
    private int     ctxX, ctxY;
    /**
     * When this is true, the next mouse click is taken by the context menu and closes it, whatever
     * button is used.
     */
    private boolean ctxVisible       = false;
    private long    ctxOpenNanos     = 0;
    /**
     * A null entry is a separator. drawContextMenu, ctxMenuHeight and handleCtxClick all walk this
     * array in the same order to get matching positions.
     */
    private static final String[] CTX_ITEMS  = {"Edit", "Rename", null, "Export", "Duplicate", null, "Delete"};

    // Scrollbar
    private boolean sbDragging       = false;
    /**
     * The full scrollable height of the current content. drawGrid or drawList rewrites it each
     * frame, so the scroll handlers always use the value from the last drawn frame.
     */
    private int     sbContentH       = 0;

    // Drag-and-drop
    private Script  dragScript       = null;
    /**
     * The press position, used to decide whether the pointer has moved far enough to turn a press
     * into a drag.
     */
    private int     dragStartX, dragStartY;
    private int     dragX, dragY;
    private boolean dragging         = false;
    /**
     * The index in the visible list, without the dragged script, where a drop would insert it; -1
     * means there is no target.
     */
    private int     dragInsertIdx    = -1;

    // Animation
    private final long            openNanos    = System.nanoTime();
    private final Anim.HoverTracker hover      = new Anim.HoverTracker();
    private long                  folderSwitchNanos = System.nanoTime();

    /**
     * The title is "Scripts", and the parent screen is restored by onClose.
     */
    public ScriptManagerScreen(Screen parent) {
        super(Component.literal("Scripts"));
        this.parent = parent;
    }

    // ── Theme ─────────────────────────────────────────────────────────────────

    private void refreshTheme() {
        // Copies the current theme colours into fields. It runs at the start of every frame, so a
        // change made in the settings screen shows up as soon as this screen draws again.
        ScriptureSettings s = ScriptureSettings.get();
        C_BG     = s.themeBg();
        C_PANEL  = s.themePanel();
        C_TOPBAR = s.themeTopbar();
        C_BORDER = s.themeBorder();
        C_TEXT   = s.themeText();
        C_DIM    = s.themeDim();
        C_ACCENT = s.themeAccent();
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        // All footer buttons share this y. The left group is anchored after the sidebar and
        // Settings is anchored to the right edge.
        int fy = height - FTR_H + 7;
        addRenderableWidget(Button.builder(Component.literal("+ New"),
                b -> createScript()).bounds(SIDE_W + 8, fy, 48, 20).build());
        // Any rename in progress is committed before switching screens, so the typed name is not
        // lost. The import screen gets this screen as its parent.
        addRenderableWidget(Button.builder(Component.literal("⬇ Import"),
                b -> { commitRename(); assert minecraft != null; minecraft.gui.setScreen(new ImportScreen(this)); })
                .bounds(SIDE_W + 60, fy, 66, 20).build());
        // Clears the interpreter variables and reports it in the footer status line.
        addRenderableWidget(Button.builder(Component.literal("Clear Vars"),
                b -> { ScriptInterpreter.clearVars(); showStatus("Variables cleared."); })
                .bounds(SIDE_W + 130, fy, 70, 20).build());
        // The label is chosen from the recorder state when init runs, so reopening the screen
        // during a recording shows "Stop Rec"; after that the click handler swaps the label
        // itself.
        addRenderableWidget(Button.builder(Component.literal(
                        MacroRecorder.isRecording() ? "■ Stop Rec" : "⏺ Rec"),
                b -> {
                    assert minecraft != null;
                    if (MacroRecorder.isRecording()) {
                        // Stopping produces a finished Script, which is added straight into the
                        // library list and so appears in the content on the next frame.
                        Script rec = MacroRecorder.stopRecording(minecraft);
                        ScriptLibrary.getAll().add(rec);
                        showStatus("Macro saved: " + rec.name);
                        b.setMessage(Component.literal("⏺ Rec"));
                    } else {
                        MacroRecorder.startRecording(minecraft);
                        showStatus("Recording…");
                        b.setMessage(Component.literal("■ Stop Rec"));
                    }
                }).bounds(SIDE_W + 204, fy, 76, 20).build());
        // Anchored 76 pixels from the right edge so it stays lined up with the Grid/List toggle in
        // the header.
        addRenderableWidget(Button.builder(Component.literal("Settings"),
                b -> { commitRename(); assert minecraft != null; minecraft.gui.setScreen(new SettingsScreen(this)); })
                .bounds(width - 76, fy, 68, 20).build());
    }

    /**
     * The new script goes into the selected folder, if any, and immediately enters inline rename
     * with its default name in the buffer, so the user can type a name right away.
     */
    private void createScript() {
        Script s = ScriptLibrary.create();
        if (!selectedFolder.isEmpty()) s.folder = selectedFolder;
        renamingScript = s;
        renameBuffer   = s.name;
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // The theme must be refreshed and the hover tracker's frame started before anything reads
        // colours or hover values below.
        refreshTheme();
        hover.beginFrame();
        // Eased progress of the 220 ms open animation, shared by the sidebar stagger and the
        // full-screen fade cover.
        float openT = Anim.easeOut(Anim.progress(openNanos, 220));

        g.fill(0, 0, width, height, C_BG);

        drawHeader(g, mx, my);
        drawSidebar(g, mx, my, openT);
        drawContent(g, mx, my, openT);
        drawFooter(g, mx, my);

        // Overlays are drawn after the content so they layer on top. The drag ghost comes last so
        // it stays above the menus.
        if (folderDropScript != null) drawFolderDrop(g, mx, my);
        if (ctxVisible)               drawContextMenu(g, mx, my);
        if (dragging)                 drawDragGhost(g, dragX, dragY);

        // Open-fade (cover)
        if (openT < 1f) {
            // The cover's alpha starts at 240 and drops to 0 as the open animation ends; for
            // example, at openT 0.5 it is (1 − 0.5) × 240 = 120, painted in the background colour.
            int a = (int)((1f - openT) * 240);
            g.fill(0, 0, width, height, (a << 24) | (C_BG & 0x00FFFFFF));
        }

        // The widgets are drawn by the superclass after the fade cover, so the footer buttons are
        // not covered by it.
        super.extractRenderState(g, mx, my, delta);
    }

    // ── Header ────────────────────────────────────────────────────────────────

    private void drawHeader(GuiGraphicsExtractor g, int mx, int my) {
        // The header band is followed by a 1 pixel border along its bottom edge.
        g.fill(0, 0, width, HDR_H, C_TOPBAR);
        g.fill(0, HDR_H - 1, width, HDR_H, C_BORDER);

        g.text(font, "Scripts", 8, (HDR_H - 8) / 2, C_ACCENT, false);

        // Search box (centered)
        int sw = Math.min(260, width / 3);
        // The search box is centred and at most 260 pixels wide or a third of the screen width.
        // mouseClicked repeats the same box for its hit test.
        int sx = (width - sw) / 2;
        int sy = 5;
        // A focused search box gets a light accent tint and a half-accent outline.
        int sbg = searchFocused ? blend(C_PANEL, C_ACCENT, 0.08f) : C_PANEL;
        g.fill(sx, sy, sx + sw, sy + HDR_H - 10, sbg);
        g.outline(sx, sy, sw, HDR_H - 10, searchFocused ? blend(C_BORDER, C_ACCENT, 0.5f) : C_BORDER);

        // The placeholder is shown only when the query is empty and the box is not focused;
        // otherwise the query is shown, with a cursor glyph while focused.
        String searchDisp = (searchQuery.isEmpty() && !searchFocused)
                ? "🔍 Search scripts…"
                : searchQuery + (searchFocused ? "▌" : "");
        int searchCol = (searchQuery.isEmpty() && !searchFocused) ? C_DIM : C_TEXT;
        g.text(font, searchDisp, sx + 6, sy + 5, searchCol, false);

        // Toggle Grid / List
        int toggleX = width - 78;
        // The label names the mode the toggle switches to, so grid mode shows "List", and the
        // accent text appears once the hover value passes 0.1.
        boolean gridHov = inBox(mx, my, toggleX, 4, 70, 20);
        float gridT = hover.get("toggle", gridHov);
        g.fill(toggleX, 4, toggleX + 70, 24, blend(C_PANEL, C_ACCENT, gridT * 0.15f));
        g.outline(toggleX, 4, 70, 20, blend(C_BORDER, C_ACCENT, gridT * 0.5f));
        g.centeredText(font, gridMode ? "≡ List" : "⊞ Grid",
                toggleX + 35, 10, gridT > 0.1f ? C_ACCENT : C_TEXT);
    }

    // ── Sidebar ───────────────────────────────────────────────────────────────

    private void drawSidebar(GuiGraphicsExtractor g, int mx, int my, float openT) {
        // The sidebar panel runs from the header down to the top of the footer, with a 1 pixel
        // border on its right edge.
        g.fill(0, HDR_H, SIDE_W, height - FTR_H, C_PANEL);
        g.fill(SIDE_W - 1, HDR_H, SIDE_W, height - FTR_H, C_BORDER);

        // Row positions here must match the sums in mouseClicked and getSidebarFolderAt: a start 4
        // pixels below listTop, one FOLD_ROW per row, and 5 extra pixels after the separator when
        // any folder exists.
        int sy = listTop() + 4;
        List<String> folders = getFolders();

        // "All Scripts"
        sy = drawFolderRow(g, mx, my, sy, "", ScriptLibrary.getAll().size(), openT, 0);

        // The separator and its 5 pixel gap are only added when at least one folder exists, which
        // is the same condition the click code uses.
        if (!folders.isEmpty()) {
            g.fill(8, sy, SIDE_W - 8, sy + 1, C_BORDER);
            sy += 5;
            int fi = 1;
            for (String f : folders) {
                // Counts are recomputed every frame by scanning the whole library, so they always
                // match the current folder of each script.
                int cnt = (int) ScriptLibrary.getAll().stream()
                        .filter(s -> f.equals(s.folder)).count();
                sy = drawFolderRow(g, mx, my, sy, f, cnt, openT, fi++);
            }
        }

        // A separator always comes before the new-folder control, and 5 pixels are added after it,
        // matching the sy += 5 in the sidebar click code.
        g.fill(8, sy, SIDE_W - 8, sy + 1, C_BORDER);
        sy += 5;

        // While newFolderBuffer is non-null, the button is replaced by an input box showing the
        // typed text; keyPressed and charTyped feed that text.
        if (newFolderBuffer != null) {
            g.fill(6, sy, SIDE_W - 6, sy + FOLD_ROW - 2, blend(C_BG, C_ACCENT, 0.08f));
            g.outline(6, sy, SIDE_W - 12, FOLD_ROW - 2, C_ACCENT);
            g.text(font, newFolderBuffer + "▌", 12, sy + (FOLD_ROW - 2 - 8) / 2, C_TEXT, false);
            sy += FOLD_ROW;
        } else {
            // Hovering fades the button's fill from transparent to alpha 0x44 and its outline from
            // 0x3C to 0x78.
            boolean hov = inBox(mx, my, 6, sy, SIDE_W - 12, FOLD_ROW - 2);
            float ht = hover.get("newFolder", hov);
            g.fill(6, sy, SIDE_W - 6, sy + FOLD_ROW - 2, alpha(C_BORDER, (int)(ht * 0x44)));
            g.outline(6, sy, SIDE_W - 12, FOLD_ROW - 2, alpha(C_BORDER, 0x3C + (int)(ht * 0x3C)));
            g.text(font, "+ New Folder", 12, sy + (FOLD_ROW - 2 - 8) / 2, Anim.lerpColor(C_DIM, C_TEXT, ht), false);
            sy += FOLD_ROW;
        }
    }

    /**
     * Draws one folder row, either "All Scripts" for the empty name or a named folder, and returns
     * the y where the next row starts. The hit box uses the undisplaced sy even while the row is
     * drawn slid down during its entry animation.
     */
    private int drawFolderRow(GuiGraphicsExtractor g, int mx, int my, int sy,
                              String folder, int count, float openT, int idx) {
        boolean sel = folder.equals(selectedFolder);
        // A selected row is never counted as hovered, so its accent background is not mixed with
        // the hover wash.
        boolean hov = !sel && inBox(mx, my, 0, sy, SIDE_W - 1, FOLD_ROW);
        float ht = hover.get("fold:" + folder, hov);

        // Stagger
        float rowP = Anim.easeOut(Math.clamp(Anim.progress(openNanos, 240) * 1.4f - idx * 0.07f, 0f, 1f));
        // Row idx starts 0.07 later than the row before and slides up from 12 pixels below. For
        // example, idx 2 at raw progress 0.5 gives 0.5 × 1.4 − 0.14 = 0.56 before easing.
        int drawSy = sy + (int)((1f - rowP) * 12);

        // Background
        if (sel) {
            g.fill(0, drawSy, SIDE_W - 1, drawSy + FOLD_ROW, alpha(C_ACCENT, 0x22));
            g.fill(0, drawSy, 3, drawSy + FOLD_ROW, C_ACCENT);
        } else {
            g.fill(3, drawSy, SIDE_W - 1, drawSy + FOLD_ROW, alpha(C_HOVER, (int)(ht * 0xFF)));
        }

        String icon = folder.isEmpty() ? "📋" : "📁";
        String label = folder.isEmpty() ? "All Scripts" : folder;
        int tx = 12;

        g.text(font, icon, tx, drawSy + (FOLD_ROW - 8) / 2, sel ? C_ACCENT : Anim.lerpColor(C_DIM, C_TEXT, ht), false);
        g.text(font, clipText(label, SIDE_W - 46 - tx), tx + 13, drawSy + (FOLD_ROW - 8) / 2,
                sel ? C_TEXT : Anim.lerpColor(C_DIM, C_TEXT, ht), false);

        // Count pill
        String badge = String.valueOf(count);
        // The count pill is 8 pixels wider than its text and right-aligned 8 pixels from the
        // sidebar edge.
        int bw = font.width(badge) + 8;
        int bx = SIDE_W - bw - 8;
        g.fill(bx, drawSy + (FOLD_ROW/2 - 7), bx + bw, drawSy + (FOLD_ROW/2 + 7),
                alpha(sel ? C_ACCENT : C_BORDER, sel ? 0xFF : 0xAA));
        g.centeredText(font, badge, bx + bw / 2, drawSy + (FOLD_ROW - 8) / 2, sel ? C_BG : C_DIM);

        // The delete mark appears only on named folders once hover passes 0.3 and no drag is
        // active. Clicking within 20 pixels of the sidebar's right edge deletes the folder.
        if (!folder.isEmpty() && ht > 0.3f && !dragging) {
            int dx = SIDE_W - 18;
            g.text(font, "✕", dx, drawSy + (FOLD_ROW - 8) / 2, alpha(C_RED, (int)(ht * 0xCC)), false);
        }

        // Drag-over outline target
        if (dragging && inBox(mx, my, 0, sy, SIDE_W - 1, FOLD_ROW)) {
            // While dragging over a row, both of its edges are lit to show it as a drop target;
            // performDrop will move the script into that folder.
            g.fill(0, drawSy, SIDE_W - 1, drawSy + FOLD_ROW, alpha(C_ACCENT, 0x44));
            g.fill(0, drawSy, 3, drawSy + FOLD_ROW, C_ACCENT);
            g.fill(SIDE_W - 4, drawSy, SIDE_W - 1, drawSy + FOLD_ROW, C_ACCENT);
        }

        // The returned y moves down by a full FOLD_ROW and ignores the animation offset, so the
        // layout does not shift while rows slide in.
        return sy + FOLD_ROW;
    }

    // ── Content ───────────────────────────────────────────────────────────────

    private void drawContent(GuiGraphicsExtractor g, int mx, int my, float openT) {
        // During drag, filter out the dragged script from the visible list
        List<Script> scripts = (dragging && dragScript != null)
                ? getVisibleExcluding(dragScript)
                : getVisible();
        // The list being dragged from skips the dragged script, so the remaining items close up
        // and the placeholder can show where it will land.
        int cx = contentX(), cw = contentW();
        int lt = listTop(), lb = listBot();

        // Clipping to the list area stops cards and rows that are scrolled partly out of view from
        // drawing over the header or footer.
        g.enableScissor(cx, lt, cx + cw, lb);
        if (gridMode) drawGrid(g, mx, my, scripts, cx, cw, lt, lb, openT);
        else          drawList(g, mx, my, scripts, cx, cw, lt, lb, openT);

        // The empty message is suppressed during a drag, so it does not appear while the only
        // script in view is the one being dragged.
        if (scripts.isEmpty() && !dragging) {
            String msg = searchQuery.isEmpty()
                    ? (selectedFolder.isEmpty()
                        ? "No scripts yet. Click '+ New' to create one."
                        : "No scripts in this folder.")
                    : "No scripts match \"" + searchQuery + "\".";
            g.centeredText(font, msg, cx + cw / 2, lt + 30, C_DIM);
        }
        g.disableScissor();

        // Scrollbar
        if (sbContentH > listH()) {
            // The scrollbar is drawn only when the content is taller than the list area. It is a 4
            // pixel track just right of the content.
            int sbX  = cx + cw + 2;
            // The thumb height is the visible fraction of the track, at least 16 pixels. For
            // example, listH 300 and content 600 give 300 × 300 / 600 = 150.
            int thH  = Math.max(16, listH() * listH() / sbContentH);
            // The thumb travels over the track minus its own height. With the numbers above and
            // scrollY 300, thY is lt + 300 × 150 / 300 = lt + 150; the max(1, …) guards the
            // division.
            int thY  = lt + scrollY * (listH() - thH) / Math.max(1, sbContentH - listH());
            g.fill(sbX, lt, sbX + 4, lb, alpha(C_BORDER, 0x88));
            g.fill(sbX, thY, sbX + 4, thY + thH, sbDragging ? C_TEXT : alpha(C_TEXT, 0xAA));
        }
    }

    // ── Grid mode ─────────────────────────────────────────────────────────────

    private void drawGrid(GuiGraphicsExtractor g, int mx, int my,
                          List<Script> scripts, int cx, int cw, int lt, int lb, float openT) {
        // Counts how many nominal cards plus gaps fit, never fewer than one. For example, a
        // content width of 600 gives (600 + 8) / (186 + 8) = 3 columns.
        int cols = Math.max(1, (cw + CARD_GAP) / (CARD_W + CARD_GAP));
        // Spreads the leftover width over the cards: (600 − 16) / 3 = 194 pixels each, for 3 × 194
        // + 2 × 8 = 598 in total.
        int cardW = (cw - CARD_GAP * (cols - 1)) / cols;
        // Rounds up, so 7 scripts in 3 columns take 3 rows.
        int rows = (scripts.size() + cols - 1) / cols;
        // The grid height includes a trailing gap on every row: 3 rows give 3 × 120 = 360 pixels.
        // Clamping right after this keeps the scroll valid when the list shrinks.
        sbContentH = rows * (CARD_H + CARD_GAP);
        clampScroll();

        // Time since opening, in milliseconds, which drives the per-card entry stagger below.
        float elapsedMs = (System.nanoTime() - openNanos) / 1_000_000f;
        for (int i = 0; i < scripts.size(); i++) {
            Script s = scripts.get(i);
            int col = i % cols;
            int row = i / cols;
            int cardX = cx + col * (cardW + CARD_GAP);
            int cardY = lt - scrollY + row * (CARD_H + CARD_GAP);
            // Cards entirely above or below the list area are skipped. Those partly visible are
            // drawn and trimmed by the clip set in drawContent.
            if (cardY + CARD_H < lt || cardY > lb) continue;

            // Card i starts 22 ms after card i − 1 and takes 150 ms. Its eased progress sets both
            // the fade and an 18 pixel upward slide.
            float rowP = Anim.easeOut(Math.clamp((elapsedMs - i * 22f) / 150f, 0f, 1f));
            int drawY = cardY + (int)((1f - rowP) * 18);
            float fadeA = rowP;

            // Hover is turned off while an overlay or a drag is active, so cards under a menu do
            // not light up.
            boolean hov = inBox(mx, my, cardX, cardY, cardW, CARD_H)
                    && folderDropScript == null && !ctxVisible && !dragging;
            float hovT = hover.get("card:" + s.name, hov);

            drawCard(g, mx, my, s, cardX, drawY, cardW, hovT, fadeA);
        }

        // Drag preview slot
        if (dragging && dragScript != null && dragInsertIdx >= 0 && dragX >= cx) {
            // Converts the insert index into a grid cell using the same columns and card width as
            // the cards above.
            int phCol  = dragInsertIdx % cols;
            int phRow  = dragInsertIdx / cols;
            // Clamp placeholder to within total
            if (dragInsertIdx > scripts.size()) { phCol = scripts.size() % cols; phRow = scripts.size() / cols;}
            int phX = cx + phCol * (cardW + CARD_GAP);
            int phY = lt - scrollY + phRow * (CARD_H + CARD_GAP);
            // The placeholder shows the dragged script's name and colour, and is drawn only when
            // its cell is at least partly inside the list area.
            if (phY + CARD_H >= lt && phY <= lb) {
                int cardColor = parseColor(dragScript.color, C_ACCENT);
                g.fill(phX, phY, phX + cardW, phY + CARD_H, alpha(cardColor, 0x18));
                g.outline(phX, phY, cardW, CARD_H, alpha(cardColor, 0xAA));
                g.centeredText(font, dragScript.name, phX + cardW / 2, phY + CARD_H / 2 - 4,
                        alpha(C_ACCENT, 0x99));
            }
        }
    }

    /**
     * Draws one grid card at the given position and width. hovT drives the hover footer and tint,
     * and fadeA scales every alpha for the entry animation.
     */
    private void drawCard(GuiGraphicsExtractor g, int mx, int my, Script s,
                          int cx, int cy, int cw, float hovT, float fadeA) {
        // A script colour that cannot be parsed falls back to the theme accent.
        int cardColor = parseColor(s.color, C_ACCENT);
        // Hover moves the card background up to 60% toward the top-bar colour.
        int cardBg    = blend(C_PANEL, C_TOPBAR, hovT * 0.6f);

        // Body
        g.fill(cx, cy, cx + cw, cy + CARD_H,
                alpha(cardBg, (int)(fadeA * 0xFF)));

        // 1px border (always — no glow effect)
        g.outline(cx, cy, cw, CARD_H,
                alpha(hovT > 0.3f ? blend(C_BORDER, cardColor, 0.4f) : C_BORDER,
                        (int)(fadeA * 0xFF)));

        // Left color stripe (4px)
        g.fill(cx, cy, cx + 4, cy + CARD_H, alpha(cardColor, (int)(fadeA * 0xFF)));

        // Header strip
        int headerH = 18;
        // The 18 pixel header strip holds the name and the status pill. handleGridClick treats a
        // click there as a rename, unless it lands on the pill.
        g.fill(cx + 4, cy, cx + cw, cy + headerH,
                alpha(blend(cardBg, cardColor, 0.07f), (int)(fadeA * 0xFF)));
        g.fill(cx + 4, cy + headerH - 1, cx + cw, cy + headerH, alpha(C_BORDER, (int)(fadeA * 0xAA)));

        // Title (clipped)
        int maxNameW = cw - 8 - font.width("● ON ") - 12;
        // While renaming, the card shows the live buffer with a cursor; an empty name is shown as
        // "(unnamed)".
        String name = s == renamingScript ? renameBuffer + "▌" : s.name.isEmpty() ? "(unnamed)" : s.name;
        g.text(font, clipText(name, maxNameW), cx + 8, cy + (headerH - 8) / 2,
                alpha(C_TEXT, (int)(fadeA * 0xFF)), false);

        // Status pill (right edge of header)
        String pillLabel = s.enabled ? "● ON" : "○ OFF";
        int pillCol = s.enabled ? C_ON : C_OFF;
        int pillW   = font.width(pillLabel) + 8;
        // The pill is right-aligned 6 pixels from the card edge. handleGridClick recomputes the
        // same width and x to toggle the script when it is clicked.
        int pillX   = cx + cw - pillW - 6;
        g.fill(pillX, cy + 3, pillX + pillW, cy + headerH - 3,
                alpha(s.enabled ? 0xFF1F4B1F : 0xFF252525, (int)(fadeA * 0xCC)));
        g.outline(pillX, cy + 3, pillW, headerH - 6, alpha(pillCol, (int)(fadeA * 0xAA)));
        g.centeredText(font, pillLabel, pillX + pillW / 2, cy + (headerH - 8) / 2,
                alpha(pillCol, (int)(fadeA * 0xFF)));

        // Mini block preview (between header and footer)
        int previewX = cx + 6;
        int previewW = cw - 10;
        int previewT = cy + headerH + 2;
        // When hovered, the preview ends 22 pixels above the card bottom instead of 4, which
        // leaves room for the action footer.
        int previewB = cy + CARD_H - (hovT > 0.1f ? 22 : 4);
        if (!s.stacks.isEmpty()) {
            g.enableScissor(cx + 1, previewT, cx + cw - 1, previewB);
            // A one-element array acts as a y cursor that drawMiniBlocks can move forward through
            // its recursive calls.
            int[] state = {previewT};
            // Only the first stack is previewed. Blocks stop 8 pixels above the preview bottom,
            // and the clip hides anything that still overflows.
            drawMiniBlocks(g, s.stacks.get(0).blocks, previewX, previewW, state, previewB - 8, 0);
            g.disableScissor();
        } else {
            g.centeredText(font, "empty",
                    cx + cw / 2, cy + CARD_H / 2, alpha(C_DIM, (int)(fadeA * 0xFF)));
        }

        // Hover footer with action buttons
        if (hovT > 0.05f) {
            // The action footer is the bottom 20 pixels of the card, and handleGridClick checks
            // for clicks in the same band.
            int ah  = 20;
            int ay  = cy + CARD_H - ah;
            // The footer's alpha is the product of hover and entry fade, so it fades in with the
            // hover and never shows before the card itself.
            int footerAlpha = (int)(hovT * fadeA * 0xFF);
            g.fill(cx + 4, ay, cx + cw, ay + ah, alpha(blend(C_TOPBAR, cardColor, 0.05f), footerAlpha));
            g.fill(cx + 4, ay, cx + cw, ay + 1,  alpha(C_BORDER, footerAlpha));

            int bh  = 14;
            int by  = ay + (ah - bh) / 2;

            int editX = cx + 8;
            boolean editHov = inBox(mx, my, editX, by, 34, bh);
            float  editT   = hover.get("cedit:" + s.name, editHov);
            g.fill(editX, by, editX + 34, by + bh, alpha(blend(C_PANEL, C_ACCENT, editT), footerAlpha));
            g.outline(editX, by, 34, bh, alpha(blend(C_BORDER, C_ACCENT, editT), footerAlpha));
            g.centeredText(font, "Edit", editX + 17, by + 3, alpha(C_ACCENT, footerAlpha));

            int expX = editX + 38;
            boolean expHov = inBox(mx, my, expX, by, 20, bh);
            float  expT   = hover.get("cexp:" + s.name, expHov);
            g.fill(expX, by, expX + 20, by + bh, alpha(C_PANEL, footerAlpha));
            g.outline(expX, by, 20, bh, alpha(blend(C_BORDER, C_DIM, expT), footerAlpha));
            g.centeredText(font, "⬆", expX + 10, by + 3, alpha(C_DIM, footerAlpha));

            int delX = cx + cw - 26;
            boolean delHov = inBox(mx, my, delX, by, 18, bh);
            float  delT   = hover.get("cdel:" + s.name, delHov);
            g.fill(delX, by, delX + 18, by + bh, alpha(blend(C_PANEL, 0xFF3A1010, delT), footerAlpha));
            g.outline(delX, by, 18, bh, alpha(blend(C_BORDER, C_RED, delT), footerAlpha));
            g.centeredText(font, "✕", delX + 9, by + 3, alpha(blend(C_DIM, C_RED, delT), footerAlpha));

            // Folder badge inline (between export and delete)
            if (!s.folder.isEmpty()) {
                // The folder name fits between the export button and the delete button, clipped to
                // the space that remains.
                int fbX = expX + 24;
                String fb = "📁 " + clipText(s.folder, delX - 8 - fbX - font.width("📁 "));
                g.text(font, fb, fbX, by + 3, alpha(C_DIM, footerAlpha), false);
            }
        }
    }

    // ── List mode ─────────────────────────────────────────────────────────────

    private void drawList(GuiGraphicsExtractor g, int mx, int my,
                          List<Script> scripts, int cx, int cw, int lt, int lb, float openT) {
        // Each row takes ROW_H pixels, including the 2 pixel gap below it.
        sbContentH = scripts.size() * ROW_H;
        clampScroll();

        float elapsedMs = (System.nanoTime() - openNanos) / 1_000_000f;
        // ry is the row's scrolled y without the entry offset, and it is also used for the hit
        // tests, which matches handleListClick.
        int ry = lt - scrollY;
        for (int i = 0; i < scripts.size(); i++) {
            Script s = scripts.get(i);
            int rBot = ry + ROW_H - 2;
            // Off-screen rows still move ry forward, so the rows that follow keep their positions.
            if (rBot < lt || ry > lb) { ry += ROW_H; continue; }

            // Row i starts 20 ms after the one before and takes 140 ms, sliding up from 14 pixels
            // below.
            float rowP = Anim.easeOut(Math.clamp((elapsedMs - i * 20f) / 140f, 0f, 1f));
            int drawRy = ry + (int)((1f - rowP) * 14);
            float fadeA = rowP;

            // Hover is turned off under overlays and during drags, as in grid mode. The edit and
            // delete hovers below also require the row to be hovered.
            boolean hov = inBox(mx, my, cx, ry, cw, ROW_H - 2)
                    && folderDropScript == null && !ctxVisible && !dragging;
            float hovT = hover.get("row:" + s.name, hov);

            int rowBg = blend(C_PANEL, C_TOPBAR, hovT * 0.7f);
            int cardCol = parseColor(s.color, C_ACCENT);
            g.fill(cx, drawRy, cx + cw, drawRy + ROW_H - 2,
                    alpha(rowBg, (int)(fadeA * 0xFF)));
            g.outline(cx, drawRy, cw, ROW_H - 2,
                    alpha(blend(C_BORDER, cardCol, hovT * 0.25f), (int)(fadeA * 0xFF)));
            // Left color stripe
            g.fill(cx, drawRy, cx + 3, drawRy + ROW_H - 2, alpha(cardCol, (int)(fadeA * 0xFF)));

            int midY = drawRy + (ROW_H - 2) / 2 - 4;
            int tx   = cx + 8;

            // Name (inline rename input)
            if (s == renamingScript) {
                // The rename input ends 200 pixels before the row's right edge, which keeps it
                // clear of the keybind and the buttons.
                int maxX = cx + cw - 200;
                g.fill(tx - 2, midY - 2, maxX, midY + 10, alpha(C_BG, (int)(fadeA * 0xFF)));
                g.outline(tx - 2, midY - 2, maxX - tx + 2, 12, alpha(C_ACCENT, (int)(fadeA * 0xFF)));
                g.text(font, renameBuffer + "▌", tx, midY, alpha(C_TEXT, (int)(fadeA * 0xFF)), false);
            } else {
                String display = s.name.isEmpty() ? "(unnamed)" : s.name;
                int nameMaxW = cw / 3;
                g.text(font, clipText(display, nameMaxW), tx, midY,
                        alpha(C_TEXT, (int)(fadeA * 0xFF)), false);
            }

            // Folder badge
            if (!s.folder.isEmpty()) {
                // Folder badges start just after the name column, which is a third of the content
                // width.
                int fbX = cx + cw / 3 + 12;
                // This box decides whether the badge is hovered. handleListClick opens the folder
                // picker from a similar box.
                boolean fbHov = inBox(mx, my, fbX - 2, midY - 2, font.width("📁 " + s.folder) + 12, 12);
                float fbT = hover.get("fb:" + s.name, fbHov);
                int fbBg = alpha(blend(C_BORDER, C_ACCENT, fbT * 0.3f), (int)(fadeA * 0xAA));
                int fbW = font.width("📁 " + s.folder) + 8;
                g.fill(fbX - 2, midY - 1, fbX + fbW, midY + 9, fbBg);
                g.text(font, "📁 " + clipText(s.folder, 60), fbX, midY,
                        alpha(C_DIM, (int)(fadeA * 0xFF)), false);
            }

            // Keybind
            if (!s.keybind.isBlank()) {
                // The keybind tag starts 10 pixels past the middle of the row and is upper-cased.
                int kx = cx + cw / 2 + 10;
                String kb = "⌨ " + s.keybind.toUpperCase();
                g.fill(kx - 2, midY - 1, kx + font.width(kb) + 6, midY + 9,
                        alpha(0xFF2A3A4A, (int)(fadeA * 0xAA)));
                g.text(font, kb, kx, midY, alpha(0xFF88BBDD, (int)(fadeA * 0xFF)), false);
            }

            // Action buttons (right)
            int bh   = 26;
            // The 26 pixel buttons are centred in the 34 pixel row: (34 − 26) / 2 = 4, the same
            // bTop offset handleListClick uses.
            int bTop = drawRy + (ROW_H - 2 - bh) / 2;
            int bMid = drawRy + (ROW_H - 2 - 8) / 2;

            // The buttons are placed right to left starting from delete, and handleListClick uses
            // the same offsets for its hit tests.
            int delX  = cx + cw - 22;
            int expX  = delX - 24;
            int editX = expX - 46;
            int togX  = editX - 40;

            // Toggle
            g.fill(togX, bTop, togX + 36, drawRy + ROW_H - 6,
                    alpha(s.enabled ? 0xFF1F4B1F : 0xFF252525, (int)(fadeA * 0xFF)));
            g.outline(togX, bTop, 36, bh,
                    alpha(s.enabled ? C_ON : C_OFF, (int)(fadeA * 0xFF)));
            g.centeredText(font, s.enabled ? "ON" : "OFF", togX + 18, bMid,
                    alpha(s.enabled ? C_ON : C_OFF, (int)(fadeA * 0xFF)));

            // Edit
            boolean editHov = hov && inBox(mx, my, editX, bTop, 42, bh);
            float   editT   = hover.get("ledit:" + s.name, editHov);
            g.fill(editX, bTop, editX + 42, drawRy + ROW_H - 6,
                    alpha(blend(C_PANEL, C_ACCENT, editT * 0.3f), (int)(fadeA * 0xFF)));
            g.outline(editX, bTop, 42, bh, alpha(blend(C_BORDER, C_ACCENT, editT), (int)(fadeA * 0xFF)));
            g.centeredText(font, "Edit", editX + 21, bMid, alpha(C_ACCENT, (int)(fadeA * 0xFF)));

            // Export
            g.fill(expX, bTop, expX + 20, drawRy + ROW_H - 6, alpha(C_PANEL, (int)(fadeA * 0xFF)));
            g.outline(expX, bTop, 20, bh, alpha(C_BORDER, (int)(fadeA * 0xFF)));
            g.centeredText(font, "⬆", expX + 10, bMid, alpha(C_DIM, (int)(fadeA * 0xFF)));

            // Delete
            boolean delHov  = hov && inBox(mx, my, delX, bTop, 18, bh);
            float   delT    = hover.get("ldel:" + s.name, delHov);
            g.fill(delX, bTop, delX + 18, drawRy + ROW_H - 6,
                    alpha(blend(C_PANEL, 0xFF3A1010, delT), (int)(fadeA * 0xFF)));
            g.outline(delX, bTop, 18, bh, alpha(blend(C_BORDER, C_RED, delT), (int)(fadeA * 0xFF)));
            g.centeredText(font, "✕", delX + 9, bMid, alpha(blend(C_DIM, C_RED, delT), (int)(fadeA * 0xFF)));

            ry += ROW_H;
        }

        // Drag insertion indicator
        if (dragging && dragScript != null && dragInsertIdx >= 0 && dragX >= cx) {
            // The line sits at the top edge of the row at the insert index, so index vis.size()
            // puts it below the last row.
            int lineY = lt - scrollY + dragInsertIdx * ROW_H - 1;
            // The line is clamped into the list area so it stays visible when the target is
            // scrolled out of view.
            lineY = Math.max(lt, Math.min(lb - 2, lineY));
            g.fill(cx + 4, lineY, cx + cw - 4, lineY + 2, alpha(C_ACCENT, 0xDD));
            // Marker at the left end of the line
            g.fill(cx, lineY - 3, cx + 6, lineY + 5, alpha(C_ACCENT, 0xDD));
        }
    }

    // ── Footer ────────────────────────────────────────────────────────────────

    private void drawFooter(GuiGraphicsExtractor g, int mx, int my) {
        // The footer band spans the full width with a 1 pixel top border. The buttons added in
        // init are drawn over it later by the superclass.
        int fy = height - FTR_H;
        g.fill(0, fy, width, height, C_TOPBAR);
        g.fill(0, fy, width, fy + 1, C_BORDER);

        // A recording in progress replaces any status text with the pulsing label.
        if (MacroRecorder.isRecording()) {
            // The sine input grows by one for every 280 ms, so the pulse repeats about every 1.76
            // seconds and is mapped into the range 0 to 1.
            float pulse = (float)((Math.sin(System.nanoTime() / 280_000_000.0) + 1) * 0.5);
            g.centeredText(font, "● Recording", width / 2, fy + 7,
                    Anim.lerpColor(0xFF885544, 0xFFFF6644, pulse));
        } else if (!status.isEmpty()) {
            // The status shows for 3000 ms from statusNanos and then fades out.
            float statusT = Anim.progress(statusNanos, 3000f);
            // The alpha stays full up to 0.8 of the duration, then falls linearly to zero at 1.0.
            // For example, at 0.9 it is (1 − 0.5) × 255 = 127.
            int statusA = statusT > 0.8f ? (int)((1f - (statusT - 0.8f) / 0.2f) * 0xFF)
                                         : 0xFF;
            // Once the fade reaches zero, the message is cleared, so the footer stops drawing it.
            if (statusA <= 0) { status = ""; return; }
            g.centeredText(font, status, width / 2, fy + 7, alpha(C_DIM, statusA));
        }
    }

    // ── Folder drop overlay ───────────────────────────────────────────────────

    private void drawFolderDrop(GuiGraphicsExtractor g, int mx, int my) {
        // The picker lists "(no folder)", every known folder and then "+ New Folder", and shows a
        // check beside the script's current folder.
        List<String> folders = getFolders();
        int optH = 14, pad = 4, dw = 120;
        // The height holds the folder rows plus the two fixed rows and padding.
        // handleFolderDropClick repeats this formula to place its hit boxes.
        int dh = (folders.size() + 2) * optH + pad * 2;
        // The anchor is pulled left or up so the whole picker stays at least 4 pixels inside the
        // screen.
        int dx = Math.min(folderDropX, width - dw - 4);
        int dy = Math.min(folderDropY, height - dh - 4);

        g.fill(dx, dy, dx + dw, dy + dh, blend(C_TOPBAR, C_PANEL, 0.5f));
        g.outline(dx, dy, dw, dh, C_BORDER);

        int ry = dy + pad;
        boolean noneHov = inBox(mx, my, dx, ry, dw, optH);
        if (noneHov) g.fill(dx + 1, ry, dx + dw - 1, ry + optH, C_HOVER);
        // An empty folder on the script means "(no folder)" is the checked option.
        boolean noneCheck = folderDropScript != null && folderDropScript.folder.isEmpty();
        g.text(font, (noneCheck ? "✔ " : "  ") + "(no folder)", dx + 6, ry + 3,
                noneCheck ? C_ACCENT : C_TEXT, false);
        ry += optH;

        for (String f : folders) {
            boolean fhov = inBox(mx, my, dx, ry, dw, optH);
            if (fhov) g.fill(dx + 1, ry, dx + dw - 1, ry + optH, C_HOVER);
            boolean check = folderDropScript != null && f.equals(folderDropScript.folder);
            g.text(font, (check ? "✔ " : "  ") + clipText(f, dw - 20), dx + 6, ry + 3,
                    check ? C_ACCENT : C_TEXT, false);
            ry += optH;
        }
        // A 1 pixel separator comes before "+ New Folder", which is why handleFolderDropClick adds
        // 1 before testing that row.
        g.fill(dx + 4, ry, dx + dw - 4, ry + 1, C_BORDER);
        ry += 1;
        boolean newHov = inBox(mx, my, dx, ry, dw, optH);
        if (newHov) g.fill(dx + 1, ry, dx + dw - 1, ry + optH, C_HOVER);
        g.text(font, "+ New Folder", dx + 6, ry + 3, C_DIM, false);
    }

    // ── Right-click context menu ──────────────────────────────────────────────

    private void drawContextMenu(GuiGraphicsExtractor g, int mx, int my) {
        // The menu is at least 100 pixels wide, or 20 pixels wider than its longest label if that
        // is wider.
        int optH = 13, sepH = 5, pad = 4, dw = 0;
        for (String s : CTX_ITEMS) if (s != null) dw = Math.max(dw, font.width(s) + 20);
        dw = Math.max(dw, 100);
        // The height comes from the same helper that handleCtxClick uses, so the on-screen clamp
        // matches for drawing and clicking.
        int dh = ctxMenuHeight(optH, sepH, pad);
        // open-fade & slide
        float t = Anim.easeOut(Anim.progress(ctxOpenNanos, 120));
        int a = (int)(t * 0xFF);
        int off = (int)((1f - t) * 5);
        // The anchor is pulled back so the menu stays on screen. The slide offset is added after
        // the clamp.
        int dx = Math.min(ctxX, width - dw - 4);
        int dy = Math.min(ctxY, height - dh - 4) + off;

        g.fill(dx, dy, dx + dw, dy + dh, alpha(blend(C_TOPBAR, C_PANEL, 0.5f), a));
        g.outline(dx, dy, dw, dh, alpha(C_BORDER, a));
        int ry = dy + pad;
        for (String item : CTX_ITEMS) {
            // A separator takes sepH pixels and draws a 1 pixel line in its middle.
            if (item == null) {
                g.fill(dx + 4, ry + sepH / 2, dx + dw - 4, ry + sepH / 2 + 1, alpha(C_BORDER, a));
                ry += sepH; continue;
            }
            boolean hov = inBox(mx, my, dx, ry, dw, optH);
            boolean isDel = item.equals("Delete");
            if (hov) g.fill(dx + 1, ry, dx + dw - 1, ry + optH,
                    alpha(isDel ? blend(C_PANEL, 0xFF3A1010, 0.8f) : blend(C_PANEL, C_ACCENT, 0.15f), a));
            g.text(font, item, dx + 8, ry + (optH - 8) / 2,
                    alpha(isDel ? C_RED : C_TEXT, a), false);
            ry += optH;
        }
    }

    /**
     * Draws a compact floating label centred on the pointer, with a drop shadow offset by 3
     * pixels.
     */
    private void drawDragGhost(GuiGraphicsExtractor g, int gx, int gy) {
        if (dragScript == null) return;
        int cardColor = parseColor(dragScript.color, C_ACCENT);
        int gw = 120, gh = 22;
        // The ghost is centred on the given point, which is the last dragged pointer position.
        int dx = gx - gw / 2, dy = gy - gh / 2;
        // Drop shadow
        g.fill(dx + 3, dy + 3, dx + gw + 3, dy + gh + 3, alpha(0xFF000000, 0x44));
        // Body
        g.fill(dx, dy, dx + gw, dy + gh, alpha(blend(C_PANEL, C_TOPBAR, 0.5f), 0xDD));
        // Left stripe
        g.fill(dx, dy, dx + 4, dy + gh, alpha(cardColor, 0xDD));
        g.outline(dx, dy, gw, gh, alpha(cardColor, 0xBB));
        // Name
        int maxW = gw - 14;
        g.text(font, clipText(dragScript.name, maxW), dx + 9, dy + (gh - 8) / 2,
                alpha(C_TEXT, 0xDD), false);
    }

    // ── Mini blocks (card preview) ────────────────────────────────────────────

    private int drawMiniBlocks(GuiGraphicsExtractor g, List<CanvasBlock> blocks,
                               int bx, int bw, int[] state, int maxY, int depth) {
        // Each depth level shifts the blocks right by MINI_IND and narrows them by the same
        // amount.
        int blkX = bx + depth * MINI_IND;
        int blkW = bw - depth * MINI_IND;
        int rendered = 0;
        for (CanvasBlock bl : blocks) {
            // The loop stops at the first block that would pass maxY, so the preview is cut off at
            // the bottom and never draws blocks out of order.
            if (state[0] + MINI_H > maxY) break;
            int by   = state[0];
            int col  = bl.type.category.color;
            int dark = bl.type.category.darkColor();
            g.fill(blkX, by, blkX + blkW, by + MINI_H, col);
            g.fill(blkX, by + MINI_H - MINI_GAP, blkX + blkW, by + MINI_H, dark);
            g.fill(blkX, by, blkX + MINI_IND / 3, by + MINI_H, dark);
            if (bl.disabled) g.fill(blkX + MINI_IND / 3, by + MINI_H / 2, blkX + blkW,
                    by + MINI_H / 2 + 1, 0x99FF4444);
            g.text(font, clipText(bl.type.label, blkW - 10), blkX + MINI_IND / 3 + 3, by + 1, 0xFFFFFFFF, false);
            // state[0] is shared with the caller and with every recursive call, so the body of a
            // container and the blocks after it continue from the same cursor.
            state[0] += MINI_H + MINI_GAP;
            rendered++;

            // The body is drawn only for containers whose body is non-empty, and only while space
            // is left.
            if (bl.isContainer() && bl.body != null && !bl.body.isEmpty()
                    && state[0] < maxY) {
                int bodyStart = state[0];
                // The body is drawn one level deeper at the same base x, so the indent comes from
                // the depth alone.
                drawMiniBlocks(g, bl.body, bx, bw, state, maxY, depth + 1);
                // The arm is a 3 pixel stripe running down the left side of the body, as tall as
                // the body ended up being.
                int armH = state[0] - bodyStart;
                if (armH > 0) g.fill(blkX, bodyStart, blkX + 3, bodyStart + armH, dark);
                // The closing cap is drawn only if it fits completely, and then the cursor moves
                // past it.
                if (state[0] + MINI_CAP <= maxY) {
                    g.fill(blkX, state[0], blkX + blkW, state[0] + MINI_CAP, col);
                    g.fill(blkX, state[0] + MINI_CAP - 1, blkX + blkW, state[0] + MINI_CAP, dark);
                    state[0] += MINI_CAP + MINI_GAP;
                }
            }
        }
        // The count includes only blocks drawn at this level, not those inside bodies.
        return rendered;
    }

    // ── Mouse ─────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Event coordinates are truncated to whole pixels to match the integer layout.
        int  mx  = (int) event.x();
        int  my  = (int) event.y();
        int  btn = event.button();

        // An open folder picker takes the click and then always closes, whether or not an option
        // was hit.
        if (folderDropScript != null) { handleFolderDropClick(mx, my); folderDropScript = null; return true; }
        // An open context menu also takes the click; only the left button runs an item, and any
        // button closes it.
        if (ctxVisible)               { if (btn == 0) handleCtxClick(mx, my); ctxVisible = false; return true; }

        // Search box
        int sw = Math.min(260, width / 3);
        int sx = (width - sw) / 2;
        // Clicking the search box focuses it, and any other click reaching this point removes
        // focus.
        if (inBox(mx, my, sx, 5, sw, HDR_H - 10)) { searchFocused = true; return true; }
        searchFocused = false;

        // Grid toggle
        int toggleX = width - 78;
        // Switching mode resets the scroll, because grid and list contents have different heights.
        if (btn == 0 && inBox(mx, my, toggleX, 4, 70, 20)) { gridMode = !gridMode; scrollY = 0; return true; }

        // Sidebar
        if (btn == 0 && mx < SIDE_W) {
            // The row positions here follow drawSidebar's layout, without its animation offsets.
            int sy = listTop() + 4;
            List<String> folders = getFolders();
            if (inBox(mx, my, 0, sy, SIDE_W - 1, FOLD_ROW)) { setFolder(""); return true; }
            sy += FOLD_ROW;
            // The 5 pixel separator gap comes after "All Scripts" only when folders exist, as when
            // drawing.
            if (!folders.isEmpty()) sy += 5;
            for (String f : folders) {
                if (inBox(mx, my, 0, sy, SIDE_W - 1, FOLD_ROW)) {
                    // A click within 20 pixels of the right edge deletes the folder: each script
                    // in it is moved to no folder and the name is dropped from the extra folders.
                    if (mx >= SIDE_W - 20) {
                        ScriptLibrary.getAll().stream().filter(s -> f.equals(s.folder)).forEach(s -> s.folder = "");
                        ScriptLibrary.getExtraFolders().remove(f);
                        if (f.equals(selectedFolder)) setFolder("");
                    } else setFolder(f);
                    return true;
                }
                sy += FOLD_ROW;
            }
            // This skips the separator before the new-folder control.
            sy += 5;
            // Clicking the control starts inline folder input by setting an empty buffer.
            if (newFolderBuffer == null && inBox(mx, my, 6, sy, SIDE_W - 12, FOLD_ROW - 2)) {
                newFolderBuffer = ""; return true;
            }
            // Any left click inside the sidebar is consumed, even if it misses every row.
            return true;
        }

        // Scrollbar drag start
        if (btn == 0 && mx >= contentX() + contentW() + 2 && sbContentH > listH()) {
            // A left click right of the content area starts dragging the scrollbar thumb, but only
            // when the content overflows.
            sbDragging = true; return true;
        }

        // Cards and rows are hit only in the visible list area, not under the header or footer.
        List<Script> scripts = getVisible();
        // Clicks in the header or footer bands skip card and row hit tests and fall through to the
        // widgets below.
        if (my >= listTop() && my < listBot()) {
            if (gridMode) handleGridClick(mx, my, btn, scripts);
            else          handleListClick(mx, my, btn, scripts);
        }

        // Commit inline rename if clicked outside content
        if (renamingScript != null && !inBox(mx, my, contentX(), listTop(), contentW(), listH())) {
            // A click outside the content area commits a pending rename.
            commitRename();
        }

        // Passing the event to the superclass lets the footer buttons receive clicks that were not
        // consumed above.
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Only a change of folder resets the scroll and restarts the switch timestamp. Choosing the
     * current folder again does nothing.
     */
    private void setFolder(String f) {
        if (!f.equals(selectedFolder)) {
            selectedFolder = f;
            scrollY = 0;
            folderSwitchNanos = System.nanoTime();
        }
    }

    /**
     * Finds the card under the pointer using the same geometry as drawGrid, then handles the first
     * matching action in priority order.
     */
    private void handleGridClick(int mx, int my, int btn, List<Script> scripts) {
        int cx = contentX(), cw = contentW();
        // The column count and card width must match drawGrid, or clicks would land on the wrong
        // card.
        int cols  = Math.max(1, (cw + CARD_GAP) / (CARD_W + CARD_GAP));
        int cardW = (cw - CARD_GAP * (cols - 1)) / cols;
        for (int i = 0; i < scripts.size(); i++) {
            Script s = scripts.get(i);
            int col = i % cols, row = i / cols;
            int cardX = cx + col * (cardW + CARD_GAP);
            int cardY = listTop() - scrollY + row * (CARD_H + CARD_GAP);
            if (!inBox(mx, my, cardX, cardY, cardW, CARD_H)) continue;

            // A right click anywhere on a card opens the context menu for that script.
            if (btn == 1) { openCtx(s, mx, my); return; }

            int ah  = 20;
            int ay  = cardY + CARD_H - ah;
            // The footer buttons are tested only when the click is in the card's bottom 20 pixels,
            // where drawCard puts its hover footer.
            if (my >= ay) {
                int bh  = 14;
                int by  = ay + (ah - bh) / 2;
                int editX = cardX + 8;
                int expX  = editX + 38;
                int delX  = cardX + cardW - 26;
                if (inBox(mx, my, editX, by, 34, bh)) {
                    Minecraft.getInstance().gui.setScreen(new ScriptingScreen(this, s)); return;
                }
                if (inBox(mx, my, expX, by, 20, bh))  { exportScript(s); return; }
                if (inBox(mx, my, delX, by, 18, bh))  { ScriptLibrary.remove(s); return; }
            }

            // Status pill click → toggle
            int headerH = 18;
            String pillLabel = s.enabled ? "● ON" : "○ OFF";
            int pillW = font.width(pillLabel) + 8;
            int pillX = cardX + cardW - pillW - 6;
            // The pill width depends on its current label, so it is measured again here before
            // testing the click.
            if (inBox(mx, my, pillX, cardY + 3, pillW, headerH - 6)) {
                ScriptLibrary.setEnabled(s, !s.enabled); return;
            }

            // Header → rename
            if (my < cardY + headerH) { commitRename(); renamingScript = s; renameBuffer = s.name; return; }

            // Otherwise — drag start
            dragScript = s; dragStartX = mx; dragStartY = my; dragging = false;
            // Anything else arms a possible drag. mouseDragged turns it into a real drag once the
            // pointer moves, and mouseReleased opens the editor if it never did.
            return;
        }
    }

    /**
     * Walks the rows with the same scrolled y as drawList and tests the row under the pointer in
     * this order: menu, buttons, folder badge, name, then drag.
     */
    private void handleListClick(int mx, int my, int btn, List<Script> scripts) {
        int cx = contentX(), cw = contentW();
        int ry = listTop() - scrollY;
        for (Script s : scripts) {
            // Rows the pointer is not over are skipped after moving ry one row down.
            if (!inBox(mx, my, cx, ry, cw, ROW_H - 2)) { ry += ROW_H; continue; }
            if (btn == 1) { openCtx(s, mx, my); return; }

            int bh   = 26;
            // ry + 4 equals drawList's centring of the 26 pixel buttons in a 34 pixel row.
            int bTop = ry + 4;
            int delX  = cx + cw - 22;
            int expX  = delX - 24;
            int editX = expX - 46;
            int togX  = editX - 40;

            // Delete is tested first, and each button returns as soon as it acts.
            if (inBox(mx, my, delX, bTop, 18, bh)) { ScriptLibrary.remove(s); return; }
            if (inBox(mx, my, expX, bTop, 20, bh)) { exportScript(s); return; }
            if (inBox(mx, my, editX, bTop, 42, bh)) {
                Minecraft.getInstance().gui.setScreen(new ScriptingScreen(this, s)); return;
            }
            if (inBox(mx, my, togX, bTop, 36, bh)) {
                ScriptLibrary.setEnabled(s, !s.enabled); return;
            }
            // Folder badge → drop picker
            if (!s.folder.isEmpty()) {
                // A click on the folder badge opens the folder picker at the pointer.
                int fbX = cx + cw / 3 + 10;
                if (inBox(mx, my, fbX - 2, ry + ROW_H / 2 - 6, font.width("📁 " + s.folder) + 12, 12)) {
                    folderDropScript = s; folderDropX = mx; folderDropY = my; return;
                }
            }
            // Click on name → rename
            if (s != renamingScript && mx < cx + cw / 3) {
                // A click in the name column starts a rename, committing any rename already in
                // progress on another script.
                commitRename();
                renamingScript = s; renameBuffer = s.name; return;
            }
            // Else: drag start
            dragScript = s; dragStartX = mx; dragStartY = my; dragging = false;
            ry += ROW_H;
            return;
        }
    }

    /**
     * Uses the same clamped geometry as drawFolderDrop to map the click to an option, then changes
     * the script's folder or starts new-folder input.
     */
    private void handleFolderDropClick(int mx, int my) {
        if (folderDropScript == null) return;
        List<String> folders = getFolders();
        int optH = 14, pad = 4, dw = 120;
        int dx = Math.min(folderDropX, width - dw - 4);
        // The height here uses the same formula as drawFolderDrop, so the clamped y matches what
        // was drawn.
        int dy = Math.min(folderDropY, height - ((folders.size() + 2) * optH + pad * 2) - 4);
        int ry = dy + pad;
        // The first row clears the script's folder.
        if (inBox(mx, my, dx, ry, dw, optH)) { folderDropScript.folder = ""; return; }
        ry += optH;
        for (String f : folders) {
            if (inBox(mx, my, dx, ry, dw, optH)) { folderDropScript.folder = f; return; }
            ry += optH;
        }
        // This skips the 1 pixel separator drawn before "+ New Folder".
        ry += 1;
        // Choosing "+ New Folder" only opens the sidebar input; the script's folder does not
        // change.
        if (inBox(mx, my, dx, ry, dw, optH)) { newFolderBuffer = ""; folderDropScript = null; }
    }

    /** The menu's height as drawn: its padding, rows and separators. */
    private static int ctxMenuHeight(int optH, int sepH, int pad) {
        // Starts with padding above and below, then adds sepH for each null entry and optH for
        // each item.
        int dh = pad * 2;
        for (String s : CTX_ITEMS) dh += (s == null) ? sepH : optH;
        return dh;
    }

    /**
     * Finds the clicked item by walking CTX_ITEMS the same way drawContextMenu does, and runs it
     * on ctxScript.
     */
    private void handleCtxClick(int mx, int my) {
        if (ctxScript == null) return;
        int optH = 13, sepH = 5, pad = 4, dw = 100;
        // The width here is the menu's minimum width, and the clamped y uses the shared height
        // helper.
        int dx = Math.min(ctxX, width - dw - 4);
        int dy = Math.min(ctxY, height - ctxMenuHeight(optH, sepH, pad) - 4);
        int ry = dy + pad;
        for (String item : CTX_ITEMS) {
            if (item == null) { ry += sepH; continue; }
            if (inBox(mx, my, dx, ry, dw, optH)) {
                // Rename and Duplicate commit any pending rename first. Duplicate then puts the
                // new copy straight into rename.
                switch (item) {
                    case "Edit"      -> Minecraft.getInstance().gui.setScreen(new ScriptingScreen(this, ctxScript));
                    case "Rename"    -> { commitRename(); renamingScript = ctxScript; renameBuffer = ctxScript.name; }
                    case "Export"    -> exportScript(ctxScript);
                    case "Duplicate" -> { commitRename(); Script dup = ScriptLibrary.duplicate(ctxScript); renamingScript = dup; renameBuffer = dup.name; }
                    case "Delete"    -> ScriptLibrary.remove(ctxScript);
                    default          -> { }
                }
                return;
            }
            ry += optH;
        }
    }

    /**
     * Opens the menu at the pointer and restarts its fade-in timer.
     */
    private void openCtx(Script s, int mx, int my) {
        ctxScript       = s;
        ctxX            = mx;
        ctxY            = my;
        ctxVisible      = true;
        ctxOpenNanos    = System.nanoTime();
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Thumb drags scroll the content in proportion: the content's scroll range divided by the
        // thumb's free travel.
        if (event.button() == 0 && sbDragging && sbContentH > listH()) {
            int thH = Math.max(16, listH() * listH() / sbContentH);
            int run = Math.max(1, listH() - thH);
            // For example, content 600, list 300 and thumb 150 give a ratio of 300 / 150 = 2, so a
            // 10 pixel drag scrolls 20 pixels. The result is clamped into range.
            scrollY = (int)Math.max(0, Math.min(sbContentH - listH(), scrollY + dy * (sbContentH - listH()) / run));
            return true;
        }
        if (event.button() == 0 && dragScript != null) {
            int curX = (int)event.x(), curY = (int)event.y();
            int totalDx = curX - dragStartX, totalDy = curY - dragStartY;
            // The drag starts once the squared distance from the press is above 20, which is about
            // 4.5 pixels.
            if (!dragging && totalDx * totalDx + totalDy * totalDy > 20) dragging = true;
            if (dragging) {
                dragX = curX; dragY = curY;
                // Every move records the ghost position and recomputes the drop target.
                computeDragInsert(curX, curY);
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing ends a thumb drag first, whatever button was released.
        if (sbDragging) { sbDragging = false; return true; }
        if (event.button() == 0 && dragScript != null) {
            // A press that never became a drag counts as a click on the card or row and opens the
            // editor for that script. In every case the drag state is cleared afterwards.
            if (dragging) performDrop(dragX, dragY);
            else Minecraft.getInstance().gui.setScreen(new ScriptingScreen(this, dragScript));
            dragScript = null; dragging = false; dragInsertIdx = -1;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double hScroll, double vScroll) {
        // Each wheel step scrolls 14 pixels, clamped to the last frame's content height.
        scrollY = (int) Math.max(0, Math.min(Math.max(0, sbContentH - listH()), scrollY - vScroll * 14));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Keys are handled in a fixed priority: new-folder input, then rename, then search. Each
        // mode consumes every key while it is active.
        if (newFolderBuffer != null) {
            // Key codes 257 and 335 confirm, 256 cancels and 259 removes the last character, and
            // the same mapping is used in all three modes.
            if (key == 257 || key == 335) {
                if (!newFolderBuffer.isBlank()) {
                    String name = newFolderBuffer.trim();
                    ScriptLibrary.getExtraFolders().add(name);
                    selectedFolder = name;
                    showStatus("Folder \"" + name + "\" created.");
                }
                newFolderBuffer = null;
            } else if (key == 256) { newFolderBuffer = null; }
            else if (key == 259 && !newFolderBuffer.isEmpty())
                newFolderBuffer = newFolderBuffer.substring(0, newFolderBuffer.length() - 1);
            return true;
        }
        // Confirming commits the buffer and cancelling drops it. commitRename ignores a blank
        // buffer, so the old name stays.
        if (renamingScript != null) {
            if (key == 257 || key == 335) commitRename();
            else if (key == 256) { renamingScript = null; }
            else if (key == 259 && !renameBuffer.isEmpty())
                renameBuffer = renameBuffer.substring(0, renameBuffer.length() - 1);
            return true;
        }
        // Here both confirm and cancel only remove focus; the query text is kept.
        if (searchFocused) {
            if (key == 256 || key == 257 || key == 335) { searchFocused = false; }
            else if (key == 259 && !searchQuery.isEmpty())
                searchQuery = searchQuery.substring(0, searchQuery.length() - 1);
            return true;
        }
        // With no input mode active, 256 cancels a drag in progress, otherwise it closes the
        // screen and saves.
        if (key == 256) {
            if (dragging) { dragScript = null; dragging = false; dragInsertIdx = -1; return true; }
            onClose(); return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        String ch = event.codepointAsString();
        // Typed characters go to the first active input, in the same priority as keyPressed, with
        // no length limit.
        if (newFolderBuffer != null) { newFolderBuffer += ch; return true; }
        if (renamingScript  != null) { renameBuffer    += ch; return true; }
        if (searchFocused)           { searchQuery     += ch; return true; }
        return super.charTyped(event);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private List<Script> getVisible() {
        // Keeps library order and filters by the selected folder and by a case-insensitive
        // substring match on the name.
        return ScriptLibrary.getAll().stream()
                .filter(s -> selectedFolder.isEmpty() || selectedFolder.equals(s.folder))
                .filter(s -> searchQuery.isEmpty()
                        || s.name.toLowerCase().contains(searchQuery.toLowerCase()))
                .collect(Collectors.toList());
    }

    /** Returns the visible list with {@code exclude} filtered out (used during drag so
     *  the dragged item isn't rendered twice). */
    private List<Script> getVisibleExcluding(Script exclude) {
        // Uses the same filters as getVisible but skips one script, so drag indices refer to the
        // list without the dragged item.
        return ScriptLibrary.getAll().stream()
                .filter(s -> s != exclude)
                .filter(s -> selectedFolder.isEmpty() || selectedFolder.equals(s.folder))
                .filter(s -> searchQuery.isEmpty()
                        || s.name.toLowerCase().contains(searchQuery.toLowerCase()))
                .collect(Collectors.toList());
    }

    /** Compute the insert index within the currently visible list (excluding drag source).
     *  For folder drops the index is irrelevant; it is set to -1 in that case. */
    private void computeDragInsert(int mx, int my) {
        // Over the sidebar there is no insert index, because a drop there changes the script's
        // folder instead.
        if (mx < SIDE_W) { dragInsertIdx = -1; return; }
        List<Script> vis = getVisibleExcluding(dragScript);
        if (gridMode) {
            int cx = contentX(), cw = contentW();
            int cols  = Math.max(1, (cw + CARD_GAP) / (CARD_W + CARD_GAP));
            int cardW = (cw - CARD_GAP * (cols - 1)) / cols;
            // relY is measured in content coordinates, so scrolling is accounted for.
            int relY  = (my - listTop() + scrollY);
            int relX  = mx - cx;
            // For example, relY 130 with 120 pixel rows gives row 1; clicks above the list are
            // clamped to row 0.
            int row   = Math.max(0, relY / (CARD_H + CARD_GAP));
            // The column is clamped into the grid. For example, relX 200 with a 194 pixel card
            // plus 8 pixel gap gives column 0.
            int col   = Math.max(0, Math.min(cols - 1, relX / Math.max(1, cardW + CARD_GAP)));
            // Row 1, column 0 in 3 columns gives index 3, capped at the list size so that a drop
            // past the end appends.
            dragInsertIdx = Math.min(vis.size(), row * cols + col);
        } else {
            int ry = listTop() - scrollY;
            for (int i = 0; i < vis.size(); i++) {
                // The index is the first row whose midpoint is below the pointer. For example,
                // with 36 pixel rows a pointer 50 pixels down is above row 1's midpoint at 54, so
                // the index is 1.
                if (my < ry + ROW_H / 2) { dragInsertIdx = i; return; }
                ry += ROW_H;
            }
            // Below every midpoint, the script is appended after the last visible item.
            dragInsertIdx = vis.size();
        }
    }

    /** Returns the folder for a sidebar drop position, or null if not over a folder row. */
    private String getSidebarFolderAt(int mx, int my) {
        // Repeats the sidebar row layout, but returns the folder under the pointer: an empty
        // string for "All Scripts" and null when no row is hit.
        int sy = listTop() + 4;
        List<String> folders = getFolders();
        if (inBox(mx, my, 0, sy, SIDE_W - 1, FOLD_ROW)) return "";
        sy += FOLD_ROW;
        if (!folders.isEmpty()) sy += 5;
        for (String f : folders) {
            if (inBox(mx, my, 0, sy, SIDE_W - 1, FOLD_ROW)) return f;
            sy += FOLD_ROW;
        }
        return null;
    }

    /**
     * A drop on the sidebar changes the script's folder; a drop in the content reorders it. After
     * either, the library's rearmAll is called.
     */
    private void performDrop(int dropX, int dropY) {
        if (dragScript == null) return;
        // Drops over the sidebar that miss every folder row change nothing.
        if (dropX < SIDE_W) {
            String folder = getSidebarFolderAt(dropX, dropY);
            if (folder != null) {
                dragScript.folder = folder;
                // The folder is recorded among the extra folders, so getFolders keeps listing it
                // even after no script uses it.
                if (!folder.isEmpty()) ScriptLibrary.getExtraFolders().add(folder);
                showStatus("Moved to " + (folder.isEmpty() ? "root" : "\"" + folder + "\""));
            }
        } else if (dragInsertIdx >= 0) {
            moveScript(dragScript, dragInsertIdx);
        }
        ScriptLibrary.rearmAll();
    }

    /**
     * Moves s in the full library list so it lands at targetVisIdx in the filtered view. For
     * example, with [A, B, C, D] all visible, dragging D to index 1 removes D and inserts it
     * before B, giving [A, D, B, C].
     */
    private void moveScript(Script s, int targetVisIdx) {
        // Compute target visible list without the source (for context), then re-insert.
        List<Script> vis = getVisibleExcluding(s); // does NOT contain s
        List<Script> all = ScriptLibrary.getAll();
        // The source is removed before looking up positions, so the indices found below already
        // reflect its absence.
        all.remove(s);
        // For an in-range target, s goes in front of the visible script that currently holds that
        // index.
        if (!vis.isEmpty() && targetVisIdx < vis.size()) {
            int idx = all.indexOf(vis.get(targetVisIdx));
            all.add(Math.max(0, idx), s);
        } else if (vis.isEmpty()) {
            all.add(s);
        } else {
            // For a target past the end, s goes right after the last visible script, so it stays
            // next to the filtered group and does not jump to the end of the whole library.
            int idx = all.indexOf(vis.get(vis.size() - 1));
            all.add(Math.min(all.size(), idx + 1), s);
        }
    }

    /**
     * Combines the extra folder names with every non-empty folder used by a script. The set
     * removes duplicates and the result is sorted in natural string order.
     */
    private List<String> getFolders() {
        Set<String> all = new LinkedHashSet<>(ScriptLibrary.getExtraFolders());
        ScriptLibrary.getAll().stream().map(s -> s.folder)
                .filter(f -> !f.isEmpty()).forEach(all::add);
        return all.stream().sorted().collect(Collectors.toList());
    }

    /**
     * Keeps scrollY between 0 and the overflow height; content shorter than the list area forces
     * it to 0.
     */
    private void clampScroll() {
        scrollY = Math.max(0, Math.min(Math.max(0, sbContentH - listH()), scrollY));
    }

    /**
     * A blank buffer leaves the old name, and a non-blank one is trimmed. Renaming always ends
     * here, whether or not the name changed.
     */
    private void commitRename() {
        if (renamingScript == null) return;
        if (!renameBuffer.isBlank()) renamingScript.name = renameBuffer.trim();
        renamingScript = null;
    }

    /**
     * An export failure is caught and shown in the status line with its message, so the screen
     * stays open.
     */
    private void exportScript(Script s) {
        try { ScriptIO.export(s); showStatus("Exported: " + s.name + ".scr"); }
        catch (Exception e) { showStatus("Export failed: " + e.getMessage()); }
    }

    /**
     * Resetting the timestamp restarts the 3 second display and fade for the new message.
     */
    private void showStatus(String msg) { status = msg; statusNanos = System.nanoTime(); }

    /**
     * The box is half-open: x and y include the left and top edges and exclude x + w and y + h.
     */
    private boolean inBox(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Text that fits is returned unchanged. Otherwise characters are trimmed from the end until
     * the text plus "…" fits, and it may end as just "…".
     */
    private String clipText(String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        while (!s.isEmpty() && font.width(s + "…") > maxW) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    /**
     * Replaces the colour's alpha byte with a, clamped to 0–255, and keeps its RGB.
     */
    private static int alpha(int color, int a) {
        return (color & 0x00FFFFFF) | (Math.clamp(a, 0, 255) << 24);
    }

    /**
     * Linearly interpolates each ARGB channel, truncating the result. For example, halfway from
     * 0xFF000000 to 0xFFFFFFFF gives 0xFF7F7F7F, since 127.5 truncates to 127.
     */
    private static int blend(int a, int b, float t) {
        int ar=(a>>16)&255, ag=(a>>8)&255, ab=a&255, aa=(a>>24)&255;
        int br=(b>>16)&255, bg=(b>>8)&255, bb=b&255, ba=(b>>24)&255;
        return ((int)(aa+(ba-aa)*t)<<24) | ((int)(ar+(br-ar)*t)<<16) |
               ((int)(ag+(bg-ag)*t)<<8)  | (int)(ab+(bb-ab)*t);
    }

    /**
     * Accepts hex with or without a "#" or "0x" prefix and returns the fallback for anything that
     * fails to parse.
     */
    private static int parseColor(String hex, int fallback) {
        try {
            String h = hex.trim().replace("#","").replace("0x","").replace("0X","");
            // Six hex digits are treated as RGB and made opaque; longer input is parsed as given
            // and narrowed to an int.
            if (h.length() == 6) h = "FF" + h;
            return (int) Long.parseLong(h, 16);
        } catch (Exception e) { return fallback; }
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    @Override
    public void onClose() {
        // Pending edits are committed before saving, so an unfinished rename is written out with
        // the library. Then the parent screen is shown.
        commitRename();
        ScriptLibrary.saveAll();
        PersistentVars.saveAll(ScriptInterpreter.VARS);
        assert minecraft != null;
        minecraft.gui.setScreen(parent);
    }

    /**
     * Returning false keeps the game from pausing while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
