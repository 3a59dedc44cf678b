/*
 * Runs a block-based script editor screen: a category palette and search bar on the left, a
 * pannable and zoomable canvas of block stacks on the right, plus a header, a toolbar and an
 * optional status bar. Each canvas frame clears and rebuilds the layout caches (block rows, snap
 * edges, reporter slots) while drawing. The mouse and key handlers hit-test against whatever the
 * last frame left in those caches. Edits change the Script object in place, and pushUndo stores a
 * serialized snapshot before a change so undo and redo can deserialize back into that same object.
 * A dragged block leaves its list when picked up and goes back in at a snap edge or as a new stack
 * on release. Closing exports the script and re-arms triggers.
 */
package dev.torvino.scripture.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The Scratch-style script editor — palette on the left, drag blocks onto the
 * canvas to place them, click a param slot to type.
 */
public class ScriptingScreen extends Screen {

    // ─── Layout constants ───
    private static final int PALETTE_W   = 180;
    /**
     * The canvas starts below the header and toolbar, at y = 22 + 26 = 48. The status strip is
     * only reserved when the status bar setting is on (see canvasBottom).
     */
    private static final int HEADER_H    = 22;
    private static final int TOOLBAR_H   = 26;
    private static final int STATUS_H    = 14;
    // Palette sizing
    private static final int CAT_BTN_H   = 19;
    /**
     * Palette rows use these fixed sizes, except reporter rows, which use zrh(). Canvas blocks use
     * the zoom-scaled helpers below instead.
     */
    private static final int BLK_H       = 26;
    private static final int REPORTER_H  = 16;
    private static final int INDENT      = 14;
    private static final int CAP_H       = 12;
    private static final int MIN_BODY    = 26;
    private static final int CONTAINER_W = 180;
    /**
     * blockListTop() reserves SEARCH_H plus an 8 px gap below the category buttons for the search
     * bar.
     */
    private static final int SEARCH_H    = 18;   // search bar height

    // Zoom-dependent block sizes
    private int zbh()  { return Math.max(10, (int)(BLK_H * zoom)); }
    /**
     * Each helper scales a base size by zoom, truncates, then applies a floor. At zoom 0.5: zbh =
     * max(10, 13) = 13, zind = max(4, 7) = 7, zrh = max(8, 8) = 8. At zoom 2.0: zbh = 52 and zcap
     * = 24.
     */
    private int zind() { return Math.max(4, (int)(INDENT * zoom)); }
    private int zcap() { return Math.max(4, (int)(CAP_H * zoom)); }
    /**
     * The empty-body height is never less than one block row, so an empty container body always
     * leaves room for a snap target.
     */
    private int zmb()  { return Math.max(zbh(), (int)(MIN_BODY * zoom)); }
    private int zrh()  { return Math.max(8, (int)(REPORTER_H * zoom)); }  // zoom-aware reporter height

    private int canvasTop()    { return HEADER_H + TOOLBAR_H; }
    /**
     * The setting is read on every call, so toggling the status bar moves the canvas bottom on the
     * next frame without re-initialising the screen.
     */
    private int canvasBottom() {
        return ScriptureSettings.get().showStatusBar ? height - STATUS_H : height;
    }

    // ─── Theme colors — driven by ScriptureSettings ───
    // Defaults (used before first render); overwritten by applyTheme()
    private static int C_BG     = 0xFF0D1117;
    /**
     * These colour fields are static, so every open editor shares them. applyTheme rewrites them
     * at the start of every frame, and any draw code that runs after it sees the current theme.
     */
    private static int C_PANEL  = 0xFF161B22;
    private static int C_TOPBAR = 0xFF1C2128;
    private static int C_BORDER = 0xFF30363D;
    private static int C_TEXT   = 0xFFCDD9E5;
    private static int C_DIM    = 0xFF6E7681;
    private static int C_GRID   = 0xFF181E26;
    /**
     * This body tint is not themed. It is a translucent white overlay drawn over the area inside a
     * container's C shape.
     */
    private static final int C_BODY = 0x20FFFFFF;

    /** Pull current theme values from settings once per render frame. */
    static void applyTheme() {
        // Called first in extractRenderState, so every helper drawn later in the same frame uses
        // the same theme values.
        ScriptureSettings s = ScriptureSettings.get();
        C_BG     = s.themeBg();
        C_PANEL  = s.themePanel();
        C_TOPBAR = s.themeTopbar();
        C_BORDER = s.themeBorder();
        C_TEXT   = s.themeText();
        C_DIM    = s.themeDim();
        C_GRID   = s.themeGrid();
    }

    /**
     * Mixed into a block's colour through blend() when the cursor is over the block, which
     * lightens it a little.
     */
    private static final int C_HOVER = 0x30FFFFFF; // white, about 19 % alpha

    // ─── Layout records ───
    private record BlockLayout(CanvasBlock block, List<CanvasBlock> ownerList, int ownerIdx,
                                int sx, int sy, int sw) {}
    /**
     * One place where a dragged block could be inserted. list and insertIdx say where it goes. sx
     * and snapY are the screen position the block's top-left corner would take there. nearestEdge
     * compares that position with the dragged block's corner.
     */
    private record SnapEdge(List<CanvasBlock> list, int insertIdx, int sx, int snapY) {}
    /**
     * Screen rectangle of a container's body or else-body, collected while rendering along with
     * the list it holds.
     */
    private record BodyZone(List<CanvasBlock> list, int sx, int sy, int sw, int sh) {}
    /**
     * A block parameter slot under the cursor: px is the slot's screen x and py the top of the
     * block row it sits in.
     */
    private record ParamHit(CanvasBlock block, int idx, int px, int py) {}
    /** A reporter's sub-param slot as laid out on screen during the last render. */
    private record RSlot(ReporterBlock rb, int paramIdx, int x, int pillY, int sw) {}

    // ─── State ───
    private final Screen parent;
    /**
     * The script is edited in place. undo, redo and clearing all change this same object rather
     * than replacing it, so the parent screen keeps a valid reference.
     */
    private final Script script;

    private BlockCategory selectedCategory = BlockCategory.MOTION;
    /**
     * Pixels scrolled in the palette block list, clamped at 0 by mouseScrolled and between 0 and
     * the overflow by the scrollbar drag.
     */
    private int paletteScrollY = 0;

    /**
     * Canvas coordinates shown at the canvas's top-left screen corner. They are copied into the
     * script before each snapshot and export so the view position travels with it.
     */
    private int canvasOffX, canvasOffY;
    /**
     * Kept between 0.5 and 2.0 by mouseScrolled and set back to 1.0 by resetView.
     */
    private float zoom = ScriptureSettings.get().defaultZoom;

    /**
     * While a canvas block is dragged it is already removed from dragOriginList. dragTail holds
     * the blocks that followed it, which travel with it and are reinserted after it on drop.
     */
    private CanvasBlock         dragging       = null;
    private List<CanvasBlock>   dragOriginList = null;
    private List<CanvasBlock>   dragTail       = new ArrayList<>();
    /**
     * A palette drag creates no CanvasBlock until release. Only the type is held, and draw and
     * snap code branch on draggingPalette.
     */
    private boolean      draggingPalette  = false;
    private BlockType    paletteDragType  = null;
    /**
     * Offset from the cursor to the dragged item's top-left corner. Snapping and free placement
     * both use cursor minus offset, so the block keeps the spot where it was grabbed.
     */
    private int          dragOffX, dragOffY;
    /**
     * Assigned near the end of drawCanvas and read by renderSeq, so the push-apart gap drawn in a
     * frame follows the snap found in the previous frame.
     */
    private SnapEdge     activeSnap       = null;

    // reporter drag
    private ReporterBlock draggingReporter  = null;

    // block param inline editing
    private CanvasBlock    editBlock      = null;
    /**
     * -1 means no block parameter is being typed into. keyPressed and charTyped check editBlock
     * (and the index) before writing.
     */
    private int            editParamIdx   = -1;

    // reporter param inline editing
    private ReporterBlock  editReporter        = null;
    /**
     * Same convention for a reporter's own parameter. Reporter editing is checked before block
     * editing in both key handlers.
     */
    private int            editReporterParam   = -1;

    // dropdown state
    private CanvasBlock dropBlock    = null;
    /**
     * The open dropdown, if any. dropOptions being non-null is the "open" flag tested throughout,
     * and dropX/dropY are the requested corner before clamping to the screen.
     */
    private int         dropParamIdx = -1;
    private String[]    dropOptions  = null;
    private int         dropX, dropY;

    // vars panel
    private boolean showVars   = false;
    /**
     * Vertical scroll of the variables panel in pixels, reset to 0 whenever the Vars button
     * toggles the panel.
     */
    private int     varsScrollY = 0;

    // palette search
    private String paletteSearch = "";
    /**
     * While true, key presses and typed characters go to paletteSearch instead of the canvas.
     */
    private boolean searchFocused = false;

    // canvas pan
    private boolean panActive = false;
    /**
     * Cursor position saved each frame, so keyboard shortcuts (copy, delete) can find the block
     * under the mouse without a mouse event.
     */
    private int lastMX, lastMY;
    // ── selection system ─────────────────────────────────────────────────────
    private boolean     selDragging  = false;
    /**
     * Rubber-band corners in screen coordinates. They are turned into stack hits by
     * computeSelection using the current zoom and pan.
     */
    private int         selStartX, selStartY, selEndX, selEndY; // screen coords during drag
    private boolean     selActive    = false;                   // finished selection?
    private final Set<Script.Stack> selectedStacks = new LinkedHashSet<>();
    /**
     * Set when a left-click lands on a selected stack. mouseDragged then moves every selected,
     * unlocked stack, and movePrevX/Y track the last cursor position for the delta.
     */
    private boolean     movingSel    = false;
    private int         movePrevX, movePrevY;          // screen coords for delta tracking

    // Clear confirmation
    private boolean confirmingClear = false;

    // context menu (right-click on block)
    private CanvasBlock ctxBlock = null;
    /**
     * The right-clicked block, the list it was in and its index at that time. handleContextClick
     * looks the block up again with indexOf, because the list may have changed while the menu was
     * open.
     */
    private List<CanvasBlock> ctxList = null;
    private int ctxIdx = -1;
    private int ctxX, ctxY;
    private boolean showCtx = false;

    // undo / redo
    private final Deque<String> undoStack = new ArrayDeque<>();
    /**
     * Both deques use the head for the newest entry: push and pop work on the head, and peek reads
     * the last snapshot.
     */
    private final Deque<String> redoStack = new ArrayDeque<>();
    /**
     * Read on every push, so changing the history size setting takes effect on the next edit.
     */
    private int undoMax() { return ScriptureSettings.get().undoHistorySize; }

    // copy / paste
    private CanvasBlock clipboard = null;

    // grid view
    private boolean gridMode = false;

    // palette scrollbar drag
    private boolean paletteSbDragging = false;
    /**
     * paletteSbContentH is written by drawPalette every frame. The click and drag handlers rely on
     * it to size the scrollbar thumb the same way it was drawn.
     */
    private int     paletteSbDragStart = 0;
    private int     paletteSbContentH  = 0;

    // ── Animation state ──────────────────────────────────────────────────────
    private final long openAnimStart = System.nanoTime();
    /**
     * Per-key hover blend factors. The keys are strings like "cat:" or "pb:" plus a name, and
     * beginFrame is called once per frame before any get.
     */
    private final Anim.HoverTracker hover = new Anim.HoverTracker();
    /**
     * The most recently dropped block and when it was dropped. drawBlockRow plays a short white
     * flash on it and then clears the field.
     */
    private CanvasBlock flashBlock = null;
    private long        flashNanos = 0;

    // ── Context menu open time ────────────────────────────────────────────────
    private long ctxOpenNanos = 0;

    // ── Key capture ───────────────────────────────────────────────────────────
    private boolean      capturingKey      = false;
    /**
     * While capturingKey is true, the next key press is written as a name into captureKeyBlock's
     * parameter at captureKeyParam, instead of being handled normally.
     */
    private CanvasBlock  captureKeyBlock   = null;
    private int          captureKeyParam   = -1;

    // per-frame layout cache
    private final List<BlockLayout> blockLayouts = new ArrayList<>();
    /**
     * Rebuilt from scratch in every canvas frame. blockedEdges holds the positions that
     * isSnapBlocked rejects for the current drag, so they can be drawn as a red marker but never
     * snapped to.
     */
    private final List<SnapEdge>    snapEdges    = new ArrayList<>();
    private final List<SnapEdge>    blockedEdges = new ArrayList<>();
    private final List<BodyZone>    bodyZones    = new ArrayList<>();
    /** Reporter sub-param slots collected during render — used for nested reporter editing/drop. */
    private final List<RSlot> rSlots = new ArrayList<>();

    // ─── Undo / Redo ───

    private void pushUndo() {
        // Whole-script snapshots are stored as serialized strings. undoMax() is read on every
        // push, so a changed history size applies from the next edit. The current view goes into
        // the snapshot, so undo brings back the pan position of that step.
        script.canvasOffX = canvasOffX; script.canvasOffY = canvasOffY;
        // The full script, view offsets included, is serialized. Each undo entry is an independent
        // string that does not share objects with the live script.
        String snapshot = ScriptIO.serializeToString(script);
        // A snapshot equal to the newest entry is not stored again, so repeated pushes with no
        // change between them add only one undo step.
        if (!undoStack.isEmpty() && undoStack.peek().equals(snapshot)) return;
        undoStack.push(snapshot);
        // The deque's array runs newest to oldest. Re-pushing from the second-to-last element back
        // to index 0 drops only the oldest entry and keeps the order. With a limit of 3 and
        // entries [d,c,b,a], it rebuilds [d,c,b].
        if (undoStack.size() > undoMax()) {
            String[] arr = undoStack.toArray(new String[0]);
            undoStack.clear();
            for (int i = arr.length - 2; i >= 0; i--) undoStack.push(arr[i]);
        }
        // Any new edit makes the redo chain invalid, so it is emptied.
        redoStack.clear();
    }

    private void undo() {
        // The current state, offsets included, goes onto redo before the older snapshot is loaded,
        // so redo can return to it. The view offsets are then taken from the restored script.
        if (undoStack.isEmpty()) return;
        script.canvasOffX = canvasOffX; script.canvasOffY = canvasOffY;
        redoStack.push(ScriptIO.serializeToString(script));
        ScriptIO.deserializeInto(undoStack.pop(), script);
        canvasOffX = script.canvasOffX;
        canvasOffY = script.canvasOffY;
    }

    private void redo() {
        if (redoStack.isEmpty()) return;
        // Mirrors undo: the current state moves to the undo stack and the newest redo snapshot is
        // loaded into the same Script object.
        script.canvasOffX = canvasOffX; script.canvasOffY = canvasOffY;
        undoStack.push(ScriptIO.serializeToString(script));
        ScriptIO.deserializeInto(redoStack.pop(), script);
        canvasOffX = script.canvasOffX;
        canvasOffY = script.canvasOffY;
    }

    /**
     * Returns the top-level stack whose tree holds b, or null when b is in none. A block being
     * dragged has been removed from its list, so it returns null.
     */
    private Script.Stack findStack(CanvasBlock b) {
        // Searches container bodies too, so a block inside one finds the stack it belongs to.
        for (Script.Stack st : script.stacks)
            if (holds(st.blocks, b)) return st;
        return null;
    }

    private static boolean holds(List<CanvasBlock> seq, CanvasBlock b) {
        // Uses identity (==), not equals, and descends into both the body and the else-body at
        // every depth.
        for (CanvasBlock c : seq)
            if (c == b || (c.body != null && holds(c.body, b)) || (c.elseBody != null && holds(c.elseBody, b))) return true;
        return false;
    }

    // ─── Construction ───

    public ScriptingScreen(Screen parent, Script script) {
        super(Component.literal("Script Editor"));
        this.parent  = parent;
        this.script  = script;
        // The editor opens at the view position saved in the script.
        canvasOffX = script.canvasOffX;
        canvasOffY = script.canvasOffY;
    }

    /**
     * Kept so mouseClicked can tell a click on the Vars button from a click outside the variables
     * panel.
     */
    private Button varsButton;

    // ─── init ───

    @Override
    protected void init() {
        // The buttons sit in a row starting just right of the palette, 4 px apart.
        // findButtonTooltip repeats these x offsets and widths, so the two lists must change
        // together.
        int ty = HEADER_H + 3;
        int bx = PALETTE_W + 4, bh = TOOLBAR_H - 6;
        addRenderableWidget(Button.builder(Component.literal("▶ Run"),   b -> testScript()).bounds(bx,       ty, 46, bh).build());
        addRenderableWidget(Button.builder(Component.literal("■ Stop"),  b -> ScriptInterpreter.get().stop()).bounds(bx + 50, ty, 46, bh).build());
        addRenderableWidget(Button.builder(Component.literal("Clear"),   b -> beginClear()).bounds(bx + 100, ty, 40, bh).build());
        addRenderableWidget(Button.builder(Component.literal("Export"),  b -> exportScript()).bounds(bx + 144, ty, 46, bh).build());
        varsButton = addRenderableWidget(Button.builder(Component.literal("Vars"),    b -> { showVars = !showVars; varsScrollY = 0; }).bounds(bx + 194, ty, 38, bh).build());
        addRenderableWidget(Button.builder(Component.literal("\u2302"), b -> resetView()).bounds(bx + 236, ty, 20, bh).build());
        // Grid mode swaps the canvas for an overview of stack cards. Rendering, clicks and
        // dragging all branch on this flag.
        addRenderableWidget(Button.builder(Component.literal("\u2630"), b -> gridMode = !gridMode).bounds(bx + 260, ty, 20, bh).build());
        // Done is anchored to the right screen edge, so its x comes from width and shifts when the
        // window is resized and init runs again.
        addRenderableWidget(Button.builder(Component.literal("\u2714 Done"), b -> onClose()).bounds(width - 60, ty, 56, bh).build());
    }

    // ─── Per-frame drawing ───

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        applyTheme();  // sync cached color fields from settings once per frame
        lastMX = mx; lastMY = my;
        // Starts the frame for the hover tracker before any palette or category code asks it for
        // hover values.
        hover.beginFrame();

        // Background
        g.fill(0, 0, width, height, C_BG);

        drawHeader(g);
        drawTopbar(g, mx, my);
        drawPalette(g, mx, my);

        // Grid mode skips drawCanvas entirely, so the layout caches keep whatever the last canvas
        // frame left in them.
        if (gridMode) {
            drawGridView(g, mx, my);
        } else {
            drawCanvas(g, mx, my);
        }
        if (ScriptureSettings.get().showStatusBar) drawStatus(g);

        // Widgets are drawn after the canvas so the toolbar buttons sit on top of it. The overlays
        // that follow are drawn later still, so they cover the widgets.
        super.extractRenderState(g, mx, my, delta); // renders widgets

        if (showVars) drawVarsPanel(g, mx, my);
        if (!gridMode) drawDragging(g, mx, my);
        if (dropOptions != null) drawDropdown(g, mx, my);
        if (showCtx) drawContextMenu(g, mx, my);
        if (confirmingClear) drawClearConfirm(g, mx, my);
        if (ScriptureSettings.get().showTooltips) drawTooltips(g, mx, my);

        // Open-animation fade: first 200 ms the whole editor fades in
        float openP = Anim.easeOut(Anim.progress(openAnimStart, 200f));
        // A background-coloured layer whose alpha falls from 0xFF to 0 as the eased progress rises
        // to 1. It is skipped once progress reaches 1.
        if (openP < 1f) {
            int alpha = (int)((1f - openP) * 0xFF);
            g.fill(0, 0, width, height, (alpha << 24) | (C_BG & 0x00FFFFFF));
        }
    }

    private void drawHeader(GuiGraphicsExtractor g) {
        g.fill(0, 0, width, HEADER_H, C_TOPBAR);
        g.fill(0, HEADER_H - 1, width, HEADER_H, C_BORDER);
        // Rainbow “Editor” title
        float hue = (System.nanoTime() / 20_000_000f) % 360f;
        str(g, "Editor", 6, 7, hsvToRgb(hue));
        str(g, script.name,         PALETTE_W + 4, 7, C_DIM);

        // Status pill — pulsing when running, static when armed/idle
        boolean running = ScriptInterpreter.get().isRunning();
        boolean armed   = TriggerManager.isArmed();
        if (running) {
            // The sine of time over 0.38 s is mapped to 0..1, giving a dot colour that swings
            // between two greens about every 2.4 seconds.
            float pulse = (float)(Math.sin(System.nanoTime() / 380_000_000.0) * 0.5 + 0.5);
            int dotCol = Anim.lerpColor(0xFF2EA043, 0xFF7EE787, pulse);
            str(g, "\u25cf", width - 80, 7, dotCol);
            str(g, " Running", width - 74, 7, 0xFF7EE787);
        } else {
            String status = armed ? "\u25b2 Armed" : "\u25cb Ready";
            int    sc     = armed ? 0xFFFFAB19 : C_DIM;
            str(g, status, width - 80, 7, sc);
        }
    }

    /** Simple HSV-to-RGB for rainbow effect (hue 0-360, full saturation/brightness). */
    private static int hsvToRgb(float hue) {
        // The hue is split into six 60-degree sectors. x is the rising or falling channel inside
        // the sector. For hue 90: h = 1.5, x = 1 - |1.5 - 1| = 0.5, which falls in the second
        // branch and gives (127, 255, 0).
        float h = hue / 60f;
        float x = 1f - Math.abs(h % 2f - 1f);
        float r, g, b;
        if      (h < 1f) { r=1; g=x; b=0; }
        else if (h < 2f) { r=x; g=1; b=0; }
        else if (h < 3f) { r=0; g=1; b=x; }
        else if (h < 4f) { r=0; g=x; b=1; }
        else if (h < 5f) { r=x; g=0; b=1; }
        else             { r=1; g=0; b=x; }
        int ri=(int)(r*255), gi=(int)(g*255), bi=(int)(b*255);
        return 0xFF000000 | (ri<<16) | (gi<<8) | bi;
    }

    /** Toolbar background behind the buttons. */
    private void drawTopbar(GuiGraphicsExtractor g, int mx, int my) {
        // A panel strip under the header with a 1 px border at its bottom. The buttons themselves
        // are widgets drawn later.
        g.fill(0, HEADER_H, width, HEADER_H + TOOLBAR_H, C_PANEL);
        g.fill(0, HEADER_H + TOOLBAR_H - 1, width, HEADER_H + TOOLBAR_H, C_BORDER);
    }

    // ── Palette: Y-coordinate helpers ────────────────────────────────────────
    private int catListTop() { return canvasTop() + 4; }
    private int blockListTop() {
        // Reserves a row for every category value, whether or not the advanced category is shown,
        // then adds 8 px and the search bar height.
        return catListTop() + BlockCategory.values().length * (CAT_BTN_H + 2) + 8 + SEARCH_H;
    }

    /** Drawn from x=0 to x=PALETTE_W. Clipped at canvasBottom(). */
    private void drawPalette(GuiGraphicsExtractor g, int mx, int my) {
        g.fill(0, canvasTop(), PALETTE_W, canvasBottom(), C_PANEL);
        g.fill(PALETTE_W - 1, canvasTop(), PALETTE_W, canvasBottom(), C_BORDER);

        // Category buttons
        int cy = catListTop();
        for (BlockCategory cat : BlockCategory.values()) {
            // The advanced category is hidden unless advanced mode is on. The click handler skips
            // it in the same way, so button positions match.
            if (cat == BlockCategory.ADVANCED && !ScriptureSettings.get().advancedMode) continue;
            boolean sel   = (cat == selectedCategory);
            boolean hov   = inBox(mx, my, 4, cy, PALETTE_W - 8, CAT_BTN_H);
            // The hover fade only builds up for unselected buttons. A selected button uses its
            // category colour and ignores hover.
            float   hovT  = hover.get("cat:" + cat.name(), hov && !sel);
            int fillC = sel ? cat.color : Anim.lerpColor(0xFF21262D, 0xFF2D333B, hovT);
            g.fill(4, cy, PALETTE_W - 4, cy + CAT_BTN_H, fillC);
            if (sel) g.fill(4, cy + CAT_BTN_H - 2, PALETTE_W - 4, cy + CAT_BTN_H, cat.darkColor());
            int txtC = sel ? 0xFFFFFFFF : Anim.lerpColor(C_DIM, C_TEXT, hovT);
            str(g, cat.label, 9, cy + 5, txtC);
            cy += CAT_BTN_H + 2;
        }

        // ─── Search bar ───
        int sx = 6, sw = PALETTE_W - 12;
        int searchY = cy + 2;
        boolean searchHov = inBox(mx, my, sx, searchY, sw, SEARCH_H - 2);
        int searchBg = searchFocused ? 0xDD0D1117 : (searchHov ? 0xAA0D1117 : 0x660D1117);
        g.fill(sx, searchY, sx + sw, searchY + SEARCH_H - 2, searchBg);
        g.outline(sx, searchY, sw, SEARCH_H - 2, C_BORDER);
        // Shows a placeholder only when the field is empty and unfocused. While focused, the typed
        // text is shown with a trailing marker character.
        String searchDisplay = (paletteSearch.isEmpty() && !searchFocused) ? "Search\u2026" : paletteSearch + (searchFocused ? "\u258c" : "");
        int searchTextColor  = (paletteSearch.isEmpty() && !searchFocused) ? C_DIM : C_TEXT;
        str(g, searchDisplay, sx + 4, searchY + 4, searchTextColor);

        // Separator line
        int listTop = blockListTop();
        g.fill(6, listTop - 4, PALETTE_W - 6, listTop - 3, C_BORDER);

        // Scrollable palette block list — clip to visible region between list top and status bar
        g.enableScissor(0, listTop, PALETTE_W, canvasBottom());
        int availH    = canvasBottom() - listTop;
        int contentH  = 0;
        int by        = listTop - paletteScrollY;
        if (selectedCategory == BlockCategory.REPORTERS) {
            for (BlockType type : BlockType.values()) {
                if (type.category != BlockCategory.REPORTERS) continue;
                if (!matchesSearch(type)) continue;
                // Rows entirely outside the visible band are not drawn, but still add to by and
                // contentH, so scroll position and content height count every matching row.
                if (by + zrh() > listTop && by < canvasBottom()) drawPaletteReporter(g, type, by, mx, my);
                by += zrh() + 2;
                contentH += zrh() + 2;
            }
        } else {
            for (BlockType type : BlockType.values()) {
                if (type.category != selectedCategory) continue;
                if (type.isStructural()) continue;
                if (!matchesSearch(type)) continue;
                if (by + BLK_H > listTop && by < canvasBottom()) drawPaletteBlock(g, type, by, mx, my);
                by += BLK_H + 2;
                contentH += BLK_H + 2;
            }
        }
        // Draw palette scrollbar if content overflows
        paletteSbContentH = contentH;
        if (contentH > availH) {
            int sbX  = PALETTE_W - 6;
            // The thumb height is the visible share of the track, at least 20 px. For availH 200
            // and contentH 400: thH = 100, and with paletteScrollY 100 the thumb top is listTop +
            // 100 * 100 / 200 = listTop + 50.
            int thH  = Math.max(20, availH * availH / contentH);
            int thY  = listTop + paletteScrollY * (availH - thH) / Math.max(1, contentH - availH);
            g.fill(sbX, listTop, sbX + 5, listTop + availH, 0x22FFFFFF);
            g.fill(sbX, thY, sbX + 5, thY + thH, paletteSbDragging ? 0xFFFFFFFF : 0xAAFFFFFF);
        }
        g.disableScissor();
    }

    private boolean matchesSearch(BlockType type) {
        if (paletteSearch.isEmpty()) return true;
        // A case-insensitive substring match on the label. An empty query matches every type.
        return type.label.toLowerCase().contains(paletteSearch.toLowerCase());
    }

    private void drawPaletteBlock(GuiGraphicsExtractor g, BlockType type, int y, int mx, int my) {
        int x = 6, w = PALETTE_W - 12;
        boolean hov  = inBox(mx, my, x, y, w, BLK_H);
        float   hovT = hover.get("pb:" + type.name(), hov);
        int col      = type.category.color;
        int dark     = type.category.darkColor();
        // Fade towards a slightly translucent fill on hover
        int fill = Anim.lerpColor(col, alpha(col, 0xE0), hovT);
        // Inset the fill vertically by up to 2px on hover
        int inset = (int)(hovT * 2);
        // The fill shrinks by up to 2 px top and bottom as hovT grows, while the dark bottom edge
        // and left stripe stay full height.
        g.fill(x, y + inset, x + w, y + BLK_H - inset, fill);
        g.fill(x, y + BLK_H - 2, x + w, y + BLK_H, dark);
        g.fill(x, y, x + 3, y + BLK_H, dark);
        str(g, type.label, x + 7, y + 9, 0xFFFFFFFF);
        // Container types show a brace hint. Other types show their parameter count in brackets
        // when they have parameters.
        if (type.isContainerType()) {
            String dots = "{ }";
            str(g, dots, x + w - font.width(dots) - 5, y + 9, 0xCCFFFFFF);
        } else if (type.paramCount() > 0) {
            String hint = "(" + type.paramCount() + ")";
            str(g, hint, x + w - font.width(hint) - 4, y + 9, 0x88FFFFFF);
        }
    }

    private void drawPaletteReporter(GuiGraphicsExtractor g, BlockType type, int y, int mx, int my) {
        int x = 6, w = PALETTE_W - 12, rh = zrh();
        boolean hov  = inBox(mx, my, x, y, w, rh);
        float   hovT = hover.get("pr:" + type.name(), hov);
        int col      = BlockCategory.REPORTERS.color;
        int dark     = BlockCategory.REPORTERS.darkColor();
        int fill     = Anim.lerpColor(col, alpha(col, 0xE0), hovT);
        g.fill(x, y, x + w, y + rh, fill);
        g.fill(x, y + rh - 2, x + w, y + rh, dark);
        // Text is vertically centred assuming 8 px glyphs: (rh - 8) / 2 from the top of the pill.
        str(g, type.label, x + 5, y + (rh - 8) / 2, 0xFF1A1A1A);
    }

    // ── Canvas coordinate helpers ─────────────────────────────────────────────
    private int toScreenX(int cx) { return PALETTE_W + (int)((cx - canvasOffX) * zoom); }
    /**
     * Canvas to screen: subtract the pan offset, scale by zoom, add the canvas origin. With offX
     * 100 and zoom 2, canvas x 150 maps to 180 + 100 = 280, and toCanvasX(280) = 100 / 2 + 100 =
     * 150. The int casts truncate, so round trips can drift by a pixel at fractional zooms.
     */
    private int toScreenY(int cy) { return canvasTop() + (int)((cy - canvasOffY) * zoom); }
    private int toCanvasX(int sx) { return (int)((sx - PALETTE_W) / zoom) + canvasOffX; }
    private int toCanvasY(int sy) { return (int)((sy - canvasTop()) / zoom) + canvasOffY; }

    // ── Grid (overview) mode ──────────────────────────────────────────────────
    private void drawGridView(GuiGraphicsExtractor g, int mx, int my) {
        final int cl = PALETTE_W, ct = canvasTop();
        g.enableScissor(cl, ct, width, canvasBottom());
        int cardW = 160, cardH = 80, gap = 12;
        // Cards wrap whenever the next one would pass the screen width, the same rule mouseClicked
        // uses to find them.
        int cx = cl + gap, cy = ct + gap;
        // Empty stacks get no card and take no slot. mouseClicked skips them the same way, so card
        // positions match.
        for (int i = 0; i < script.stacks.size(); i++) {
            Script.Stack stack = script.stacks.get(i);
            if (stack.blocks.isEmpty()) continue;
            boolean hov = inBox(mx, my, cx, cy, cardW, cardH);
            g.fill(cx, cy, cx + cardW, cy + cardH, hov ? 0xFF2D333B : 0xFF1C2128);
            g.outline(cx, cy, cardW, cardH, C_BORDER);
            // Title bar from first block
            CanvasBlock first = stack.blocks.get(0);
            g.fill(cx, cy, cx + cardW, cy + 14, first.type.category.color);
            str(g, first.type.label, cx + 4, cy + 3, 0xFFFFFFFF);
            // Mini block list
            int ly = cy + 18;
            // When a stack starts with an event block, that block is already shown as the title
            // bar, so the mini list starts from the second block.
            int j = first.type.category == BlockCategory.EVENTS ? 1 : 0;
            for (; j < stack.blocks.size() && ly < cy + cardH - 4; j++, ly += 10) {
                str(g, "  " + stack.blocks.get(j).type.label, cx + 4, ly, C_DIM);
            }
            cx += cardW + gap;
            // Moves to a new row when the next card's right edge would pass the screen width.
            if (cx + cardW > width) { cx = cl + gap; cy += cardH + gap; }
        }
        g.disableScissor();
    }

    // ── Canvas (normal mode) ──────────────────────────────────────────────────
    private void drawCanvas(GuiGraphicsExtractor g, int mx, int my) {
        final int cl = PALETTE_W, ct = canvasTop(), cr = width, cb = canvasBottom();

        // Grid dots — visual interval changes with zoom so they look consistent across zooms
        if (ScriptureSettings.get().showGridDots) {
            // The dot spacing scales with zoom but has a floor of 10 px. At zoom 0.5 the step is
            // still 10.
            int step = Math.max(10, (int)(20 * zoom));  // spacing between screen pixels grows with zoom
            // The first dot's offset inside the canvas is taken modulo 20, handling negative
            // offsets through the +20. canvasOffX 35 gives 5, and canvasOffX -35 gives (15 + 20) %
            // 20 = 15.
            int gx0 = cl + ((-(canvasOffX % 20)) + 20) % 20;
            int gy0 = ct + ((-(canvasOffY % 20)) + 20) % 20;
            for (int gx = gx0; gx < cr; gx += step)
                for (int gy = gy0; gy < cb; gy += step)
                    g.fill(gx, gy, gx + 1, gy + 1, C_GRID);
        }

        // Clears every per-frame cache before the stacks are drawn. All hit testing until the next
        // canvas frame uses what this pass adds.
        g.enableScissor(cl, ct, cr, cb);
        blockLayouts.clear();
        snapEdges.clear();
        blockedEdges.clear();
        bodyZones.clear();
        rSlots.clear();

        for (Script.Stack stack : script.stacks) {
            int sx = toScreenX(stack.x), sy = toScreenY(stack.y);
            // Only top-level stacks are rendered with isTopLevel true. Bodies rendered inside
            // containers never open a push-apart gap.
            renderSeq(g, stack.blocks, sx, sy, mx, my, true);

            // Block count badge just above stack's top-left corner
            if (ScriptureSettings.get().showBlockBadges && !stack.blocks.isEmpty()) {
                // Counts every block in the stack, including blocks nested in bodies and
                // else-bodies.
                String badge = "#" + countBlocks(stack.blocks);
                int bw = font.width(badge) + 6;
                int bx2 = sx, by2 = sy - 11;
                g.fill(bx2, by2, bx2 + bw, by2 + 9, 0xCC1C2128);
                str(g, badge, bx2 + 3, by2 + 1, 0xFF888888);
                if (stack.locked && ScriptureSettings.get().showLockIcons) {
                    str(g, "\uD83D\uDD12", bx2 + bw + 2, by2 + 1, 0xFFFFAA22);
                }
            }
        }

        // Empty canvas hint
        if (script.stacks.isEmpty() && dragging == null && !draggingPalette) {
            String hint1 = "Drag blocks from the palette";
            String hint2 = "and drop them here";
            int hx = cl + (cr - cl) / 2;
            int hy = ct + (cb - ct) / 2;
            g.centeredText(font, hint1, hx, hy - 12, C_BORDER);
            g.centeredText(font, hint2, hx, hy + 2,  C_BORDER);
        }

        // Snap preview + blocked-snap indicator
        boolean onCanvas = (dragging != null || draggingPalette)
                && mx > cl && my > ct && my < cb;
        // Snapping is only tried while a block or palette block is dragged and the cursor is
        // inside the canvas vertically and right of the palette.
        SnapEdge snap = onCanvas ? findSnap(mx, my) : null;
        // Saved for the next frame's renderSeq, which opens the gap at this edge. This frame's
        // stacks were already laid out using the previous value.
        activeSnap = snap;
        if (snap != null) {
            BlockType dt  = draggingPalette ? paletteDragType : dragging.type;
            int       bh  = zbh();
            int gx = snap.sx(), gy = snap.snapY();
            float snapPulse = (float)(Math.sin(System.nanoTime() / 200_000_000.0) * 0.2 + 0.7);
            int col = dt.category.color;
            g.fill(gx, gy, gx + CONTAINER_W, gy + bh, alpha(col, (int)(0x55 * snapPulse)));
            g.outline(gx, gy, CONTAINER_W, bh, alpha(col, (int)(0xCC * snapPulse)));
            int ty = gy + bh;
            // A container preview is one row plus an empty body and a cap tall. Tail blocks are
            // stacked below it in translucent outlines.
            if (dt.isContainerType()) ty += zmb() + zcap();
            if (!draggingPalette) {
                for (CanvasBlock tb : dragTail) {
                    int tc = tb.type.category.color;
                    g.fill(gx, ty, gx + CONTAINER_W, ty + bh, alpha(tc, 0x33));
                    g.outline(gx, ty, CONTAINER_W, bh, alpha(tc, 0x77));
                    ty += bh;
                    if (tb.type.isContainerType()) ty += zmb() + zcap();
                }
            }
        } else if (onCanvas) {
            // With no allowed edge in range, the nearest rejected edge, if any, gets a red bar
            // with end ticks, so the user sees why the block will not snap.
            SnapEdge blocked = findBlockedSnap(mx, my);
            if (blocked != null) {
                int lx = blocked.sx(), ly = blocked.snapY();
                // Red bar with end ticks marking the blocked snap point
                g.fill(lx, ly - 1, lx + CONTAINER_W, ly + 1, 0xCCFF4444);
                g.fill(lx - 2, ly - 3, lx + 2, ly + 3, 0xCCFF4444);
                g.fill(lx + CONTAINER_W - 2, ly - 3, lx + CONTAINER_W + 2, ly + 3, 0xCCFF4444);
            }
        }

        // Reporter drag highlight — show which param slot the cursor hovers over
        if (draggingReporter != null) {
            // A dragged reporter can drop into a block parameter slot. The slot under the cursor
            // is tinted, using the same width paramSlotWidth reports for hit tests.
            ParamHit hit = findParamAt(mx, my);
            if (hit != null) {
                int bh = zbh();
                int sw = paramSlotWidth(hit.block(), hit.idx());
                g.fill(hit.px() - 2, hit.py() + 3, hit.px() - 2 + sw, hit.py() + bh - 3, 0x44FFEE44);
                g.outline(hit.px() - 2, hit.py() + 3, sw, bh - 6, 0x99FFEE44);
            }
        }

        // Zoom indicator
        if (zoom != 1.0f) {
            // Rounded to a whole percent: zoom 1.25 shows "125%".
            String zs = String.format("%.0f%%", zoom * 100);
            str(g, zs, cr - font.width(zs) - 4, cb - STATUS_H - 12, C_DIM);
        }

        // ── Selection highlight ───────────────────────────────────────
        for (Script.Stack st : selectedStacks) {
            if (st.blocks.isEmpty()) continue;
            int sx = toScreenX(st.x), sy = toScreenY(st.y);
            int sw = 0, sh = 0;
            // A stack's box is as wide as its widest top-level block and as tall as all its blocks
            // together. computeSelection and the selection-move hit test in mouseClicked build the
            // same box.
            for (CanvasBlock b : st.blocks) { sw = Math.max(sw, totalW(b)); sh += totalH(b); }
            g.fill(sx - 2, sy - 2, sx + sw + 2, sy + sh + 2, 0x22388BFD);
            g.outline(sx - 2, sy - 2, sw + 4, sh + 4, 0xFF388BFD);
        }
        // ── Rubber band ───────────────────────────────────────────────
        if (selDragging || selActive) {
            // The two corners can be in any order, so min and max give a proper rectangle. The
            // band stays visible after release while a selection is active.
            int rx1 = Math.min(selStartX, selEndX);
            int ry1 = Math.min(selStartY, selEndY);
            int rx2 = Math.max(selStartX, selEndX);
            int ry2 = Math.max(selStartY, selEndY);
            g.fill(rx1, ry1, rx2, ry2, 0x1A388BFD);
            g.outline(rx1, ry1, rx2 - rx1, ry2 - ry1, 0xCC388BFD);
        }

        g.disableScissor();
    }

    // ─── Recursive vertical sequence renderer — returns Y after last block ───

    private int renderSeq(GuiGraphicsExtractor g, List<CanvasBlock> seq, int x, int startY,
                          int mx, int my) { return renderSeq(g, seq, x, startY, mx, my, false); }

    /**
     * Renders a sequence of blocks starting at (x, startY) and returns the Y coordinate after the last block.
     *
     * @param isTopLevel true only for top-level stacks; only those open a push-apart gap
     *        when they hold the active snap target.
     */
    private int renderSeq(GuiGraphicsExtractor g, List<CanvasBlock> seq, int x, int startY,
                          int mx, int my, boolean isTopLevel) {
        // push-apart: compute how many pixels to push blocks at/after insertIdx
        int pushH = 0, pushFrom = Integer.MAX_VALUE;
        // The gap opens only in the top-level list that holds the active snap, and only during a
        // block or palette drag.
        if (isTopLevel && activeSnap != null && activeSnap.list() == seq && (dragging != null || draggingPalette)) {
            pushFrom = activeSnap.insertIdx();
            // The gap is only needed when inserting before an existing block. Appending at the end
            // opens no gap, since nothing sits below the insertion point.
            if (pushFrom < seq.size()) pushH = getDragHeight();
        }

        // An empty body still gets one snap edge, placed halfway down the minimum body height, and
        // reports the full minimum height, so containers never collapse to zero.
        if (seq.isEmpty()) {
            addSnap(seq, 0, x, startY + zmb() / 2);
            return startY + zmb();
        }
        int y = startY;
        // Index 0 is offered above the first block. Each drawn block then adds the edge below
        // itself.
        addSnap(seq, 0, x, y);   // snap above first block

        for (int i = 0; i < seq.size(); i++) {
            CanvasBlock b = seq.get(i);
            int h  = totalH(b);
            int drawY = y + (i >= pushFrom ? pushH : 0);

            // The dragged block gets no layout, snap edge or drawing here, so it cannot be
            // hit-tested or snapped onto itself.
            if (b != dragging) {
                blockLayouts.add(new BlockLayout(b, seq, i, x, drawY, totalW(b)));
                addSnap(seq, i + 1, x, drawY + h);   // snap below this block
                renderBlock(g, b, x, drawY, mx, my);
            }
            y += h;
        }
        // y holds the natural height. Adding the gap makes callers see the stack as taller while a
        // block is being inserted.
        return y + pushH;
    }

    /**
     * The height of what is being dragged. For a canvas drag this is the block plus every tail
     * block. For a palette drag it is one row, plus a minimum body and cap for container types.
     */
    private int getDragHeight() {
        if (dragging != null) {
            int h = totalH(dragging);
            for (CanvasBlock tb : dragTail) h += totalH(tb);
            return h;
        }
        if (draggingPalette && paletteDragType != null)
            return zbh() + (paletteDragType.isContainerType() ? zmb() + zcap() : 0);
        return zbh();
    }

    /** Adds a snap edge at insertIdx, routing to the blocked list if that position is invalid
     *  for the currently dragged block. */
    private void addSnap(List<CanvasBlock> seq, int insertIdx, int x, int y) {
        (isSnapBlocked(seq, insertIdx) ? blockedEdges : snapEdges)
                .add(new SnapEdge(seq, insertIdx, x, y));
    }

    /** Returns true when the currently dragged block cannot be inserted at insertIdx in seq. */
    private boolean isSnapBlocked(List<CanvasBlock> seq, int insertIdx) {
        // Nothing may go above an event block or below a stop block
        if (insertIdx < seq.size() && isNoTop(seq.get(insertIdx)))    return true;
        // Each rule is checked against the list neighbours and the dragged item. Event blocks must
        // stay first and stop-all must stay last, so inserting at index 1 below an event block is
        // allowed, and inserting at index 0 above it is blocked.
        if (insertIdx > 0          && isNoBottom(seq.get(insertIdx - 1))) return true;
        if (dragging != null) {
            // The same two rules applied to the dragged canvas block: an event block can only go
            // at index 0, and a stop-all block only at the end of a list.
            if (isNoTop(dragging) && insertIdx > 0)          return true;
            if (isNoBottom(dragging) && insertIdx < seq.size()) return true;
        }
        if (draggingPalette && paletteDragType != null) {
            // For a palette drag there is no block yet, so the type's category and identity are
            // tested directly.
            if (paletteDragType.category == BlockCategory.EVENTS && insertIdx > 0) return true;
            if (paletteDragType == BlockType.STOP_ALL && insertIdx < seq.size())   return true;
        }
        return false;
    }

    /**
     * Event-category blocks accept nothing above them. Stop-all accepts nothing below it.
     */
    private static boolean isNoTop(CanvasBlock b)    { return b.type.category == BlockCategory.EVENTS; }
    private static boolean isNoBottom(CanvasBlock b) { return b.type == BlockType.STOP_ALL; }

    private void renderBlock(GuiGraphicsExtractor g, CanvasBlock b, int x, int y, int mx, int my) {
        int bh  = zbh(), ind = zind(), cap = zcap();

        // A plain block is a single row whose hover box covers its full width.
        if (!b.isContainer()) {
            boolean hov = inBox(mx, my, x, y, totalW(b), bh);
            drawBlockRow(g, b, x, y, blockW(b), hov);
            return;
        }

        // ── Container block ──────────────────────────────────────────────────
        int col  = b.type.category.color;
        int dark = b.type.category.darkColor();
        int cw   = totalW(b);

        // C-header
        boolean hov = inBox(mx, my, x, y, cw, bh);
        drawBlockRow(g, b, x, y, cw, hov);

        // body area
        int bodyTop    = y + bh;
        // The body ends a cap's height above the block's total bottom. With an else branch, that
        // span also includes the else row and else body.
        int bodyEnd    = y + totalH(b) - cap;  // else section sits before cap

        g.fill(x, bodyTop, x + ind, bodyEnd, dark);
        g.fill(x + ind, bodyTop, x + cw, bodyEnd, C_BODY);
        // Registered with the body height from bodyH, so an empty body still gets a zone of at
        // least the minimum body size.
        bodyZones.add(new BodyZone(b.body, x + ind, bodyTop, cw - ind, bodyH(b.body)));

        // body blocks
        int innerY = renderSeq(g, b.body, x + ind, bodyTop, mx, my);

        // else separator + else body
        if (b.elseBody != null) {
            // The else separator is drawn as a full-width row after the body, followed by the else
            // body indented like the main body.
            g.fill(x, innerY, x + cw, innerY + bh, col);
            g.fill(x, innerY + bh - 2, x + cw, innerY + bh, dark);
            g.fill(x, innerY, x + 3, innerY + bh, dark);
            str(g, "else", x + 8, innerY + (bh - 8) / 2, 0xCCFFFFFF);
            innerY += bh;
            bodyZones.add(new BodyZone(b.elseBody, x + ind, innerY, cw - ind, bodyH(b.elseBody)));
            innerY = renderSeq(g, b.elseBody, x + ind, innerY, mx, my);
        }

        // C-cap
        g.fill(x, innerY, x + cw, innerY + cap, col);
        // The closing cap is drawn wherever the inner sequence ended, so it always follows the
        // last body, which may be taller than the minimum.
        g.fill(x, innerY + cap - 2, x + cw, innerY + cap, dark);
        g.fill(x, innerY, x + 3, innerY + cap, dark);
    }

    /** Draws a standard block row: background, left stripe, label, param slots.
     *  Handles disabled state (alpha 50 %), execution highlight (yellow glow) and
     *  block-flash (brief white sweep after being dropped). */
    private void drawBlockRow(GuiGraphicsExtractor g, CanvasBlock b, int x, int y, int w, boolean hov) {
        int bh   = zbh();
        int col  = b.type.category.color;
        int dark = b.type.category.darkColor();

        // ── Fill ───────────────────────────────────────────────────────────────
        int fillCol  = b.disabled ? alpha(col, 0x80)   : (hov ? blend(col, C_HOVER) : col);
        int edgeCol  = b.disabled ? alpha(dark, 0x80)  : dark;
        g.fill(x, y, x + w, y + bh, fillCol);
        g.fill(x, y + bh - 2, x + w, y + bh, edgeCol);
        g.fill(x, y, x + 3, y + bh, edgeCol);

        // ── Label + disabled strikethrough ─────────────────────────────────────
        str(g, b.type.label, x + 7, y + (bh - 8) / 2, b.disabled ? 0x88FFFFFF : 0xFFFFFFFF);
        // Disabled blocks also get a thin red line through the middle of the row, starting just
        // right of the left stripe.
        if (b.disabled) {
            int midY = y + bh / 2;
            g.fill(x + 3, midY, x + w, midY + 1, 0x88FF4444); // thin red strikethrough
        }

        // ── Execution highlight — yellow outline when runner is on this block ──
        if (ScriptureSettings.get().showExecutionHighlight
                && ScriptInterpreter.HIGHLIGHT_BLOCKS.contains(b)) {
            // A bright outline plus a fainter wider one while the interpreter lists this exact
            // block in HIGHLIGHT_BLOCKS.
            g.outline(x - 1, y - 1, w + 2, bh + 2, 0xFFFFEE44);
            g.outline(x - 2, y - 2, w + 4, bh + 4, 0x55FFEE44);
        }

        // ── Block flash after drop — bright white sweep ────────────────────────
        if (b == flashBlock) {
            // The shine follows sin(fp * pi). It rises from 0, peaks halfway through the 350
            // progress span and falls back to 0.
            float fp = Anim.progress(flashNanos, 350f);
            if (fp < 1f) {
                float shine = (float)Math.sin(fp * Math.PI);
                g.fill(x, y, x + w, y + bh, alpha(0xFFFFFFFF, (int)(shine * 0x55)));
                g.outline(x, y, w, bh, alpha(0xFFFFFFFF, (int)(shine * 0xCC)));
            } else {
                // Once the flash has run, the field is cleared so later frames skip this check.
                flashBlock = null;
            }
        }

        // ── Param slots (with nested reporter support) ────────────────────────
        int[] xs = paramXPositions(b, x);
        // Slot positions come from paramXPositions, the same function the hit tests use, so drawn
        // slots and clickable slots line up.
        for (int i = 0; i < b.params.length; i++) {
            ReporterBlock rb = b.paramReporters[i];
            int px = xs[i];
            if (rb != null) {
                // A reporter in a slot is drawn as a pill, centred vertically in the row.
                drawReporterPill(g, rb, px, y + (bh - zrh()) / 2, b, i);
            } else {
                boolean editing   = (b == editBlock && i == editParamIdx);
                boolean capturing = capturingKey && captureKeyBlock == b && captureKeyParam == i;
                // A slot being key-captured shows a prompt, and the first Java-code parameter
                // shows a fixed edit label instead of its text. Otherwise the text is shown, with
                // a trailing marker while it is being edited.
                String val = capturing ? "\u2328 key\u2026"
                           : (b.type == BlockType.JAVA_CODE && i == 0) ? "\u2328 Edit\u2026"
                           : (b.params[i] + (editing ? "\u258c" : ""));
                String[] opts   = BlockType.dropdownOptions(b.type, i);
                int pw = Math.max(24, font.width(val) + 8);
                // Background order: capture first, then editing, then a darker tint for dropdown
                // slots than for plain text slots.
                int pbg = capturing ? 0xDDFFEE55 : (editing ? 0xDDFFFFFF : (opts != null ? 0x66000000 : 0x44000000));
                g.fill(px - 1, y + 4, px + pw + 1, y + bh - 4, pbg);
                str(g, val, px + 2, y + (bh - 8) / 2, capturing ? 0xFF221100 : (editing ? 0xFF111111 : 0xFFEEEEEE));
                if (opts != null && !editing && !capturing)
                    str(g, "\u25be", px + pw - 6, y + (bh - 8) / 2, 0xAAFFFFFF);
            }
        }
    }

    // ── Reporter pill rendering ───────────────────────────────────────────────

    /** Draw a reporter block inline inside a block param slot, in the REPORTERS category color. */
    private void drawReporterPill(GuiGraphicsExtractor g, ReporterBlock rb, int x, int y,
                                  CanvasBlock parentBlock, int slotIdx) {
        // Draws the reporter and recursively its nested reporters. Each sub-parameter slot is
        // recorded in rSlots, so clicks and drops can later find nested slots by screen position.
        int rh  = zrh();
        int rw  = reporterWidth(rb);
        int col = BlockCategory.REPORTERS.color;
        int dark = BlockCategory.REPORTERS.darkColor();

        g.fill(x, y, x + rw, y + rh, col);
        g.fill(x, y + rh - 2, x + rw, y + rh, dark);
        str(g, rb.type.label, x + 4, y + (rh - 8) / 2, 0xFF1A1A1A);

        // Sub-params of the reporter — register each for nested editing
        int px = x + 4 + font.width(rb.type.label) + (rb.params.length > 0 ? 4 : 0);
        // Each slot is registered before any nested reporter inside it is drawn, so rSlots lists
        // an outer slot before the slots of its nested pills. findRSlotAt relies on this order.
        for (int i = 0; i < rb.params.length; i++) {
            int pw = nestedReporterOrSlotWidth(rb, i); // full width for nested sub-reporters
            rSlots.add(new RSlot(rb, i, px, y, pw));   // register param location

            // nested reporter child inside this sub-param
            ReporterBlock nested = (rb.paramReporters != null) ? rb.paramReporters[i] : null;
            if (nested != null) {
                // A nested pill is drawn at the slot's x and the same y as its parent. parentBlock
                // and slotIdx are passed down unchanged.
                drawReporterPill(g, nested, px, y, parentBlock, slotIdx);
            } else {
                boolean editing = (rb == editReporter && i == editReporterParam);
                String val = rb.params[i] + (editing ? "\u258c" : "");
                int spw = Math.max(18, font.width(val) + 6);
                int bg  = editing ? 0xCCFFFFFF : 0x44000000;
                g.fill(px - 1, y + 2, px + spw + 1, y + rh - 2, bg);
                str(g, val, px + 1, y + (rh - 8) / 2, editing ? 0xFF000000 : 0xFF1A1A1A);
            }
            // The step is the slot width from nestedReporterOrSlotWidth plus a 3 px gap.
            // reporterWidth adds up the same widths, so the pill's total width matches what was
            // drawn.
            px += pw + 3;
        }
    }

    /** Width a nested param slot occupies — uses nested reporter width if present. */
    private int nestedReporterOrSlotWidth(ReporterBlock rb, int i) {
        // The bounds check on paramReporters lets a reporter whose array is missing or shorter
        // than params fall back to a plain text slot.
        if (rb.paramReporters != null && i < rb.paramReporters.length && rb.paramReporters[i] != null)
            return reporterWidth(rb.paramReporters[i]);
        return Math.max(18, font.width(rb.params[i]) + 6);
    }

    /** Total pixel width of a reporter pill, including nested sub-reporters. */
    private int reporterWidth(ReporterBlock rb) {
        // Padding, label, then the parameter area. For a 30 px label and one 10 px value: slot =
        // max(18, 16) = 18, pw = 21, and the total is 8 + 30 + 4 + 21 = 63.
        int lw = font.width(rb.type.label);
        int pw = 0;
        for (int i = 0; i < rb.params.length; i++) pw += nestedReporterOrSlotWidth(rb, i) + 3;
        return 8 + lw + (rb.params.length > 0 ? 4 + pw : 0);
    }

    /**
     * Find the innermost {@link RSlot} (deepest nested param slot) under (mx, my).
     * Iterates in reverse so later-rendered (deeper) items win — giving inner slots priority.
     */
    private RSlot findRSlotAt(int mx, int my) {
        int rh = zrh();
        // Scans newest first. Nested slots are recorded after their parent's slots, so the deepest
        // slot under the cursor is returned first.
        for (int i = rSlots.size() - 1; i >= 0; i--) {
            RSlot rs = rSlots.get(i);
            if (inBox(mx, my, rs.x() - 1, rs.pillY() + 2, rs.sw() + 2, rh - 4))
                return rs;
        }
        return null;
    }

    // ─── Status bar ───

    private void drawStatus(GuiGraphicsExtractor g) {
        // The status bar occupies the last STATUS_H pixels of the screen, as canvasBottom
        // reserves.
        int sy = height - STATUS_H;
        g.fill(0, sy, width, height, C_TOPBAR);
        g.fill(0, sy, width, sy + 1, C_BORDER);
        str(g, "vars: " + ScriptInterpreter.VARS.size(), PALETTE_W + 4, sy + 3, C_DIM);
        str(g, "stacks: " + script.stacks.size(), PALETTE_W + 60, sy + 3, C_DIM);
        if (zoom != 1.0f) {
            str(g, String.format("zoom: %.0f%%", zoom * 100), PALETTE_W + 130, sy + 3, C_DIM);
        }
    }

    // ─── Variables panel ───

    private void drawVarsPanel(GuiGraphicsExtractor g, int mx, int my) {
        // The panel is at most 220 px tall, and less on short screens. mouseClicked and
        // mouseScrolled rebuild the same rectangle to hit-test it.
        int pw = 180, ph = Math.min(220, canvasBottom() - canvasTop() - 20);
        int px = width - pw - 4;
        int py = canvasTop() + 4;

        g.fill(px, py, px + pw, py + ph, 0xEE1C2128);
        g.outline(px, py, pw, ph, C_BORDER);
        str(g, "Variables", px + 6, py + 4, 0xFFFFAB19);
        g.fill(px, py + 14, px + pw, py + 15, C_BORDER);

        Map<String, String> vars = ScriptInterpreter.VARS;
        g.enableScissor(px, py + 16, px + pw, py + ph - 4);
        int vy = py + 18 - varsScrollY;
        if (vars.isEmpty()) {
            str(g, "(empty)", px + 6, vy, C_DIM);
        } else {
            for (Map.Entry<String, String> entry : vars.entrySet()) {
                // Rows below the panel end the loop. Rows scrolled above the title strip are
                // skipped but still advance vy, so scrolling moves every row by the same amount.
                if (vy > py + ph) break;
                if (vy + 10 > py + 16) {
                    str(g, entry.getKey(), px + 6, vy, C_TEXT);
                    String val = entry.getValue();
                    // Values longer than 16 characters are cut to their first 14 plus a trailing
                    // marker, to fit the value column.
                    if (val.length() > 16) val = val.substring(0, 14) + "\u2026";
                    str(g, "= " + val, px + 80, vy, 0xFFFFCC44);
                }
                vy += 11;
            }
        }
        g.disableScissor();
    }

    // ─── Dropdown overlay ───

    private void drawDropdown(GuiGraphicsExtractor g, int mx, int my) {
        // Each option row is 13 px tall with 4 px padding top and bottom. The width fits the
        // widest option plus 14 px.
        int optH = 13, pad = 4;
        int dh = dropOptions.length * optH + pad * 2;
        int dw = 0;
        for (String o : dropOptions) dw = Math.max(dw, font.width(o) + 14);
        // Clamped so the list stays inside the right edge and above the status bar. mouseClicked
        // repeats this clamping to map a click back to an option.
        int dx = Math.min(dropX, width - dw - 2);
        int dy = Math.min(dropY, height - STATUS_H - dh - 2);

        g.fill(dx, dy, dx + dw, dy + dh, 0xFF1C2128);
        g.outline(dx, dy, dw, dh, C_BORDER);
        for (int i = 0; i < dropOptions.length; i++) {
            int oy = dy + pad + i * optH;
            boolean hov = inBox(mx, my, dx, oy, dw, optH);
            if (hov) g.fill(dx + 1, oy, dx + dw - 1, oy + optH, 0xFF2D333B);
            // highlight current selection
            boolean sel = dropBlock != null && dropOptions[i].equals(dropBlock.params[dropParamIdx]);
            // The option equal to the slot's current value is drawn in a highlight colour.
            str(g, dropOptions[i], dx + 6, oy + (optH - 8) / 2, sel ? 0xFFFFCC44 : C_TEXT);
        }
    }

    /**
     * The menu order fixes the indices handled by handleContextClick's switch: 0 delete, 1
     * duplicate, 2 toggle disable, 3 duplicate stack, 4 lock.
     */
    private static final String[] CTX_ITEMS = {"Delete", "Duplicate", "Toggle Disable", "Duplicate Stack", "Lock/Unlock Stack"};

    private void drawContextMenu(GuiGraphicsExtractor g, int mx, int my) {
        int optH = 13, pad = 4;
        int dw = 0;
        for (String s : CTX_ITEMS) dw = Math.max(dw, font.width(s) + 16);
        int dh = CTX_ITEMS.length * optH + pad * 2;
        int dx = Math.min(ctxX, width - dw - 2);
        int dy = Math.min(ctxY, height - STATUS_H - dh - 2);
        // ── Fade + slide-up open animation ──────────────────────────────────
        float t = Anim.easeOut(Anim.progress(ctxOpenNanos, 130f));
        // Every colour is faded in by the eased progress, from alpha 0 to 255 over the 130
        // progress span.
        int fadeA  = (int)(t * 255);
        // The menu starts 6 px lower and moves up to its clamped position as the animation
        // finishes.
        int slideOff = (int)((1f - t) * 6); // slides 6px upward
        int mdy    = dy + slideOff;          // modified draw position
        g.fill(dx, mdy, dx + dw, mdy + dh, alpha(0xFF1C2128, fadeA));
        g.outline(dx, mdy, dw, dh, alpha(C_BORDER, fadeA));
        for (int i = 0; i < CTX_ITEMS.length; i++) {
            int rowY = mdy + pad + i * optH;
            boolean hov = inBox(mx, my, dx, rowY, dw, optH);
            if (hov) g.fill(dx + 1, rowY, dx + dw - 1, rowY + optH, alpha(0xFF2D333B, fadeA));
            str(g, CTX_ITEMS[i], dx + 6, rowY + (optH - 8) / 2, alpha(C_TEXT, fadeA));
        }
    }

    private void drawClearConfirm(GuiGraphicsExtractor g, int mx, int my) {
        // Dims the whole screen, then draws a centred 200 x 70 dialog. mouseClicked rebuilds this
        // geometry to find the Yes button.
        g.fill(0, 0, width, height, 0x88000000); // dim overlay
        int pw = 200, ph = 70;
        int px = (width - pw) / 2, py = (height - ph) / 2;
        g.fill(px, py, px + pw, py + ph, 0xFF1C2128);
        g.outline(px, py, pw, ph, C_BORDER);
        g.centeredText(font, "Clear all blocks?", px + pw / 2, py + 10, C_TEXT);
        int btnW = 60, btnH = 16;
        int yesX = px + pw / 2 - btnW - 6, noX = px + pw / 2 + 6;
        int btnY = py + 38;
        boolean hovY = inBox(mx, my, yesX, btnY, btnW, btnH);
        boolean hovN = inBox(mx, my, noX,  btnY, btnW, btnH);
        g.fill(yesX, btnY, yesX + btnW, btnY + btnH, hovY ? 0xFF56D364 : 0xFF2D5A33);
        g.centeredText(font, "Yes", yesX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFFFFFFF);
        g.fill(noX,  btnY, noX  + btnW, btnY + btnH, hovN ? 0xFFCC4444 : 0xFF5A2D2D);
        g.centeredText(font, "No",  noX  + btnW / 2, btnY + (btnH - 8) / 2, 0xFFFFFFFF);
    }

    // ─── Tooltips ────────────────────────────────────────────────────────────

    private void drawTooltips(GuiGraphicsExtractor g, int mx, int my) {
        // No tooltips while anything is being dragged or any overlay is open, because they would
        // cover the active interaction.
        if (dragging != null || draggingPalette || draggingReporter != null) return;
        if (dropOptions != null || showCtx || confirmingClear) return;

        // 1. Canvas toolbar button tooltips (top area, y >= HEADER_H)
        if (my >= HEADER_H && my < canvasTop()) {
            // Only the toolbar band between the header and the canvas is checked for button
            // tooltips.
            String btnTip = findButtonTooltip(mx, my);
            if (btnTip != null) {
                renderTooltip(g, null, btnTip, mx, my, 0xFF56D364);
                return;
            }
        }

        // 2. Palette block tooltips (left panel, below category + search)
        if (mx < PALETTE_W && my >= blockListTop()) {
            // Palette tooltips are only looked for at or below the top of the block list, not over
            // the category buttons or search bar.
            String palTip = findPaletteTooltip(mx, my);
            if (palTip != null) {
                renderTooltip(g, null, palTip, mx, my, 0xFF6E7681);
                return;
            }
        }

        // 3. Param tooltips (canvas hover)
        if (!gridMode && mx > PALETTE_W && my > canvasTop() && my < canvasBottom()) {
            // Parameter tooltips use the rSlots and blockLayouts from this frame's canvas pass, so
            // they are only tried in normal mode.
            findAndDrawParamTooltip(g, mx, my);
        }
    }

    /** Returns the tooltip text for the toolbar button at (mx, my), or null. */
    private String findButtonTooltip(int mx, int my) {
        int ty = HEADER_H + 3, bx = PALETTE_W + 4, bh = TOOLBAR_H - 6;
        // Each entry: x, width, tooltip
        record TooltipButton(int x, int w, String tip) {}
        // Each x offset and width here repeats the bounds set in init. The match is by position
        // only, not by widget.
        TooltipButton[] btns = {
            new TooltipButton(bx,       46, "\u25b6 Run \u2192 arm triggers and fire 'When \u25b6 Run' stacks immediately"),
            new TooltipButton(bx + 50,  46, "\u25a0 Stop \u2192 stop all running scripts and disarm all triggers"),
            new TooltipButton(bx + 100, 40, "Clear \u2192 remove all blocks from the canvas"),
            new TooltipButton(bx + 144, 46, "Export \u2192 save this script to a .scr file in the scripts/ folder"),
            new TooltipButton(bx + 194, 38, "Vars \u2192 toggle the live variables panel (shows current variable values)"),
            new TooltipButton(bx + 236, 20, "\u2302 Reset view \u2192 re-centre the canvas and reset zoom to 100%"),
            new TooltipButton(bx + 260, 20, "\u2630 Grid mode \u2192 toggle overview of all stacks as cards"),
            new TooltipButton(width - 60, 56, "\u2713 Done \u2192 save and close the editor"),
        };
        for (TooltipButton b : btns) {
            if (inBox(mx, my, b.x(), ty, b.w(), bh)) return b.tip();
        }
        return null;
    }

    /** Returns the tooltip text for the palette block or reporter under (mx, my), or null. */
    private String findPaletteTooltip(int mx, int my) {
        // Walks the list with the same filters and row steps as drawPalette, so the row found here
        // is the row drawn under the cursor.
        if (selectedCategory == BlockCategory.REPORTERS) {
            int by = blockListTop() - paletteScrollY;
            for (BlockType type : BlockType.values()) {
                if (type.category != BlockCategory.REPORTERS) continue;
                if (!matchesSearch(type)) continue;
                if (inBox(mx, my, 6, by, PALETTE_W - 12, zrh())) {
                    return type.label + (type.paramCount() > 0 ? " \u2192 drag into a param slot to use as a value" : " \u2192 drag into a param slot");
                }
                by += zrh() + 2;
            }
        } else {
            int by = blockListTop() - paletteScrollY;
            for (BlockType type : BlockType.values()) {
                if (type.category != selectedCategory || type.isStructural()) continue;
                if (!matchesSearch(type)) continue;
                if (inBox(mx, my, 6, by, PALETTE_W - 12, BLK_H)) {
                    // Types with parameters list their parameter names after the label, separated
                    // by commas.
                    if (type.paramCount() == 0) return type.label;
                    StringBuilder sb = new StringBuilder(type.label).append(" \u2192 ");
                    for (int i = 0; i < type.paramCount(); i++) {
                        if (i > 0) sb.append(", ");
                        sb.append(type.paramName(i));
                    }
                    return sb.toString();
                }
                by += BLK_H + 2;
            }
        }
        return null;
    }

    /** Draws a tooltip for block params at (mx, my) — called from the end of the render pipeline. */
    private void findAndDrawParamTooltip(GuiGraphicsExtractor g, int mx, int my) {
        String label = null, desc = null;

        // Check nested reporter slots first (deeper in, have priority)
        RSlot rs = findRSlotAt(mx, my);
        // Nested reporter slots are checked first because they sit on top of a block's parameter
        // slot.
        if (rs != null) {
            ReporterBlock nested = (rs.rb().paramReporters != null) ? rs.rb().paramReporters[rs.paramIdx()] : null;
            // A slot holding another reporter gives no label here, so the search falls through to
            // the block parameters below.
            if (nested == null) {
                label = rs.rb().type.paramName(rs.paramIdx());
                desc  = rs.rb().type.paramDesc(rs.paramIdx());
            }
        }

        // Fall back to top-level block params
        if (label == null) {
            int bh = zbh();
            for (int i = blockLayouts.size() - 1; i >= 0; i--) {
                BlockLayout bl = blockLayouts.get(i);
                CanvasBlock b  = bl.block();
                // Only rows whose inner band, 2 px in from the top and bottom, contains the cursor
                // are examined, newest layout first.
                if (my < bl.sy() + 2 || my >= bl.sy() + bh - 2) continue;
                int[] xs = paramXPositions(b, bl.sx());
                for (int j = 0; j < b.params.length; j++) {
                    int px = xs[j], sw = paramSlotWidth(b, j);
                    if (mx >= px - 2 && mx < px + sw + 2) {
                        label = b.type.paramName(j);
                        desc  = b.type.paramDesc(j);
                        break;
                    }
                }
                if (label != null) break;
            }
        }

        // A parameter with no description gets no tooltip, even when its name was found.
        if (label == null || desc == null || desc.isBlank()) return;
        renderTooltip(g, label, desc, mx, my, 0xFF388BFD);
    }

    /** Renders a styled tooltip box near the cursor. {@code label} may be null for single-line. */
    private void renderTooltip(GuiGraphicsExtractor g, String label, String desc, int mx, int my, int accent) {
        String line1, line2 = null;
        // With no label the description is one line. With a label, label and description are
        // joined on one line if it fits in 280 px, otherwise split into two lines.
        if (label == null) {
            line1 = desc;
        } else if (font.width(label + " \u2192 " + desc) <= 280) {
            line1 = label + " \u2192 " + desc;
        } else {
            line1 = label;
            line2 = desc;
        }

        int tw = Math.max(font.width(line1), line2 != null ? font.width(line2) : 0);
        int bw = tw + 14;
        int bh = line2 != null ? 26 : 15;
        // Kept at least 4 px inside the right screen edge.
        int tx = Math.min(mx + 12, width - bw - 4);
        int ty = my + 18;
        // If the box would reach the status bar area below the cursor, it is placed above the
        // cursor.
        if (ty + bh > height - STATUS_H) ty = my - bh - 6;

        // Drop shadow
        g.fill(tx + 2, ty + 2, tx + bw + 2, ty + bh + 2, 0x55000000);
        // Background
        g.fill(tx, ty, tx + bw, ty + bh, 0xFF1A2030);
        // Border
        g.outline(tx, ty, bw, bh, C_BORDER);
        // Left accent bar
        g.fill(tx, ty, tx + 2, ty + bh, accent);
        // Text
        str(g, line1, tx + 7, ty + 4, label != null ? 0xFFFFCC44 : C_TEXT);
        if (line2 != null) str(g, line2, tx + 7, ty + 15, C_TEXT);
    }

    // ─── Dragging overlay ───

    private void drawDragging(GuiGraphicsExtractor g, int mx, int my) {
        int bh = zbh(), rh = zrh(), ind = zind(), mb = zmb(), cap = zcap();

        // Dragging reporter (just the pill)
        if (draggingReporter != null) {
            // A dragged reporter is drawn as its pill only, at the grab offset, with its label and
            // no sub-parameters.
            int x = mx - dragOffX, y = my - dragOffY, rw = reporterWidth(draggingReporter);
            int col = BlockCategory.REPORTERS.color, dark = BlockCategory.REPORTERS.darkColor();
            g.fill(x, y, x + rw, y + rh, alpha(col, 0xCC));
            g.fill(x, y + rh - 2, x + rw, y + rh, alpha(dark, 0xCC));
            str(g, draggingReporter.type.label, x + 4, y + (rh - 8) / 2, 0xCC1A1A1A);
            return;
        }

        // Nothing to draw when neither a canvas block nor a palette type is being dragged.
        if (!draggingPalette && dragging == null) return;
        BlockType type = draggingPalette ? paletteDragType : dragging.type;
        int col  = type.category.color;
        int dark = type.category.darkColor();
        int x    = mx - dragOffX;
        int y    = my - dragOffY;
        // For a palette drag dragging is null, so blockW(null, type) estimates the width from the
        // label and 30 px per parameter. Container types use the fixed container width.
        int w    = type.isContainerType() ? CONTAINER_W : blockW(dragging, type);

        g.fill(x, y, x + w, y + bh, alpha(col, 0xCC));
        g.fill(x, y + bh - 2, x + w, y + bh, alpha(dark, 0xCC));
        g.fill(x, y, x + 3, y + bh, alpha(dark, 0xCC));
        str(g, type.label, x + 7, y + (bh - 8) / 2, 0xDDFFFFFF);

        int ty = y + bh;
        if (type.isContainerType()) {
            g.fill(x, ty,      x + ind, ty + mb,  alpha(dark, 0xCC));
            g.fill(x, ty + mb, x + w,   ty + mb + cap, alpha(col, 0xCC));
            ty += mb + cap;
        }
        // The tail blocks are drawn below the head in its translucent style, each container with
        // an empty body and cap, so the ghost matches what will be dropped.
        for (CanvasBlock tb : dragTail) {
            BlockType tt = tb.type;
            int tc = tt.category.color, td = tt.category.darkColor();
            int tw = tt.isContainerType() ? CONTAINER_W : blockW(tb, tt);
            g.fill(x, ty, x + tw, ty + bh, alpha(tc, 0xCC));
            g.fill(x, ty + bh - 2, x + tw, ty + bh, alpha(td, 0xCC));
            g.fill(x, ty, x + 3, ty + bh, alpha(td, 0xCC));
            str(g, tt.label, x + 7, ty + (bh - 8) / 2, 0xDDFFFFFF);
            ty += bh;
            if (tt.isContainerType()) {
                g.fill(x, ty,      x + ind, ty + mb,  alpha(td, 0xCC));
                g.fill(x, ty + mb, x + tw,  ty + mb + cap, alpha(tc, 0xCC));
                ty += mb + cap;
            }
        }
    }

    // ─── Mouse events ───

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Handlers run in priority order: clear dialog, context menu, dropdown, vars panel, search
        // bar, grid mode, right-click, then left-click on canvas, scrollbar, palette, and
        // middle-click pan. Each modal overlay consumes the click.
        int mx = (int) event.x();
        int my = (int) event.y();
        int btn = event.button();

        // ── Clear confirmation ──────────────────────────────────────────────
        if (confirmingClear) {
            int pw = 200, ph = 70;
            int px = (width - pw) / 2, py = (height - ph) / 2;
            int btnW = 60, btnH = 16;
            int btnY = py + 38;
            int yesX = px + pw / 2 - btnW - 6;
            // Only a left-click on Yes clears. Any other click anywhere dismisses the dialog
            // without clearing.
            if (btn == 0 && inBox(mx, my, yesX, btnY, btnW, btnH)) { confirmingClear = false; doClearCanvas(); }
            else confirmingClear = false;
            return true;
        }

        // ── Context menu ───────────────────────────────────────────────────
        if (showCtx) {
            // Only a left-click can pick a menu item. Any button closes the menu.
            if (btn == 0) handleContextClick(mx, my);
            showCtx = false;
            return true;
        }

        // ── Dropdown ────────────────────────────────────────────────────────
        if (dropOptions != null) {
            int optH = 13, pad = 4;
            int dw = 0;
            for (String o : dropOptions) dw = Math.max(dw, font.width(o) + 14);
            int dh = dropOptions.length * optH + pad * 2;
            int dx = Math.min(dropX, width - dw - 2);
            int dy = Math.min(dropY, height - STATUS_H - dh - 2);
            if (inBox(mx, my, dx, dy, dw, dh) && btn == 0) {
                // floorDiv maps the y offset to a row. With dy 100 and a click at y 120: (120 -
                // 100 - 4) / 13 = 1, the second option. Clicks in the padding fall outside the
                // range and pick nothing.
                int idx = Math.floorDiv(my - dy - pad, optH);
                if (idx >= 0 && idx < dropOptions.length && dropBlock != null)
                    dropBlock.params[dropParamIdx] = dropOptions[idx];
            }
            closeDropdown();
            return true;
        }

        // Strict comparisons, so the palette border column and the canvas's top and bottom edge
        // rows do not count as canvas.
        boolean onCanvas = mx > PALETTE_W && my > canvasTop() && my < canvasBottom();

        // ── Vars close ──────────────────────────────────────────────────────
        if (showVars) {
            int pw = 180, ph = Math.min(220, canvasBottom() - canvasTop() - 20);
            int vpx = width - pw - 4, vpy = canvasTop() + 4;
            // A click inside the panel stops there. Clicking outside it (and its Vars button,
            // which toggles it) closes it but does not consume the click, so the same click still
            // acts below.
            if (inBox(mx, my, vpx, vpy, pw, ph)) return true;
            // The Vars button is excluded because its own action toggles the panel. Closing here
            // as well would make the click reopen the panel.
            if (!inBox(mx, my, varsButton.getX(), varsButton.getY(), varsButton.getWidth(), varsButton.getHeight())) showVars = false;
        }

        // Palette search bar — single click focuses it
        int searchY = catListTop() + (BlockCategory.values().length - (ScriptureSettings.get().advancedMode ? 0 : 1)) * (CAT_BTN_H + 2) + 2;
        // This y skips one category row when advanced mode is off, matching how drawPalette skips
        // the hidden category before drawing the search bar.
        if (mx < PALETTE_W && inBox(mx, my, 6, searchY, PALETTE_W - 12, SEARCH_H - 2)) {
            searchFocused = true;
            return true;
        }
        // Clicking elsewhere unfocuses search
        if (searchFocused) {
            // Any other click removes focus from the search field, then continues to be handled
            // below.
            searchFocused = false;
        }

        // ── Grid view: click card to open that stack ────────────────────
        if (gridMode && btn == 0 && onCanvas) {
            // Rebuilds the card grid with drawGridView's sizes, skip rule and wrapping, so the
            // clicked card maps to the same stack.
            int cardW = 160, cardH = 80, gap = 12, cl = PALETTE_W, ct = canvasTop();
            int cx = cl + gap, cy = ct + gap;
            for (Script.Stack stack : script.stacks) {
                if (stack.blocks.isEmpty()) continue;
                if (inBox(mx, my, cx, cy, cardW, cardH)) {
                    gridMode = false;
                    // Leaves grid mode with the chosen stack placed 40 canvas units in from the
                    // canvas's top-left corner.
                    canvasOffX = stack.x - 40;
                    canvasOffY = stack.y - 40;
                    return true;
                }
                cx += cardW + gap;
                if (cx + cardW > width) { cx = cl + gap; cy += cardH + gap; }
            }
            return true;
        }
        // Other clicks in grid mode go only to the widgets.
        if (gridMode) return super.mouseClicked(event, doubleClick);

        // ── Right-click ─────────────────────────────────────────────────────
        if (btn == 1 && onCanvas) {
            // right-click on nested reporter : detach it
            RSlot rs = findRSlotAt(mx, my);
            // Right-clicking a filled nested slot detaches the reporter inside it. It is dropped
            // from the tree, not picked up.
            if (rs != null && rs.rb().paramReporters != null
                    && rs.paramIdx() < rs.rb().paramReporters.length && rs.rb().paramReporters[rs.paramIdx()] != null) {
                rs.rb().paramReporters[rs.paramIdx()] = null;
                return true;
            }
            // right-click on top-level reporter pill in param slot : detach it
            ParamHit hit = findParamAt(mx, my);
            // Otherwise a right-click on a block slot holding a reporter removes that reporter and
            // ends any reporter text editing.
            if (hit != null && hit.block().paramReporters[hit.idx()] != null) {
                hit.block().paramReporters[hit.idx()] = null;
                editReporter = null; editReporterParam = -1;
                return true;
            }
            // context menu on canvas block
            BlockLayout bl = findBlockAt(mx, my);
            // Right-clicking a block clears the selection and opens the context menu at the
            // cursor, recording which list and index the block had.
            if (bl != null) { clearSelection(); ctxBlock = bl.block(); ctxList = bl.ownerList(); ctxIdx = bl.ownerIdx(); ctxX = mx; ctxY = my; showCtx = true; ctxOpenNanos = System.nanoTime(); return true; }
            // right-drag on empty canvas → start rubber-band selection
            clearSelection();
            // A right-click on empty canvas starts a rubber band at the cursor. mouseDragged and
            // mouseReleased extend and finish it.
            selDragging = true; selStartX = mx; selEndX = mx; selStartY = my; selEndY = my;
            return true;
        }

        // ── Click away from editing ─────────────────────────────────────────
        editBlock = null; editParamIdx = -1;
        // Any click that gets this far ends text editing and key capture, before deciding what the
        // click hits.
        editReporter = null; editReporterParam = -1;
        capturingKey = false; captureKeyBlock = null; captureKeyParam = -1;

        // ── Left-click on canvas block ──────────────────────────────────────
        if (btn == 0 && onCanvas) {
            // ── Selection move — dragging a selected stack moves the whole selection ──
            if (!selectedStacks.isEmpty()) {
                // If the click lands inside any selected stack's box, the whole selection starts
                // moving. A click elsewhere drops the selection and goes on as a normal click.
                boolean hitSel = false;
                for (Script.Stack st : selectedStacks) {
                    if (st.blocks.isEmpty()) continue;
                    int sx = toScreenX(st.x), sy = toScreenY(st.y);
                    int sw = 0, sh = 0;
                    for (CanvasBlock b : st.blocks) { sw = Math.max(sw, totalW(b)); sh += totalH(b); }
                    if (inBox(mx, my, sx, sy, sw, sh)) { hitSel = true; break; }
                }
                if (hitSel) { movingSel = true; movePrevX = mx; movePrevY = my; return true; }
                clearSelection();
            }
            BlockLayout bl = findBlockAt(mx, my);
            if (bl != null) {
                CanvasBlock b = bl.block();
                int sx = bl.sx(), sy = bl.sy();
                int[] xs = paramXPositions(b, sx);
                int bh = zbh(), rh = zrh();

                // check param slots
                for (int p = 0; p < b.params.length; p++) {
                    ReporterBlock rb = b.paramReporters[p];
                    int px = xs[p], sw = paramSlotWidth(b, p);
                    // The slot band is 3 px in from the row's top and bottom. Horizontally it runs
                    // from 2 px left of the slot to 2 px short of its width, the same test
                    // findParamAt uses.
                    if (mx >= px - 2 && mx < px + sw - 2 && my >= sy + 3 && my < sy + bh - 3) {
                        if (rb != null) {
                            // check if clicking on nested reporter inside this pill
                            RSlot rs = findRSlotAt(mx, my);
                            if (rs != null) {
                                ReporterBlock nested = (rs.rb().paramReporters != null && rs.paramIdx() < rs.rb().paramReporters.length)
                                        ? rs.rb().paramReporters[rs.paramIdx()] : null;
                                if (nested != null) {
                                    // Clicking a nested reporter pulls it out of its parent slot
                                    // and starts dragging it, keeping the cursor's offset from the
                                    // slot's corner.
                                    draggingReporter = nested;
                                    rs.rb().paramReporters[rs.paramIdx()] = null;
                                    dragOffX = mx - rs.x();
                                    dragOffY = my - rs.pillY();
                                } else {
                                    editReporter = rs.rb(); editReporterParam = rs.paramIdx();
                                }
                            } else {
                                // Clicking the slot's own pill pulls the whole reporter out of the
                                // block parameter and drags it, grabbed relative to where the pill
                                // was drawn.
                                draggingReporter = rb;
                                b.paramReporters[p] = null;
                                dragOffX = mx - px;
                                dragOffY = my - (sy + (bh - rh) / 2);
                            }
                        } else {
                            String[] opts = BlockType.dropdownOptions(b.type, p);
                            if (opts != null) {
                                // Dropdown slots open their option list just below the block row,
                                // aligned with the slot.
                                openDropdown(b, p, opts, px - 1, sy + bh);
                            } else if (b.type == BlockType.JAVA_CODE && p == 0) {
                                // Open the full-screen Java code editor
                                minecraft.gui.setScreen(new JavaCodeScreen(b, this));
                            } else if (p < b.type.paramCount() && b.type.paramName(p).equals("key")) {
                                // key param — capture on next keypress
                                capturingKey = true; captureKeyBlock = b; captureKeyParam = p;
                                // A parameter named "key" waits for the next key press instead of
                                // text typing.
                                editBlock = null; editParamIdx = -1;
                            } else {
                                // Any other slot starts text editing. Typed characters are
                                // appended and backspace removes the last one.
                                editBlock = b; editParamIdx = p;
                            }
                        }
                        return true;
                    }
                }

                // pick up block + tail
                if (findStack(b) != null && findStack(b).locked) return true;
                // Blocks in a locked stack return above without being picked up. Otherwise the
                // selection is cleared before the drag starts.
                clearSelection();
                // The snapshot is taken before anything is removed, so undoing a move restores the
                // block at its old place.
                pushUndo();
                dragging        = b;
                dragOriginList  = bl.ownerList();
                int blkIdx = bl.ownerIdx();
                // The tail is copied before the clear below, because clearing the sublist empties
                // the original list from the block onward.
                dragTail        = new ArrayList<>(dragOriginList.subList(blkIdx + 1, dragOriginList.size()));
                // Removes the block and everything after it from its list in one step. The block
                // and its tail now live only in dragging and dragTail.
                dragOriginList.subList(blkIdx, dragOriginList.size()).clear();
                // A stack emptied by the pick-up is removed right away, so it leaves no empty
                // entry behind.
                pruneEmptyStacks();
                dragOffX = mx - sx;
                dragOffY = my - sy;
                return true;
            }
        }

        // ── Palette scrollbar drag start ────────────────────────────────────
        if (btn == 0 && mx >= PALETTE_W - 6 && mx < PALETTE_W) {
            // A press in the 6 px strip at the palette's right edge starts a scrollbar drag only
            // when it lands on the thumb, whose geometry is rebuilt as in drawPalette.
            int lt = blockListTop(), ah = canvasBottom() - lt;
            if (paletteSbContentH > ah) {
                int thH = Math.max(20, ah * ah / paletteSbContentH);
                int thY = lt + paletteScrollY * (ah - thH) / Math.max(1, paletteSbContentH - ah);
                if (my >= thY && my < thY + thH) {
                    paletteSbDragging  = true;
                    paletteSbDragStart = paletteScrollY;
                    return true;
                }
            }
        }

        // ── Left-click on palette ───────────────────────────────────────────
        if (btn == 0 && mx < PALETTE_W) {
            // Category buttons are tested first. Choosing one resets the palette scroll to the
            // top.
            int cy = catListTop();
            for (BlockCategory cat : BlockCategory.values()) {
                if (cat == BlockCategory.ADVANCED && !ScriptureSettings.get().advancedMode) continue;
                if (inBox(mx, my, 4, cy, PALETTE_W - 8, CAT_BTN_H)) {
                    selectedCategory = cat; paletteScrollY = 0; return true;
                }
                cy += CAT_BTN_H + 2;
            }

            int by = blockListTop() - paletteScrollY;
            if (selectedCategory == BlockCategory.REPORTERS) {
                for (BlockType type : BlockType.values()) {
                    if (type.category != BlockCategory.REPORTERS) continue;
                    if (!matchesSearch(type)) continue;
                    int rh = zrh();
                    if (inBox(mx, my, 6, by, PALETTE_W - 12, rh)) {
                        // A fresh reporter is created as soon as it is grabbed, unlike blocks,
                        // which are only created on release.
                        draggingReporter = new ReporterBlock(type);
                        dragOffX = mx - 6; dragOffY = my - by;
                        return true;
                    }
                    by += rh + 2;
                }
            } else {
                for (BlockType type : BlockType.values()) {
                    if (type.category != selectedCategory || type.isStructural()) continue;
                    if (!matchesSearch(type)) continue;
                    if (inBox(mx, my, 6, by, PALETTE_W - 12, BLK_H)) {
                        // Only the type is recorded. The block itself is built in mouseReleased
                        // when dropped on the canvas.
                        draggingPalette  = true;
                        paletteDragType  = type;
                        dragOffX = mx - 6;
                        dragOffY = my - by;
                        return true;
                    }
                    by += BLK_H + 2;
                }
            }
        }

        // ── Middle click pan ────────────────────────────────────────────────
        if (btn == 2 && onCanvas) { panActive = true; return true; }

        // Clicks not handled above go to the widgets.
        return super.mouseClicked(event, doubleClick);
    }

    private void handleContextClick(int mx, int my) {
        // Rebuilds the menu geometry as drawn, minus the open slide, and ignores clicks outside it
        // or in its padding.
        if (ctxBlock == null || ctxList == null) return;
        int optH = 13, pad = 4;
        int dw = 0;
        for (String s : CTX_ITEMS) dw = Math.max(dw, font.width(s) + 16);
        int dh = CTX_ITEMS.length * optH + pad * 2;
        int dx = Math.min(ctxX, width - dw - 2);
        int dy = Math.min(ctxY, height - STATUS_H - dh - 2);
        // Same row mapping as the dropdown: y offset minus padding, floor-divided by the 13 px row
        // height.
        int idx = Math.floorDiv(my - dy - pad, optH);
        if (!inBox(mx, my, dx, dy, dw, dh) || idx < 0 || idx >= CTX_ITEMS.length) return;
        // Found again by identity, because the list may have shifted since the menu opened. -1
        // means the block is no longer in that list.
        int curIdx = ctxList.indexOf(ctxBlock);
        // One undo step is taken for whichever action runs.
        pushUndo();
        switch (idx) {
            // Deletes only the clicked block, not the blocks after it, then removes any stack left
            // empty.
            case 0 -> { if (curIdx >= 0) ctxList.remove(curIdx); pruneEmptyStacks(); }
            case 1 -> {
                // The copy goes right after the original. If the original is no longer in its
                // list, the copy starts a new stack 20 units from the block's stored position.
                CanvasBlock copy = deepCopy(ctxBlock);
                if (curIdx >= 0) ctxList.add(curIdx + 1, copy);
                else {
                    Script.Stack st = new Script.Stack(ctxBlock.x + 20, ctxBlock.y + 20);
                    st.blocks.add(copy); script.stacks.add(st);
                }
            }
            // Flips the disabled flag. drawBlockRow then shows the block faded with a red line
            // through it.
            case 2 -> ctxBlock.disabled = !ctxBlock.disabled;
            case 3 -> {
                // Copies every block of the whole stack into a new stack offset by 30 units.
                Script.Stack src = findStack(ctxBlock);
                if (src != null) {
                    Script.Stack copy = new Script.Stack(src.x + 30, src.y + 30);
                    for (CanvasBlock b : src.blocks) copy.blocks.add(deepCopy(b));
                    script.stacks.add(copy);
                }
            }
            // Locking stops blocks in the stack from being picked up or deleted with the key, and
            // stops a selection from moving the stack.
            case 4 -> { Script.Stack st = findStack(ctxBlock); if (st != null) st.locked = !st.locked; }
        }
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Right-drag only updates the rubber-band end corner. The selection is worked out on
        // release.
        if (event.button() == 1 && selDragging) {
            selEndX = (int) event.x(); selEndY = (int) event.y(); return true;
        }
        if (event.button() == 0 && movingSel) {
            int mx = (int) event.x(), my = (int) event.y();
            // Screen movement is converted to canvas units by dividing by zoom and truncating. At
            // zoom 2, a 5 px move shifts each stack by 2 units.
            int cdx = (int)((mx - movePrevX) / zoom);
            int cdy = (int)((my - movePrevY) / zoom);
            movePrevX = mx; movePrevY = my;
            // Locked stacks in the selection stay where they are.
            for (Script.Stack st : selectedStacks) if (!st.locked) { st.x += cdx; st.y += cdy; }
            return true;
        }
        if (event.button() == 2 && panActive) {
            // Middle-drag pans by the raw screen delta, without dividing by zoom.
            canvasOffX -= (int) dx; canvasOffY -= (int) dy; return true;
        }
        if (event.button() == 0 && paletteSbDragging) {
            int ah = canvasBottom() - blockListTop();
            if (paletteSbContentH > ah) {
                int thH   = Math.max(20, ah * ah / paletteSbContentH);
                int trackH = Math.max(1, ah - thH);
                int max   = paletteSbContentH - ah;
                // The cursor delta is scaled from track pixels to content pixels. With max 200 and
                // a track of 100, a 10 px drag scrolls 20 px, clamped to 0..max.
                paletteScrollY = (int) Math.max(0, Math.min(max, paletteScrollY + dy * max / trackH));
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        int mx = (int) event.x(), my = (int) event.y(), btn = event.button();
        
        // End of middle click pan
        if (btn == 2) {
            // Releasing the middle button always ends panning, wherever the cursor is.
            panActive = false;
            return true;
        }

        // Finish rubber-band selection
        if (btn == 1) {
            if (selDragging) {
                selDragging = false;
                // A band no larger than 4 px in both directions counts as a click and clears the
                // selection instead.
                boolean big = Math.abs(selEndX - selStartX) > 4 || Math.abs(selEndY - selStartY) > 4;
                if (big) { selActive = true; computeSelection(); }
                else { selActive = false; selectedStacks.clear(); }
            }
            return true;
        }
        // moving selection
        if (btn == 0 && movingSel) { movingSel = false; return true; }
        // end palette scrollbar drag
        if (btn == 0 && paletteSbDragging) { paletteSbDragging = false; return true; }
        // Other non-left releases go to the widgets. The rest of the method handles left-button
        // drops.
        if (btn != 0) return super.mouseReleased(event);

        boolean onCanvas = mx > PALETTE_W && my > canvasTop() && my < canvasBottom();

        // A reporter dropped off the canvas, or onto no slot, is discarded after this block.
        if (draggingReporter != null) {
            if (onCanvas) {
                // nested first — most specific wins
                RSlot rs = findRSlotAt(mx, my);
                // A nested slot only takes the reporter when it is empty. A filled nested slot
                // passes the drop to the block-parameter check below.
                if (rs != null && (rs.rb().paramReporters == null || rs.paramIdx() >= rs.rb().paramReporters.length
                        || rs.rb().paramReporters[rs.paramIdx()] == null)) {
                    // drop into nested sub-param
                    if (rs.rb().paramReporters == null)
                        rs.rb().paramReporters = new ReporterBlock[rs.rb().params.length];
                    rs.rb().paramReporters[rs.paramIdx()] = draggingReporter;
                } else {
                    // drop into top-level block param
                    ParamHit hit = findParamAt(mx, my);
                    if (hit != null) hit.block().paramReporters[hit.idx()] = draggingReporter;
                }
            }
            // The reporter is released whether or not it was placed. A reporter that was pulled
            // out of a slot and not placed is gone from the script.
            draggingReporter = null;
            return true;
        }

        // block or palette block drop
        CanvasBlock nb = null;
        // Only here does a palette drag become a real block, and only an on-canvas drop records an
        // undo step for it.
        if (draggingPalette && paletteDragType != null) {
            nb = new CanvasBlock(paletteDragType);
            draggingPalette = false; paletteDragType = null;
            // A new block's undo step is taken at its drop; a block moved on the canvas took its
            // step when it was picked up, before it left its list.
            if (onCanvas) pushUndo();
        } else if (dragging != null) {
            nb = dragging;
            // A canvas block was removed from its list at pick-up. Either it is placed below, or
            // it stays out of the script.
            dragging = null; dragOriginList = null;
        }

        if (nb != null) {
            if (onCanvas) {
                dropBlock(nb, mx, my);
            } else {
                // Dropped off the canvas, the block and its tail are not put back anywhere. The
                // pick-up snapshot lets undo bring them back.
                dragTail.clear();
            }
            return true;
        }

        return super.mouseReleased(event);
    }

    private void dropBlock(CanvasBlock nb, int mx, int my) {
        // Uses the same nearest-edge search as the preview drawn in the last frame, so the block
        // lands where the highlight was shown.
        SnapEdge snap = findSnap(mx, my);
        if (snap != null) {
            // Insert at the projected block top, not the raw cursor, so the result
            // always matches what the snap preview showed.
            int insertAt = snap.insertIdx();
            snap.list().add(insertAt, nb);
            snap.list().addAll(insertAt + 1, dragTail);
        } else {
            // With no snap in range, the block and its tail start a new stack at the canvas
            // position of the block's top-left corner.
            int cx = toCanvasX(mx - dragOffX), cy = toCanvasY(my - dragOffY);
            Script.Stack st = new Script.Stack(cx, cy);
            st.blocks.add(nb);
            st.blocks.addAll(dragTail);
            script.stacks.add(st);
        }
        // Trigger drop flash
        flashBlock  = nb;
        // The flash starts now. drawBlockRow compares flashBlock by identity and clears it when
        // the flash ends.
        flashNanos  = System.nanoTime();
        dragTail.clear();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double hScroll, double vScroll) {
        // Vars panel scroll
        if (showVars) {
            // Wheel input over the vars panel scrolls the panel, 10 px per notch, never above the
            // top.
            int pw = 180, ph = Math.min(220, canvasBottom() - canvasTop() - 20);
            int px = width - pw - 4, py = canvasTop() + 4;
            if (inBox((int) mx, (int) my, px, py, pw, ph)) {
                varsScrollY = Math.max(0, varsScrollY - (int)(vScroll * 10));
                return true;
            }
        }
        assert minecraft != null;
        // Shift/Ctrl + scroll = zoom (sensitivity configurable)
        if (minecraft.options.keyShift.isDown() || isCtrlDown()) {
            float zSens = ScriptureSettings.get().zoomSensitivity;
            // Each notch changes zoom by 0.1 times the sensitivity, clamped to 0.5..2.0. From 1.0,
            // one notch up at sensitivity 1 gives 1.1, and at 2.0 further notches change nothing.
            zoom = Math.max(0.5f, Math.min(2.0f, zoom + (float)(vScroll * 0.1f * zSens)));
            return true;
        }
        // Normal scroll = pan canvas or scroll palette (sensitivity configurable)
        float sSens = ScriptureSettings.get().scrollSensitivity;
        if ((int) mx < PALETTE_W) {
            // Over the palette the wheel scrolls the block list, clamped only at the top here.
            paletteScrollY = Math.max(0, paletteScrollY - (int)(vScroll * 10 * sSens));
            return true;
        }
        // Elsewhere the wheel pans the canvas: vertical scroll moves the view up or down and
        // horizontal scroll moves it sideways, 14 units per notch scaled by sensitivity.
        canvasOffY -= (int)(vScroll * 14 * sSens);
        canvasOffX += (int)(hScroll * 14 * sSens);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Order matters: an open dropdown, key capture, search typing and text editing each take
        // every key first, so shortcuts such as undo or delete only run when none of them is
        // active.
        int key = event.key();
        // ── Dropdown: any key closes it ────────────────────────────────────
        if (dropOptions != null) { closeDropdown(); return true; }
        // ── Key capture mode ───────────────────────────────────────────────
        if (capturingKey) {
            // Escape cancels capture without changing the parameter. Any key with no name mapping
            // also leaves it unchanged, but still ends capture.
            if (key != InputConstants.KEY_ESCAPE) {
                String name = glfwKeyToName(key);
                if (!name.isEmpty() && captureKeyBlock != null)
                    captureKeyBlock.params[captureKeyParam] = name;
            }
            capturingKey = false; captureKeyBlock = null; captureKeyParam = -1;
            return true;
        }
        // ── Palette search ────────────────────────────────────────────────
        if (searchFocused) {
            // While searching, only backspace edits the text. Enter or Escape unfocus the field,
            // and every key is consumed.
            if (key == InputConstants.KEY_BACKSPACE && !paletteSearch.isEmpty())
                paletteSearch = paletteSearch.substring(0, paletteSearch.length() - 1);
            if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_ESCAPE) {
                searchFocused = false;
            }
            return true;
        }
        // ── Reporter text editing ──────────────────────────────────────────
        if (editReporter != null && editReporterParam >= 0) {
            // Backspace on an empty value does nothing. Enter or Escape ends editing and keeps the
            // text typed so far.
            if (key == InputConstants.KEY_BACKSPACE) {
                String p = editReporter.params[editReporterParam];
                if (!p.isEmpty()) editReporter.params[editReporterParam] = p.substring(0, p.length() - 1);
            }
            if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_ESCAPE) {
                editReporter = null; editReporterParam = -1;
            }
            return true;
        }
        // ── Block param text editing ───────────────────────────────────────
        if (editBlock != null) {
            if (key == InputConstants.KEY_BACKSPACE) {
                String p = editBlock.params[editParamIdx];
                if (!p.isEmpty()) editBlock.params[editParamIdx] = p.substring(0, p.length() - 1);
            }
            if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_ESCAPE) {
                editBlock = null; editParamIdx = -1;
            }
            return true;
        }
        // ── Ctrl shortcuts ─────────────────────────────────────────────────
        if (key == InputConstants.KEY_Z && isCtrlDown() && !isShiftDown()) { undo(); return true; }
        // Ctrl+Z undoes and Ctrl+Shift+Z or Ctrl+Y redoes. The shift check on undo keeps the two Z
        // shortcuts apart.
        if ((key == InputConstants.KEY_Y && isCtrlDown()) || (key == InputConstants.KEY_Z && isCtrlDown() && isShiftDown())) { redo(); return true; }
        if (key == InputConstants.KEY_C && isCtrlDown()) {
            // Copies the block under the cursor from the last frame's layouts. The deep copy keeps
            // the clipboard separate from later edits to the original.
            BlockLayout bl = findBlockAt(lastMX, lastMY);
            if (bl != null) { clipboard = deepCopy(bl.block()); return true; }
        }
        if (key == InputConstants.KEY_V && isCtrlDown() && clipboard != null) {
            pushUndo();
            CanvasBlock copy = deepCopy(clipboard);
            // Pastes a fresh copy as a new stack at the pan offset plus half the canvas size in
            // pixels. Each paste copies again, so repeated pastes are independent.
            int cx = canvasOffX + (width - PALETTE_W) / 2;
            int cy = canvasOffY + (canvasBottom() - canvasTop()) / 2;
            Script.Stack st = new Script.Stack(cx, cy);
            st.blocks.add(copy);
            script.stacks.add(st);
            return true;
        }
        // Home / Ctrl+0 = center view, reset zoom
        if (key == InputConstants.KEY_HOME || (key == InputConstants.KEY_0 && isCtrlDown())) {
            // Home or Ctrl+0 go back to the canvas origin at 100% zoom.
            resetView(); return true;
        }
        // Delete hovered block (respects stack lock)
        if ((key == InputConstants.KEY_DELETE || key == InputConstants.KEY_BACKSPACE) && dragging == null) {
            // Delete or backspace removes only the hovered block, leaving the blocks after it in
            // place, unless its stack is locked. Backspace reaches this point only when no text
            // field is being edited.
            BlockLayout bl = findBlockAt(lastMX, lastMY);
            if (bl != null) {
                Script.Stack st = findStack(bl.block());
                if (st != null && st.locked) return true;
                pushUndo(); bl.ownerList().remove(bl.ownerIdx()); pruneEmptyStacks();
                return true;
            }
        }
        // Escape closes through onClose, which saves and exports like the Done button.
        if (key == InputConstants.KEY_ESCAPE) { onClose(); return true; }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typed characters go to the same target the key handler edits, in the same order: search,
        // reporter parameter, then block parameter.
        if (searchFocused) { paletteSearch += event.codepointAsString(); return true; }
        if (editReporter != null && editReporterParam >= 0) {
            editReporter.params[editReporterParam] += event.codepointAsString(); return true;
        }
        if (editBlock != null && editParamIdx >= 0) {
            editBlock.params[editParamIdx] += event.codepointAsString(); return true;
        }
        return super.charTyped(event);
    }

    @Override
    public void onClose() {
        // The current view is stored in the script so it reopens at the same place.
        script.canvasOffX = canvasOffX;
        script.canvasOffY = canvasOffY;
        pruneEmptyStacks();
        // Any exception from the export is dropped so the screen still closes.
        try { ScriptIO.export(script); } catch (Exception ignored) {}
        // Triggers are re-armed for every script after the edit, then the parent screen is shown
        // again.
        ScriptLibrary.rearmAll();
        assert minecraft != null;
        minecraft.gui.setScreen(parent);
    }

    // ─── Canvas actions ───

    private void exportScript() {
        // Saves the current view with the script before writing it, as onClose does, without
        // closing.
        script.canvasOffX = canvasOffX;
        script.canvasOffY = canvasOffY;
        try { ScriptIO.export(script); } catch (Exception ignored) {}
    }

    private void testScript() {
        // Stops any running script first, then arms this script's triggers. Only stacks triggered
        // by run are queued straight away.
        ScriptInterpreter.get().stop();
        List<TriggerManager.TriggerEntry> entries = ScriptLibrary.buildTriggerEntries(script);
        if (entries.isEmpty()) return;
        TriggerManager.arm(entries);
        // Each run-triggered entry's actions are queued in order. Other triggers stay armed and
        // fire later.
        for (TriggerManager.TriggerEntry e : entries)
            if (e.trigger() == BlockType.WHEN_RUN)
                ScriptInterpreter.get().enqueue(e.flatActions());
    }

    private void beginClear() {
        // Nothing happens on an empty canvas. Otherwise the settings decide whether the confirm
        // dialog is shown first.
        if (script.stacks.isEmpty()) return;
        if (ScriptureSettings.get().confirmOnClear) confirmingClear = true;
        else doClearCanvas();
    }

    private void doClearCanvas() {
        // Snapshot first, so a clear can be undone. Editing and the dropdown are closed because
        // their target blocks are gone.
        pushUndo();
        script.stacks.clear();
        editBlock    = null; editParamIdx    = -1;
        editReporter = null; editReporterParam = -1;
        closeDropdown();
    }

    /**
     * Pans back to canvas origin 0,0 and resets zoom to 1.0.
     */
    private void resetView() { canvasOffX = 0; canvasOffY = 0; zoom = 1.0f; }

    /**
     * Removes every top-level stack with no blocks. Nested bodies are left as they are.
     */
    private void pruneEmptyStacks() { script.stacks.removeIf(st -> st.blocks.isEmpty()); }

    /**
     * The game keeps running while the editor is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    // ─── Dropdown helpers ───

    private void openDropdown(CanvasBlock b, int paramIdx, String[] opts, int x, int y) {
        // Stores the target slot, its options and the requested corner. Drawing and clicking clamp
        // that corner to the screen.
        dropBlock    = b;
        dropParamIdx = paramIdx;
        dropOptions  = opts;
        dropX        = x;
        dropY        = y;
    }

    /**
     * Clearing dropOptions is what closes the menu, because every check tests it for null.
     */
    private void closeDropdown() { dropBlock = null; dropParamIdx = -1; dropOptions = null; }

    // ─── Hit testing ───

    private SnapEdge findSnap(int mx, int my) { return nearestEdge(snapEdges, mx, my); }

    /**
     * Searches only the edges isSnapBlocked rejected, so the red marker shows the blocked spot
     * closest to the block.
     */
    private SnapEdge findBlockedSnap(int mx, int my) { return nearestEdge(blockedEdges, mx, my); }

    private SnapEdge nearestEdge(List<SnapEdge> edges, int mx, int my) {
        // Distances are measured from the dragged block's top-left corner, cursor minus grab
        // offset, not from the cursor itself.
        int bx = mx - dragOffX, by = my - dragOffY;
        SnapEdge best = null;
        int snap = ScriptureSettings.get().snapDistance;
        // The snap radius is scaled by zoom and squared, so no square root is needed. With a
        // distance of 20 at zoom 1.5 the limit is 30 * 30 = 900, so an edge 20 px right and 25 px
        // down (1025) is out of range.
        int bestD = (int)(snap * zoom) * (int)(snap * zoom);
        for (SnapEdge e : edges) {
            int dx = bx - e.sx();
            int dy = by - e.snapY();
            int d  = dx * dx + dy * dy;
            // Strictly closer edges replace the best one, so on a tie the edge recorded first
            // wins.
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    private BlockLayout findBlockAt(int mx, int my) {
        // Checked newest first. Nested blocks are recorded after their container and later stacks
        // after earlier ones, so the topmost row under the cursor wins.
        for (int i = blockLayouts.size() - 1; i >= 0; i--) {
            BlockLayout bl = blockLayouts.get(i);
            // Only the header row counts. Clicking a container's body or cap area does not hit the
            // container itself.
            if (inBox(mx, my, bl.sx(), bl.sy(), bl.sw(), zbh())) return bl;
        }
        return null;
    }

    private ParamHit findParamAt(int mx, int my) {
        int bh = zbh();
        for (int i = blockLayouts.size() - 1; i >= 0; i--) {
            BlockLayout bl = blockLayouts.get(i);
            CanvasBlock b = bl.block();
            int sx = bl.sx(), sy = bl.sy();
            // Same row band and newest-first order as the left-click slot test, so the slot
            // highlighted during a reporter drag is the one that receives the drop.
            if (my < sy + 3 || my >= sy + bh - 3) continue;
            int[] xs = paramXPositions(b, sx);
            for (int j = 0; j < b.params.length; j++) {
                // The slot extends 2 px to the left and ends 2 px short on the right.
                int sw = paramSlotWidth(b, j);
                if (mx >= xs[j] - 2 && mx < xs[j] + sw - 2)
                    return new ParamHit(b, j, xs[j], sy);
            }
        }
        return null;
    }

    // ─── Layout math ───

    private int totalH(CanvasBlock b) {
        // At zoom 1 a plain block is 26 px tall. An empty if-container is 26 + 26 + 12 = 64, and
        // adding an empty else adds 26 + 26 for 116.
        int bh = zbh(), cap = zcap();
        if (!b.isContainer()) return bh;
        int h = bh + bodyH(b.body) + cap;
        if (b.elseBody != null) h += bh + bodyH(b.elseBody);
        return h;
    }

    private int bodyH(List<CanvasBlock> seq) {
        int mb = zmb();
        // An empty or short body is raised to the minimum body height, so a body never looks
        // thinner than one row.
        if (seq.isEmpty()) return mb;
        int h = 0;
        for (CanvasBlock b : seq) h += totalH(b);
        return Math.max(mb, h);
    }

    private int totalW(CanvasBlock b) {
        int ind = zind();
        // A container is as wide as its header row or its widest inner block plus indent and 6 px,
        // whichever is larger. With empty bodies at zoom 1 that is 14 + 166 + 6 = 186.
        if (!b.isContainer()) return blockW(b);
        int innerMax = maxSeqW(b.body);
        if (b.elseBody != null) innerMax = Math.max(innerMax, maxSeqW(b.elseBody));
        return Math.max(blockW(b), ind + innerMax + 6);
    }

    private int maxSeqW(List<CanvasBlock> seq) {
        int ind = zind();
        // An empty body counts as the container width minus the indent, so an empty container
        // keeps its standard width.
        if (seq.isEmpty()) return CONTAINER_W - ind;
        int max = 0;
        for (CanvasBlock b : seq) max = Math.max(max, totalW(b));
        return max;
    }

    /** Pixel width of a block's content row (no side padding). */
    private int blockW(CanvasBlock b) {
        // A null block falls back to 140 px.
        if (b == null) return 140;
        int lw = font.width(b.type.label);
        int pw = 0;
        // Each parameter adds its reporter width or slot width plus a 3 px gap. A 40 px label with
        // slots of 24 and 38 gives 8 + 40 + 6 + 68 + 4 = 126.
        for (int i = 0; i < b.params.length; i++) {
            ReporterBlock rb = b.paramReporters[i];
            pw += (rb != null ? reporterWidth(rb) : paramSlotWidth(b, i)) + 3;
        }
        // label offset + label + gap + param slots + tail, at least 120 wide
        return Math.max(120, 8 + lw + 6 + pw + 4);
    }

    private int blockW(CanvasBlock b, BlockType type) {
        // Without a block, the width is estimated from the type: 30 px per parameter after the
        // label, at least 120.
        return b != null ? blockW(b) : Math.max(120, 8 + font.width(type.label) + 6 + type.paramCount() * 30 + 4);
    }

    private int paramSlotWidth(CanvasBlock b, int i) {
        ReporterBlock rb = b.paramReporters[i];
        // A filled slot is as wide as its reporter plus 3 px. The first Java-code parameter is
        // sized to a fixed edit label, not its text.
        if (rb != null) return reporterWidth(rb) + 3;
        if (b.type == BlockType.JAVA_CODE && i == 0) return font.width("Edit Code") + 8;
        // Text slots are at least 24 px wide. Dropdown slots get 8 more for the arrow. A 30 px
        // value with a dropdown is 38 + 8 = 46.
        return Math.max(24, font.width(b.params[i]) + 8) + (BlockType.dropdownOptions(b.type, i) != null ? 8 : 0);
    }

    private int[] paramXPositions(CanvasBlock b, int sx) {
        int[] xs = new int[b.params.length];
        // The first slot starts after an 8 px offset, the label and a 5 px gap. Each following
        // slot sits after the previous slot's width plus 3.
        int px = sx + 8 + font.width(b.type.label) + 5;
        for (int i = 0; i < b.params.length; i++) {
            xs[i] = px;
            px += paramSlotWidth(b, i) + 3;
        }
        return xs;
    }

    private int countBlocks(List<CanvasBlock> seq) {
        int n = 0;
        // Counts each block once, plus everything nested in its body and else-body, at any depth.
        for (CanvasBlock b : seq) { n++; if (b.body != null) n += countBlocks(b.body); if (b.elseBody != null) n += countBlocks(b.elseBody); }
        return n;
    }

    private CanvasBlock deepCopy(CanvasBlock src) {
        // Parameter values and the reporter tree are copied, and bodies are copied block by block,
        // so the copy shares no lists or arrays with the source.
        String[] params = Arrays.copyOf(src.params, src.params.length);
        CanvasBlock copy = new CanvasBlock(src.type, params, src.x, src.y);
        copy.disabled = src.disabled;
        if (src.paramReporters != null) {
            copy.paramReporters = new ReporterBlock[src.paramReporters.length];
            for (int i = 0; i < src.paramReporters.length; i++)
                if (src.paramReporters[i] != null)
                    copy.paramReporters[i] = deepCopyReporter(src.paramReporters[i]);
        }
        if (src.body != null) {
            copy.body = new ArrayList<>();
            for (CanvasBlock child : src.body) copy.body.add(deepCopy(child));
        }
        if (src.elseBody != null) {
            copy.elseBody = new ArrayList<>();
            for (CanvasBlock child : src.elseBody) copy.elseBody.add(deepCopy(child));
        }
        return copy;
    }

    private ReporterBlock deepCopyReporter(ReporterBlock src) {
        // Copies the parameter array and each nested reporter recursively. Slots that are null
        // stay null.
        String[] params = Arrays.copyOf(src.params, src.params.length);
        ReporterBlock copy = new ReporterBlock(src.type, params);
        if (src.paramReporters != null) {
            copy.paramReporters = new ReporterBlock[src.paramReporters.length];
            for (int i = 0; i < src.paramReporters.length; i++)
                if (src.paramReporters[i] != null)
                    copy.paramReporters[i] = deepCopyReporter(src.paramReporters[i]);
        }
        return copy;
    }

    private boolean isCtrlDown() {
        assert minecraft != null;
        Window win = minecraft.getWindow();
        // Either Control key counts. The state is read straight from the window, not from the
        // event.
        return InputConstants.isKeyDown(win, InputConstants.KEY_LCONTROL)
            || InputConstants.isKeyDown(win, InputConstants.KEY_RCONTROL);
    }

    private boolean isShiftDown() {
        assert minecraft != null;
        Window win = minecraft.getWindow();
        return InputConstants.isKeyDown(win, InputConstants.KEY_LSHIFT)
            || InputConstants.isKeyDown(win, InputConstants.KEY_RSHIFT);
    }

    // ─── Utilities ───

    private static boolean inBox(int mx, int my, int x, int y, int w, int h) {
        // Half-open box: the left and top edges are inside, the right and bottom edges are not, so
        // boxes that touch never both claim one pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Replaces the top byte with a and keeps the colour. alpha(0xFF112233, 0x80) gives 0x80112233.
     */
    private static int alpha(int color, int a) { return ((a & 0xFF) << 24) | (color & 0x00FFFFFF); }

    private static int blend(int base, int over) {
        // Mixes each channel by the overlay's alpha out of 256 and always returns an opaque
        // colour. With overlay alpha 0x30 (48), base 100 and overlay 255 give (100 * 208 + 255 *
        // 48) >> 8 = 129.
        int ba = (over >> 24) & 0xFF;
        int r  = (((base>>16)&0xFF)*(256-ba) + ((over>>16)&0xFF)*ba) >> 8;
        int gr = (((base>>8)&0xFF)*(256-ba) + ((over>>8)&0xFF)*ba)  >> 8;
        int b  = (((base)&0xFF)*(256-ba) + ((over)&0xFF)*ba)         >> 8;
        return 0xFF000000 | (r<<16) | (gr<<8) | b;
    }

    // ─── helpers ───

    private void str(GuiGraphicsExtractor g, String text, int x, int y, int color) {
        // All text in the editor is drawn through this helper, without a shadow.
        g.text(font, text, x, y, color, false);
    }

    private void computeSelection() {
        selectedStacks.clear();
        // The band is normalised so it can be dragged in any direction. Stacks are boxed in screen
        // space with the current pan and zoom.
        int rx1 = Math.min(selStartX, selEndX), ry1 = Math.min(selStartY, selEndY);
        int rx2 = Math.max(selStartX, selEndX), ry2 = Math.max(selStartY, selEndY);
        for (Script.Stack stack : script.stacks) {
            if (stack.blocks.isEmpty()) continue;
            int sx = toScreenX(stack.x), sy = toScreenY(stack.y);
            int sw = 0, sh = 0;
            for (CanvasBlock b : stack.blocks) { sw = Math.max(sw, totalW(b)); sh += totalH(b); }
            // A stack is selected when its box overlaps the band at all, not only when it is fully
            // inside.
            if (sx + sw > rx1 && sx < rx2 && sy + sh > ry1 && sy < ry2) selectedStacks.add(stack);
        }
        // A band that caught no stack leaves no active selection, so the band is no longer drawn.
        if (selectedStacks.isEmpty()) selActive = false;
    }

    private void clearSelection() {
        // Resets the band, the drag flag and the selected stacks together, so no stale highlight
        // remains.
        selActive = false; selDragging = false; selectedStacks.clear();
    }

    // GLFW key code → readable name (used for key param capture)
    private static String glfwKeyToName(int code) {
        // Letter and digit key codes equal the codes of their uppercase characters, so a cast
        // gives the character: KEY_A becomes "A".
        if (code >= InputConstants.KEY_A && code <= InputConstants.KEY_Z)
            return String.valueOf((char)code); // A-Z
        if (code >= InputConstants.KEY_0 && code <= InputConstants.KEY_9)
            return String.valueOf((char)code); // 0-9
        // Function keys are numbered from F1. KEY_F1 + 4 becomes "F5".
        if (code >= InputConstants.KEY_F1 && code <= InputConstants.KEY_F12)
            return "F" + (code - InputConstants.KEY_F1 + 1);
        return switch (code) {
            case InputConstants.KEY_SPACE      -> "SPACE";
            case InputConstants.KEY_RETURN     -> "ENTER";
            case InputConstants.KEY_TAB        -> "TAB";
            case InputConstants.KEY_DELETE     -> "DEL";
            case InputConstants.KEY_BACKSPACE  -> "BACK";
            case InputConstants.KEY_LEFT       -> "LEFT";
            case InputConstants.KEY_RIGHT      -> "RIGHT";
            case InputConstants.KEY_UP         -> "UP";
            case InputConstants.KEY_DOWN       -> "DOWN";
            case InputConstants.KEY_LSHIFT     -> "SHIFT";
            case InputConstants.KEY_RSHIFT     -> "RSHIFT";
            case InputConstants.KEY_LCONTROL   -> "CTRL";
            case InputConstants.KEY_RCONTROL   -> "RCTRL";
            case InputConstants.KEY_LALT       -> "ALT";
            case InputConstants.KEY_RALT       -> "RALT";
            // Keys not listed map to an empty name, which keyPressed treats as no capture and
            // leaves the parameter unchanged.
            default -> "";
        };
    }
}
