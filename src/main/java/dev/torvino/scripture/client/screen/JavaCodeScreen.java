/*
 * Edits Java source text stored in the block's first parameter, in a window-filling editor. The
 * constructor Base64-decodes that parameter into a list of mutable lines. Key, character and mouse
 * handlers then edit those lines and move a cursor and a selection anchor. Each frame, the render
 * method clamps scrolling, tokenizes the visible lines for colouring, and draws the gutter,
 * cursor, scrollbar, footer and context menu. Edits push whole-document snapshots onto an undo
 * stack and drop cached block-comment states from the changed line onward. Saving joins the lines,
 * re-encodes them into the same parameter and returns to the parent screen; cancelling returns
 * without writing.
 */
package dev.torvino.scripture.client.screen;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Large Java code editor with syntax highlighting, undo/redo,
 * selection, clipboard, auto-indent, auto-close brackets,
 * line numbers, and context menu.
 */
public class JavaCodeScreen extends Screen {

    // ── Palette ───────────────────────────────────────────────────────────────
    private static final int C_BG        = 0xFF0D1117;
    private static final int C_HEADER    = 0xFF010409;
    private static final int C_GUTTER    = 0xFF010409;
    private static final int C_LINHL     = 0xFF1C2128;
    private static final int C_SEL       = 0x4469A3F2;
    private static final int C_BORDER    = 0xFF30363D;
    private static final int C_TEXT      = 0xFFE6EDF3;
    private static final int C_DIM       = 0xFF8B949E;
    private static final int C_CURSOR    = 0xFFE6EDF3;
    private static final int C_GUT_N     = 0xFF484F58;
    private static final int C_GUT_ACT   = 0xFFCDD9E5;
    private static final int C_SAVE      = 0xFF238636;
    private static final int C_CANCEL    = 0xFF21262D;

    private static final int S_KW    = 0xFFFF7B72;
    private static final int S_CTRL  = 0xFFFF7B72;
    private static final int S_TYPE  = 0xFF79C0FF;
    private static final int S_STR   = 0xFFA5D6FF;
    private static final int S_NUM   = 0xFFF2CC60;
    private static final int S_CMT   = 0xFF8B949E;
    private static final int S_METHOD= 0xFFD2A8FF;
    private static final int S_ANNOT = 0xFFF0883E;
    private static final int S_OP    = 0xFFFF7B72;
    private static final int S_CLASS = 0xFF79C0FF;

    // ── Layout ────────────────────────────────────────────────────────────────
    private static final int LINE_H   = 11;  // fixed line height
    /**
     * Width in pixels of the line-number gutter; the code text starts PAD pixels to its right.
     */
    private static final int GUTTER   = 36;
    private static final int PAD      = 6;
    private static final int HDR_H    = 24;
    private static final int FTR_H    = 22;
    private static final int SB_H     = 8; // horizontal scrollbar height

    // Recomputed at render time so editor fills window on resize/fullscreen.
    private int px()    { return 16; }
    private int py()    { return 16; }
    /**
     * The panel is inset 16 pixels on every side, so its width and height are the window's minus
     * 32.
     */
    private int pw()    { return width - 32; }
    private int ph()    { return height - 32; }
    private int codeY() { return py() + HDR_H; }
    /**
     * The code area gets whatever height the header, footer and scrollbar leave; e.g. a window 300
     * high gives 268 − 24 − 22 − 8 = 214 pixels.
     */
    private int codeH() { return ph() - HDR_H - FTR_H - SB_H; }
    private int codeX() { return px() + GUTTER + PAD; }
    private int codeW() { return pw() - GUTTER - PAD - 4; }
    /**
     * With 214 pixels this is 214 / 11 = 19 whole lines; the max keeps at least one, so paging and
     * the render loop never work with zero lines in a tiny window.
     */
    private int visLines() { return Math.max(1, codeH() / LINE_H); }

    /**
     * tokenize checks these word sets in a fixed order, so a word's colour comes from the first
     * set that contains it.
     */
    private static final Set<String> KW_CTRL = Set.of("if","else","for","while","do","switch","case",
        "break","continue","return","throw","try","catch","finally","yield");
    private static final Set<String> KW_DECL = Set.of("class","interface","enum","record","abstract",
        "final","static","public","private","protected","native","synchronized","transient","volatile",
        "strictfp","sealed","permits","default","new","import","package","extends","implements",
        "instanceof","super","this","void","var","throws","assert","goto","const");
    private static final Set<String> KW_LIT  = Set.of("true","false","null");
    private static final Set<String> KW_PRIM = Set.of("boolean","byte","char","double","float",
        "int","long","short");
    /**
     * Operators are at most three characters long; tokenize tries three, then two, then one
     * character, so ">>>" wins over ">>" and ">".
     */
    private static final Set<String> OPERATORS = Set.of(
        "+","-","*","/","%","=","==","!=","<",">","<=",">=","&&","||","!",
        "&","|","^","~","<<",">>",">>>","->","::","?",":");

    /**
     * Its params[0] holds the Base64 source; it is read in the constructor and written only by
     * save.
     */
    private final CanvasBlock block;
    /**
     * Both save and cancel return to this screen.
     */
    private final Screen parent;

    // ── State ─────────────────────────────────────────────────────────────────
    private final List<StringBuilder> lines = new ArrayList<>();
    /**
     * The column is a character index into the line, from 0 up to and including the line length.
     */
    private int curLine, curCol;
    /**
     * -1 means no anchor; an anchor equal to the cursor also counts as no selection.
     */
    private int selLine=-1, selCol=-1; // anchor
    /**
     * Index of the first line shown at the top of the code area.
     */
    private int scrollLine = 0;
    /**
     * Horizontal pixel offset subtracted from every code x position.
     */
    private int scrollX    = 0;
    private boolean followCursor = true; // the wheel scrolls freely until the next key, char or left click

    // Undo / redo
    private record State(List<String> ls, int cl, int cc, int sl, int sc) {}
    private final Deque<State> undoStack = new ArrayDeque<>();
    private final Deque<State> redoStack = new ArrayDeque<>();
    /**
     * Counts characters typed since the last undo push; reaching 20 forces a new push, so long
     * runs of typing undo in chunks rather than one key at a time.
     */
    private int charsSinceSnap = 0;

    private final List<Boolean> blkEnd = new ArrayList<>();

    // ── Context menu ─────────────────────────────────────────────────────────
    private boolean ctxVisible = false;
    /**
     * Where the right-click happened; drawing and hit-testing clamp the menu inside the window.
     */
    private int     ctxX, ctxY;
    /**
     * Start time of the menu's entrance animation.
     */
    private long    ctxOpenNanos = 0;
    /**
     * Null entries are separators. drawCtxMenu and handleCtxClick both lay out rows from this one
     * array, so clicks land on the row that is drawn.
     */
    private static final String[] CTX_ITEMS = {
        "Undo","Redo",null,"Cut","Copy","Paste","Select All",null,
        "Duplicate Line","Toggle Comment"
    };

    /**
     * Set by a left click in the code area and cleared on any button release; only while set do
     * drags extend the selection.
     */
    private boolean mouseDragging = false;
    /**
     * Creation time, used for the open fade-in.
     */
    private final long openNanos = System.nanoTime();

    /**
     * The text is decoded as Base64 UTF-8; if decoding throws, the raw string is used as is, and a
     * blank parameter gives an empty document.
     */
    public JavaCodeScreen(CanvasBlock block, Screen parent) {
        super(Component.literal("Java Code Editor"));
        this.block  = block;
        this.parent = parent;

        String raw = block.params[0];
        String code = "";
        if (!raw.isBlank()) {
            try { code = new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8); }
            catch (Exception ignored) { code = raw; }
        }
        // The -1 limit keeps trailing empty pieces, so "a\n" becomes two lines and the final
        // newline survives a save.
        for (String l : code.split("\n", -1)) lines.add(new StringBuilder(l));
        if (lines.isEmpty()) lines.add(new StringBuilder());
        // The cursor starts at the end of the last line.
        curLine = lines.size() - 1;
        curCol  = lines.get(curLine).length();
    }

    /**
     * Returning false keeps the game running while the editor is open.
     */
    public boolean isPauseScreen() { return false; }

    /**
     * Drawing follows a fixed order. First the background and header, then the clipped code lines
     * and caret. Next come the unclipped separator, scrollbar and footer, then widgets from super
     * and the context menu. The fade overlay goes last, on top of everything.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // All coordinates derived from live window size so fullscreen fills correctly.
        int px = px(), py = py(), pw = pw(), ph = ph();
        int cy = codeY(), ch = codeH();

        g.fill(px, py, px+pw, py+ph, C_BG);
        g.outline(px, py, pw, ph, C_BORDER);

        // Header
        g.fill(px, py, px+pw, py+HDR_H, C_HEADER);
        g.fill(px, py+HDR_H-1, px+pw, py+HDR_H, C_BORDER);
        g.text(font, "Java Code Editor", px+8, py+8, C_TEXT, false);
        String tip = "vars  •  return \"val\";  •  _out.put(\"k\",v);  •  Ctrl+S save";
        g.text(font, tip, px+pw-font.width(tip)-8, py+8, C_DIM, false);

        // Clip code area so lines never bleed into footer
        g.enableScissor(px, cy, px+pw, cy+ch);

        // Runs before any line is drawn, so when the view follows the cursor the cursor is already
        // visible in this frame.
        clampScroll();
        int vis = visLines();
        // The cache only needs to reach the last visible line; e.g. scrollLine 40 with 19 visible
        // lines in a 50-line file fills it through index min(59, 50) − 1 = 49.
        ensureBlkEnd(Math.min(scrollLine + vis, lines.size()) - 1);

        // Pre-compute block-comment state for first visible line
        boolean[] startBlk = new boolean[vis+1];
        // Only the first visible line's start state comes from the cache; each later line's start
        // is computed from the previous line during the loop.
        startBlk[0] = scrollLine > 0
            && scrollLine-1 < blkEnd.size()
            && blkEnd.get(scrollLine-1);

        for (int i = 0; i < vis; i++) {
            int li = scrollLine + i;
            if (li >= lines.size()) break;
            int lineY  = cy + i*LINE_H;
            String line = lines.get(li).toString();

            // Current-line highlight
            if (li == curLine && !hasSelection())
                g.fill(px, lineY, px+pw, lineY+LINE_H, C_LINHL);

            // The selection tint is drawn before the text, so the glyphs sit on top of it.
            drawLineSelection(g, li, i, lineY, line);

            // Gutter
            g.fill(px, lineY, px+GUTTER, lineY+LINE_H, C_GUTTER);
            String num = String.valueOf(li+1);
            int numColor = (li == curLine) ? C_GUT_ACT : C_GUT_N;
            // Line numbers are right-aligned 4 pixels inside the gutter, and the cursor's line
            // gets the brighter colour.
            g.text(font, num, px+GUTTER-font.width(num)-4, lineY+2, numColor, false);

            // Syntax-coloured token line
            drawCodeLine(g, line, startBlk[i], lineY);

            // The array has vis+1 slots, so storing the state after the last visible line stays in
            // range.
            if (i+1 <= vis)
                startBlk[i+1] = computeEndsInBlock(line, startBlk[i]);
        }

        // Cursor — drawn inline while scissor is still active so it's clipped correctly
        drawCursor(g, cy, vis);

        g.disableScissor();

        // Gutter/code separator — drawn after scissor so it's always fully visible
        g.fill(px+GUTTER, cy, px+GUTTER+1, cy+ch, C_BORDER);

        // Horizontal scrollbar
        drawHScrollbar(g, px, cy+ch, pw);

        // Footer
        int fy = py + ph - FTR_H;
        g.fill(px, fy, px+pw, py+ph, C_HEADER);
        g.fill(px, fy, px+pw, fy+1, C_BORDER);

        // Cursor position + selection info
        String status = "Ln "+(curLine+1)+", Col "+(curCol+1);
        if (hasSelection()) {
            // The count is taken from selectedText, so each line break inside the selection counts
            // as one character.
            int selChars = selectedText().length();
            status += "  [" + selChars + " selected]";
        }
        g.text(font, status, px+8, fy+7, C_DIM, false);

        // Hint
        String hints = "Ctrl+Z undo  Ctrl+/ comment  Ctrl+D dup  Tab indent";
        g.text(font, hints, px+pw/2-font.width(hints)/2, fy+7, C_DIM, false);

        // Buttons
        int bw=80, bh=14, bpy=fy+4;
        // Cancel sits 6 pixels from the right edge and Save 4 pixels to its left. mouseClicked
        // repeats this geometry for hit-testing, so the two must change together.
        int cancelX = px+pw-bw-6;
        int saveX   = cancelX-bw-4;
        boolean hSave   = mx>=saveX   && mx<saveX+bw   && my>=bpy && my<bpy+bh;
        boolean hCancel = mx>=cancelX && mx<cancelX+bw  && my>=bpy && my<bpy+bh;
        g.fill(saveX, bpy, saveX+bw, bpy+bh, hSave ? 0xFF2EA043 : C_SAVE);
        g.fill(cancelX, bpy, cancelX+bw, bpy+bh, hCancel ? 0xFF30363D : C_CANCEL);
        g.outline(saveX, bpy, bw, bh, hSave ? 0xFF3FB950 : C_SAVE);
        g.outline(cancelX, bpy, bw, bh, C_BORDER);
        g.centeredText(font, "Save (Ctrl+S)", saveX+bw/2, bpy+3, C_TEXT);
        g.centeredText(font, "Cancel (Esc)", cancelX+bw/2, bpy+3, C_DIM);

        super.extractRenderState(g, mx, my, delta);

        // Context menu is rendered after super so it sits on top of everything
        if (ctxVisible) drawCtxMenu(g, mx, my);

        // ── Open transition: fade in from the background colour over 180 ms ───
        float openT = Anim.easeOut(Anim.progress(openNanos, 180f));
        // While the eased progress is below 1, a background-coloured overlay covers the window
        // with falling alpha; e.g. at 0.75 the alpha is (int)(0.25 × 255) = 63.
        if (openT < 1f) {
            int fadeA = (int)((1f - openT) * 255);
            g.fill(0, 0, width, height, (fadeA << 24) | 0x0D1117);
        }
    }

    // ── Context menu ─────────────────────────────────────────────────────────

    private void drawCtxMenu(GuiGraphicsExtractor g, int mx, int my) {
        // These sizes must match handleCtxClick: 13-pixel rows, 5-pixel separators and 4-pixel
        // padding.
        int optH = 13, pad = 4, sep = 5;
        int dw = 0;
        // The width is the widest label plus 28 pixels; e.g. if no label is wider than 60, the
        // menu is 88 wide.
        for (String s : CTX_ITEMS) if (s != null) dw = Math.max(dw, font.width(s)+28);

        // Eight items of 13, two separators of 5 and 8 pixels of padding give a height of 122.
        int dh = pad*2;
        for (String s : CTX_ITEMS) dh += (s == null) ? sep : optH;
        // Clamped so the menu stays at least 4 pixels inside the right and bottom window edges.
        int dx = Math.min(ctxX, width-dw-4);
        int dy = Math.min(ctxY, height-dh-4);

        // ── Entrance animation: fade + slide over 120 ms ──────────────────────
        float t      = Anim.easeOut(Anim.progress(ctxOpenNanos, 120f));
        int   fadeA  = (int)(t * 255);
        // Slide: menu starts 5px below its final position and moves up
        int   slideY = (int)((1f - t) * 5);
        // Every colour goes through alpha with the same fade value, so the box, border and text
        // appear together.
        g.fill(dx, dy+slideY, dx+dw, dy+slideY+dh, alpha(0xFF161B22, fadeA));
        g.outline(dx, dy+slideY, dw, dh, alpha(C_BORDER, fadeA));

        int ry = dy+slideY+pad;
        for (String item : CTX_ITEMS) {
            // A separator is a 1-pixel line in the middle of its 5-pixel gap.
            if (item == null) {
                g.fill(dx+4, ry+sep/2, dx+dw-4, ry+sep/2+1, alpha(C_BORDER, fadeA));
                ry += sep; continue;
            }
            boolean hov = inBox(mx, my, dx, ry, dw, optH);
            // Disabled items are drawn dim and get no hover fill; handleCtxClick uses the same
            // test, so they also ignore clicks.
            boolean dim = isCtxItemDim(item);
            if (hov && !dim) g.fill(dx+1, ry, dx+dw-1, ry+optH, alpha(C_CANCEL, fadeA));
            g.text(font, "  "+item, dx+4, ry+(optH-8)/2, alpha(dim ? C_DIM : C_TEXT, fadeA), false);
            String hint = ctxHint(item);
            if (hint != null)
                g.text(font, hint, dx+dw-font.width(hint)-6, ry+(optH-8)/2, alpha(C_DIM, fadeA), false);
            ry += optH;
        }
    }

    /**
     * Items are disabled when their stack is empty, or, for Cut and Copy, when there is no
     * selection.
     */
    private boolean isCtxItemDim(String item) {
        return switch (item) {
            case "Undo"  -> undoStack.isEmpty();
            case "Redo"  -> redoStack.isEmpty();
            case "Cut", "Copy" -> !hasSelection();
            default -> false;
        };
    }

    /**
     * The hints name the same shortcuts that keyPressed binds.
     */
    private String ctxHint(String item) {
        return switch (item) {
            case "Undo"             -> "Ctrl+Z";
            case "Redo"             -> "Ctrl+Y";
            case "Cut"              -> "Ctrl+X";
            case "Copy"             -> "Ctrl+C";
            case "Paste"            -> "Ctrl+V";
            case "Select All"       -> "Ctrl+A";
            case "Duplicate Line"   -> "Ctrl+D";
            case "Toggle Comment"   -> "Ctrl+/";
            default -> null;
        };
    }

    /**
     * Half-open rectangle: the right and bottom edges are outside.
     */
    private boolean inBox(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x+w && my >= y && my < y+h;
    }

    /** Apply an opacity (0-255) to an ARGB colour, preserving the RGB channels. */
    private static int alpha(int color, int a) {
        // Any existing alpha is replaced, not multiplied; callers pass values from 0 to 255.
        return (color & 0x00FFFFFF) | (a << 24);
    }

    // ── Selection highlight ───────────────────────────────────────────────────

    private void drawLineSelection(GuiGraphicsExtractor g, int li, int vi, int lineY, String lineStr) {
        // Nothing is drawn unless this line lies between the selection's start and end lines.
        if (!hasSelection()) return;
        int[] s = selStart(), e = selEnd();
        if (li < s[0] || li > e[0]) return;

        int cx     = codeX();
        // A selection that runs to a line's end is drawn 4 pixels past the text, so even an empty
        // selected line shows a sliver.
        int fullEnd = cx + font.width(lineStr) + 4 - scrollX;

        // Columns are capped at the line length before substring, and x positions come from the
        // measured prefix width minus the scroll.
        if (s[0] == e[0]) {
            // single-line selection
            int x0 = cx + font.width(lineStr.substring(0, Math.min(s[1], lineStr.length()))) - scrollX;
            int x1 = cx + font.width(lineStr.substring(0, Math.min(e[1], lineStr.length()))) - scrollX;
            g.fill(x0, lineY, x1, lineY+LINE_H, C_SEL);
        } else if (li == s[0]) {
            int x0 = cx + font.width(lineStr.substring(0, Math.min(s[1], lineStr.length()))) - scrollX;
            g.fill(x0, lineY, fullEnd, lineY+LINE_H, C_SEL);
        } else if (li == e[0]) {
            int x1 = cx + font.width(lineStr.substring(0, Math.min(e[1], lineStr.length()))) - scrollX;
            // Lines after the first start the tint PAD pixels left of the text, right at the
            // gutter edge.
            g.fill(cx - PAD, lineY, x1, lineY+LINE_H, C_SEL);
        } else {
            g.fill(cx - PAD, lineY, fullEnd, lineY+LINE_H, C_SEL);
        }
    }

    // ── Syntax highlighting ───────────────────────────────────────────────────

    private void drawCodeLine(GuiGraphicsExtractor g, String lineStr, boolean startInBlock, int lineY) {
        // Spans are drawn left to right, each starting where the previous one's measured width
        // ended; scrollX shifts the whole line left.
        int x = codeX() - scrollX;
        for (Span sp : tokenize(lineStr, startInBlock)) {
            g.text(font, sp.text, x, lineY+2, sp.color, false);
            x += font.width(sp.text);
        }
    }

    // Cursor blink
    private void drawCursor(GuiGraphicsExtractor g, int codeAreaY, int vis) {
        // The caret is hidden while a selection exists.
        if (hasSelection()) return;
        // It shows during even 530 ms periods of the wall clock, giving a blink cycle of about a
        // second.
        if ((System.currentTimeMillis() / 530) % 2 != 0) return;
        int vi = curLine - scrollLine;
        // No caret is drawn when the cursor line is scrolled out of view.
        if (vi < 0 || vi >= vis) return;
        // curCol must not exceed the line length here; the editing and movement methods keep it in
        // range.
        String before = lines.get(curLine).substring(0, curCol);
        int cx = codeX() + font.width(before) - scrollX;
        int lineY = codeAreaY + vi*LINE_H;
        g.fill(cx, lineY+1, cx+1, lineY+LINE_H-1, C_CURSOR);
    }

    // Horizontal scrollbar
    private void drawHScrollbar(GuiGraphicsExtractor g, int px, int sbY, int pw) {
        // Every line is measured each frame to find the widest.
        int maxLineW = 0;
        for (StringBuilder l : lines) maxLineW = Math.max(maxLineW, font.width(l.toString()));
        int viewW = codeW();
        // When everything fits, the horizontal scroll is reset to 0 and no bar is drawn. The code
        // lines were already drawn this frame, so the reset shows from the next frame.
        if (maxLineW <= viewW) { scrollX = 0; return; }
        g.fill(px+GUTTER, sbY, px+pw, sbY+SB_H, C_HEADER);
        int trackW = pw - GUTTER;
        // Thumb width is proportional to the visible fraction, with a minimum of 20 pixels; e.g. a
        // 400 track, a 350 view and a 700-pixel widest line give 400 × 350 / 700 = 200.
        int thumbW = Math.max(20, trackW * viewW / Math.max(1, maxLineW));
        // The thumb maps scrollX from 0..maxLineW−viewW onto 0..trackW−thumbW; with those numbers,
        // scrollX 175 gives (400 − 200) × 175 / 350 = 100. The long cast keeps the product from
        // overflowing int.
        int thumbX = (int)((long)(trackW - thumbW) * scrollX / Math.max(1, maxLineW - viewW));
        g.fill(px+GUTTER+thumbX, sbY+2, px+GUTTER+thumbX+thumbW, sbY+SB_H-2, C_DIM);
    }

    // ── Tokenizer ─────────────────────────────────────────────────────────────

    private record Span(String text, int color) {}

    private List<Span> tokenize(String line, boolean inBlock) {
        List<Span> out = new ArrayList<>();
        int i = 0, n = line.length();
        while (i < n) {
            if (inBlock) {
                int end = line.indexOf("*/", i);
                if (end >= 0) {
                    out.add(new Span(line.substring(i, end+2), S_CMT));
                    i=end+2; inBlock=false; continue;
                } else { out.add(new Span(line.substring(i), S_CMT)); break; }
            }
            char c = line.charAt(i);
            // A // comment colours the rest of the line.
            if (c=='/' && i+1<n && line.charAt(i+1)=='/') { out.add(new Span(line.substring(i), S_CMT)); break; }
            if (c=='/' && i+1<n && line.charAt(i+1)=='*') {
                int end=line.indexOf("*/",i+2);
                if (end>=0) { out.add(new Span(line.substring(i,end+2),S_CMT)); i=end+2; }
                else { out.add(new Span(line.substring(i),S_CMT)); break; }
                continue;
            }
            // String and char literals share scanQuoted, which returns the index just after the
            // literal.
            if (c=='"') { i=scanQuoted(line,i,'"',out); continue; }
            if (c=='\''){ i=scanQuoted(line,i,'\'',out); continue; }
            // @ counts as an annotation only when a letter follows, so a lone @ falls through to
            // plain text.
            if (c=='@' && i+1<n && Character.isLetter(line.charAt(i+1))) {
                int j=i+1;
                while (j<n && (Character.isLetterOrDigit(line.charAt(j))||line.charAt(j)=='_')) j++;
                out.add(new Span(line.substring(i,j),S_ANNOT)); i=j; continue;
            }
            // A number starts with a digit, or a dot followed by a digit, so ".5" is a number but
            // a member-access dot is not.
            if (Character.isDigit(c)||(c=='.'&&i+1<n&&Character.isDigit(line.charAt(i+1)))) {
                int j=i;
                // A hex or binary prefix consumes the 0x or 0b and then only digits of that base
                // plus underscores; e.g. 0xFF_A0 is a single span.
                if (c=='0'&&i+1<n&&(line.charAt(i+1)=='x'||line.charAt(i+1)=='X'))
                    { j+=2; while(j<n&&"0123456789abcdefABCDEF_".indexOf(line.charAt(j))>=0) j++; }
                else if (c=='0'&&i+1<n&&(line.charAt(i+1)=='b'||line.charAt(i+1)=='B'))
                    { j+=2; while(j<n&&"01_".indexOf(line.charAt(j))>=0) j++; }
                else {
                    while(j<n&&(Character.isDigit(line.charAt(j))||line.charAt(j)=='.'||line.charAt(j)=='_')) j++;
                    // After the digits, dots and underscores come an optional exponent with sign
                    // and then one type suffix, so 1.5e-3f forms a single span.
                    if(j<n&&"eE".indexOf(line.charAt(j))>=0){j++;if(j<n&&"+-".indexOf(line.charAt(j))>=0)j++;while(j<n&&Character.isDigit(line.charAt(j)))j++;}
                    if(j<n&&"fFdDlL".indexOf(line.charAt(j))>=0)j++;
                }
                out.add(new Span(line.substring(i,j),S_NUM)); i=j; continue;
            }
            if (Character.isLetter(c)||c=='_') {
                // Spaces after the word are skipped when looking for '(', so "foo (" still counts
                // as a call.
                int j=i; while(j<n&&(Character.isLetterOrDigit(line.charAt(j))||line.charAt(j)=='_'))j++;
                String word=line.substring(i,j);
                int k=j; while(k<n&&line.charAt(k)==' ')k++;
                boolean isCall=k<n&&line.charAt(k)=='(';
                int color;
                // Keyword sets are checked before the call and capitalisation tests, so "if ("
                // stays a control keyword, while "String(" is coloured as a method rather than a
                // class.
                if (KW_CTRL.contains(word))  color=S_CTRL;
                else if (KW_DECL.contains(word)) color=S_KW;
                else if (KW_LIT.contains(word))  color=S_TYPE;
                else if (KW_PRIM.contains(word)) color=S_TYPE;
                else if (isCall)   color=S_METHOD;
                else if (Character.isUpperCase(c)) color=S_CLASS;
                else color=C_TEXT;
                out.add(new Span(word,color)); i=j; continue;
            }
            // Two- and three-character lookaheads are built only when enough characters remain,
            // and the longest operator match is taken first.
            String op2=i+1<n?line.substring(i,i+2):"",op3=i+2<n?line.substring(i,i+3):"";
            if(!op3.isEmpty()&&OPERATORS.contains(op3)){out.add(new Span(op3,S_OP));i+=3;continue;}
            if(!op2.isEmpty()&&OPERATORS.contains(op2)){out.add(new Span(op2,S_OP));i+=2;continue;}
            if(OPERATORS.contains(String.valueOf(c))){out.add(new Span(String.valueOf(c),S_OP));i++;continue;}
            // Anything else, such as whitespace, brackets, dots and separators, becomes a
            // one-character plain span.
            out.add(new Span(String.valueOf(c),C_TEXT)); i++;
        }
        return out;
    }

    /**
     * A backslash skips the next character, so an escaped delimiter does not end the literal, and
     * an unclosed literal runs to the end of the line; e.g. "a\"b" with its quotes is one
     * 6-character span.
     */
    private int scanQuoted(String line,int start,char delim,List<Span> out){
        int j=start+1,n=line.length();
        while(j<n){char c=line.charAt(j);if(c=='\\'){j+=2;continue;}if(c==delim){j++;break;}j++;}
        if(j>n)j=n; // a trailing backslash steps past the end of the line
        out.add(new Span(line.substring(start,j),S_STR)); return j;
    }

    private boolean computeEndsInBlock(String line,boolean startIn){
        boolean in=startIn; int i=0,n=line.length();
        while(i<n){
            if(!in&&i+1<n&&line.charAt(i)=='/'&&line.charAt(i+1)=='*'){in=true;i+=2;continue;}
            if(in&&i+1<n&&line.charAt(i)=='*'&&line.charAt(i+1)=='/'){in=false;i+=2;continue;}
            if(!in&&i+1<n&&line.charAt(i)=='/'&&line.charAt(i+1)=='/')break;
            // The inner loop stops on the closing quote, which the i++ below then steps over; a
            // backslash makes it skip the escaped character.
            if(!in&&line.charAt(i)=='"'){i++;while(i<n&&line.charAt(i)!='"'){if(line.charAt(i)=='\\')i++;i++;}}
            i++;
        }
        return in;
    }

    /**
     * Extends the cache one line at a time, each entry seeded by the previous entry's result, and
     * stops at upTo or at the last line; a negative upTo does nothing.
     */
    private void ensureBlkEnd(int upTo){
        if(upTo<0)return;
        while(blkEnd.size()<=upTo&&blkEnd.size()<lines.size()){
            int idx=blkEnd.size(); boolean prev=idx>0?blkEnd.get(idx-1):false;
            blkEnd.add(computeEndsInBlock(lines.get(idx).toString(),prev));
        }
    }
    /**
     * Drops every entry from lineIdx onward, because each later entry depends on all the entries
     * before it.
     */
    private void invalidateBlkFrom(int lineIdx){while(blkEnd.size()>lineIdx)blkEnd.remove(blkEnd.size()-1);}

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key  = event.key();
        int mods = event.modifiers();
        boolean ctrl  = (mods & 2) != 0; // control modifier
        boolean shift = (mods & 1) != 0; // shift modifier
        // Any key press returns the view to following the cursor, even a key that falls through to
        // super.
        followCursor = true;

        // Letter cases without Ctrl return false without calling super, which leaves typing those
        // letters to charTyped.
        switch (key) {
            case 83        -> { if (ctrl) { save(); return true; } return false; }          // S
            case 256       -> {                                                           // Escape
                // Escape first closes an open context menu; only a second Escape leaves the
                // editor, and leaving this way discards edits.
                if (ctxVisible) { ctxVisible = false; return true; }
                cancel(); return true;
            }
            // Ctrl+Shift+Z redoes, just like Ctrl+Y.
            case 90        -> { if (ctrl) { if (shift) doRedo(); else doUndo(); return true; } return false; } // Z
            case 89        -> { if (ctrl) { doRedo(); return true; } return false; }        // Y
            case 67        -> { if (ctrl) { doCopy(); return true; } return false; }        // C
            case 88        -> { if (ctrl) { doCut(); return true; } return false; }         // X
            case 86        -> { if (ctrl) { doPaste(); return true; } return false; }       // V
            case 65        -> { if (ctrl) { selectAll(); return true; } return false; }     // A
            case 68        -> { if (ctrl) { duplicateLine(); return true; } return false; } // D
            case 47, 191
                           -> { if (ctrl) { toggleComment(); return true; } return false; } // slash
            case 257, 335  -> { doEnter(); return true; }                                 // Enter, keypad Enter
            case 259       -> { doBackspace(); return true; }                             // Backspace
            case 261       -> { doDelete(); return true; }                                // Delete
            case 258       -> { doTab(shift); return true; }                              // Tab
            // Ctrl with Left or Right moves by word; Up, Down and the paging keys ignore Ctrl.
            case 263       -> { moveCursor(-1, 0, shift, ctrl); return true; }            // Left
            case 262       -> { moveCursor(1, 0, shift, ctrl); return true; }             // Right
            case 265       -> { moveCursor(0, -1, shift, false); return true; }           // Up
            case 264       -> { moveCursor(0, 1, shift, false); return true; }            // Down
            // Paging moves by one screenful of lines, and the cursor is clamped to the first or
            // last line.
            case 266       -> { moveCursor(0, -visLines(), shift, false); return true; }  // Page Up
            case 267       -> { moveCursor(0, visLines(), shift, false); return true; }   // Page Down
            case 268       -> {                                                           // Home
                if (ctrl) moveCursorTo(0, 0, shift);
                else {
                    // From past the indentation, Home jumps to the first non-space column;
                    // otherwise it goes to column 0. E.g. with 8 leading spaces, column 12 goes to
                    // 8 and column 8 goes to 0.
                    int indent = leadingSpaces(curLine);
                    int target = curCol > indent ? indent : 0;
                    moveCursorTo(curLine, target, shift);
                }
                return true;
            }
            case 269       -> {                                                           // End
                // Ctrl+End goes to the end of the last line rather than the current one.
                int end = ctrl ? lines.size()-1 : curLine;
                int col = ctrl ? lines.get(end).length() : lines.get(curLine).length();
                moveCursorTo(end, col, shift);
                return true;
            }
        }
        // Keys not bound here go to the default screen handling.
        return super.keyPressed(event);
    }

    /**
     * Handles printable input. It replaces any selection, steps over a matching closer already at
     * the cursor, auto-closes brackets and quotes, and counts characters toward the next undo
     * push.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        String ch = event.codepointAsString();
        // Code points below 32 are consumed before any snapshot, so they never create undo entries
        // or change the scroll mode.
        if (ch.codePointAt(0) < 32) return true; // control chars handled in keyPressed
        followCursor = true;
        // Any snapshot taken here comes before the selection is deleted, so it still holds the
        // selected text.
        snapshot("char");
        if (hasSelection()) deleteSelection();

        // Auto-close brackets
        String close = switch (ch) {
            case "(" -> ")"; case "[" -> "]"; case "{" -> "}";
            case "\"" -> "\""; case "'" -> "'";
            default -> null;
        };
        // Skip over closing bracket if we type it and it's already there
        if (ch.equals(")") || ch.equals("]") || ch.equals("}") || ch.equals("\"") || ch.equals("'")) {
            // E.g. typing ( gives (|), and typing ) next just moves past the existing ). The check
            // runs before auto-close, so typing a quote in front of an existing quote steps over
            // it instead of inserting a pair.
            StringBuilder cl = curLine();
            if (curCol < cl.length() && String.valueOf(cl.charAt(curCol)).equals(ch)) {
                curCol++;
                // The step-over still counts toward the 20-character threshold.
                charsSinceSnap++;
                return true;
            }
        }

        rawInsert(ch);
        if (close != null) {
            rawInsert(close);
            // The cursor steps back one so it sits between the pair; a bracket typed over a
            // selection replaces the selection rather than wrapping it.
            curCol--; // place cursor between bracket pair
        }
        charsSinceSnap++;
        // After 20 counted characters, the state including this character is pushed, redo history
        // is dropped and the count restarts.
        if (charsSinceSnap >= 20) { undoStack.push(snap()); redoStack.clear(); charsSinceSnap = 0; }
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int mx=(int)event.x(), my=(int)event.y();
        int fy=py()+ph()-FTR_H, bw=80, bh=14, bpy=fy+4;
        int cancelX=px()+pw()-bw-6, saveX=cancelX-bw-4;

        // A left click anywhere returns the view to following the cursor.
        if (event.button()==0) {
            followCursor = true;
            // Footer buttons
            if (my>=bpy&&my<bpy+bh) {
                if (mx>=saveX&&mx<saveX+bw)     { save();   return true; }
                if (mx>=cancelX&&mx<cancelX+bw) { cancel(); return true; }
            }
            // Context menu click
            if (ctxVisible) {
                // Any left click closes an open menu. A click on an enabled item runs it and stops
                // there; any other click carries on to the code-area handling below.
                boolean hitCtx = handleCtxClick(mx, my);
                ctxVisible = false;
                if (hitCtx) return true;
            }
        }

        // Right-click context menu
        if (event.button()==1&&mx>=px()&&mx<px()+pw()&&my>=codeY()&&my<codeY()+codeH()) {
            // Right-clicks open the menu only inside the code area; the stored point is clamped
            // when the menu is drawn, and the animation restarts.
            ctxX=mx; ctxY=my; ctxVisible=true; ctxOpenNanos=System.nanoTime(); return true;
        }

        // Left-click in code area
        if (event.button()==0&&mx>=px()&&mx<px()+pw()&&my>=codeY()&&my<codeY()+codeH()) {
            // The row is the scroll offset plus the y offset in whole line heights, clamped to
            // existing lines; e.g. 30 pixels below the code top with scrollLine 10 gives 10 + 30 /
            // 11 = 12.
            int clickLine = scrollLine + (my - codeY()) / LINE_H;
            clickLine = Math.max(0, Math.min(lines.size()-1, clickLine));
            int clickCol = colFromX(clickLine, mx);

            // Shift is read from the live keyboard state. A shift-click keeps an existing anchor
            // or sets one at the old cursor position; a plain click clears the anchor.
            boolean shift = event.button()==0 && isShiftDown();
            if (!shift) { selLine=-1; selCol=-1; }
            else if (!hasSelection()) { selLine=curLine; selCol=curCol; }
            curLine=clickLine; curCol=clickCol;
            mouseDragging=true;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // A drag that began in the code area moves the cursor with the pointer. The first move
        // sets the anchor at the cursor if none exists, so the selection spans from the click
        // point; pointer positions outside the text clamp to the first or last line.
        if (mouseDragging && event.button()==0) {
            int mx=(int)event.x(), my=(int)event.y();
            int clickLine = scrollLine + (my - codeY()) / LINE_H;
            clickLine = Math.max(0, Math.min(lines.size()-1, clickLine));
            int clickCol = colFromX(clickLine, mx);
            if (!hasSelection()) { selLine=curLine; selCol=curCol; }
            curLine=clickLine; curCol=clickCol;
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing any button ends dragging.
        mouseDragging=false;
        return super.mouseReleased(event);
    }

    /**
     * Over the horizontal scrollbar strip, the wheel scrolls sideways 20 pixels per notch;
     * elsewhere it scrolls 3 lines per notch, clamped to the line range. The cast applies before
     * the multiply, so a delta of 0.5 scrolls 0 lines. Either way the view stops following the
     * cursor.
     */
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        int cay=codeY(), cah=codeH(), sbY=cay+cah;
        if (my>=sbY&&my<sbY+SB_H) {
            scrollX=Math.max(0, scrollX-(int)(dy*20));
        } else {
            scrollLine = Math.max(0, Math.min(lines.size()-1, scrollLine-(int)dy*3));
        }
        followCursor = false;
        return true;
    }

    /**
     * Rebuilds the same layout as drawCtxMenu, without the slide offset, and runs the enabled item
     * under the pointer. It returns true only when an item ran, so clicks on separators, disabled
     * items or outside the menu fall through.
     */
    private boolean handleCtxClick(int mx, int my) {
        int optH=13, sep=5, pad=4;
        int dw=0;
        for(String s:CTX_ITEMS) if(s!=null) dw=Math.max(dw,font.width(s)+28);
        int dh=pad*2; for(String s:CTX_ITEMS) dh+=(s==null)?sep:optH;
        int dx=Math.min(ctxX,width-dw-4), dy=Math.min(ctxY,height-dh-4);
        int ry=dy+pad;
        for(String item:CTX_ITEMS){
            if(item==null){ry+=sep;continue;}
            if(inBox(mx,my,dx,ry,dw,optH) && !isCtxItemDim(item)){
                switch(item){
                    case "Undo"             -> doUndo();
                    case "Redo"             -> doRedo();
                    case "Cut"              -> doCut();
                    case "Copy"             -> doCopy();
                    case "Paste"            -> doPaste();
                    case "Select All"       -> selectAll();
                    case "Duplicate Line"   -> duplicateLine();
                    case "Toggle Comment"   -> toggleComment();
                }
                return true;
            }
            ry+=optH;
        }
        return false;
    }

    // ── Editing ───────────────────────────────────────────────────────────────

    private void doEnter() {
        // Splits the line at the cursor. The text after the cursor moves to a new line that takes
        // the current indent, plus 4 more when the part left behind ends in '{'. E.g. "    if (x)
        // {|}" becomes "    if (x) {" and "        }", with the cursor at column 8.
        snapshot("enter");
        if (hasSelection()) deleteSelection();
        StringBuilder cl = curLine();
        String rest = cl.substring(curCol);
        cl.delete(curCol, cl.length());
        // Indent is measured after the cut, so a cursor inside the leading spaces carries over
        // only the spaces before it.
        int indent = leadingSpaces(curLine);
        // Add extra indent after opening brace
        String trimmed = cl.toString().trim();
        if (trimmed.endsWith("{")) indent += 4;
        String prefix = " ".repeat(indent);
        lines.add(curLine+1, new StringBuilder(prefix+rest));
        invalidateBlkFrom(curLine);
        curLine++; curCol = indent;
    }

    private void doBackspace() {
        // A selection is deleted as a whole; otherwise one character before the cursor goes, or at
        // column 0 the line is joined onto the previous one.
        if (hasSelection()) { snapshot("del"); deleteSelection(); return; }
        snapshot("del");
        if (curCol > 0) {
            StringBuilder cl = curLine();
            // If cursor is between auto-close pair, delete both
            char prev = cl.charAt(curCol-1);
            // Inside an empty (), [], {} or "" pair, the closer is deleted first so the opener's
            // index stays valid, and then the opener goes too.
            if (curCol < cl.length()) {
                char next = cl.charAt(curCol);
                if ((prev=='('&&next==')') || (prev=='['&&next==']') ||
                        (prev=='{'&&next=='}') || (prev=='"'&&next=='"')) {
                    cl.deleteCharAt(curCol);
                }
            }
            cl.deleteCharAt(curCol-1);
            curCol--;
            invalidateBlkFrom(curLine);
        } else if (curLine > 0) {
            String rest = curLine().toString();
            lines.remove(curLine);
            // The cache is dropped from the previous line, since that line receives the joined
            // text.
            invalidateBlkFrom(curLine-1);
            // The cursor lands at the previous line's old end, where the two texts meet.
            curLine--; curCol = curLine().length();
            curLine().append(rest);
        }
    }

    /**
     * Deletes the selection, or the character under the cursor, or at a line's end pulls the next
     * line up onto this one.
     */
    private void doDelete() {
        if (hasSelection()) { snapshot("del"); deleteSelection(); return; }
        snapshot("del");
        StringBuilder cl = curLine();
        if (curCol < cl.length()) {
            cl.deleteCharAt(curCol);
            invalidateBlkFrom(curLine);
        } else if (curLine < lines.size()-1) {
            String next = lines.get(curLine+1).toString();
            lines.remove(curLine+1); invalidateBlkFrom(curLine);
            cl.append(next);
        }
    }

    /**
     * With a selection, every line it touches gains four leading spaces, or with Shift loses up to
     * four. Without a selection, Tab pads to the next multiple of four, and Shift+Tab unindents
     * the current line.
     */
    private void doTab(boolean shift) {
        if (hasSelection()) {
            // Indent or un-indent all selected lines
            snapshot("tab");
            int[] s=selStart(), e=selEnd();
            for (int li=s[0];li<=e[0];li++) {
                StringBuilder l=lines.get(li);
                if (shift) {
                    // At most four leading spaces are counted, so a line with only two loses just
                    // those two.
                    int rem=0;
                    while(rem<4&&rem<l.length()&&l.charAt(rem)==' ')rem++;
                    l.delete(0,rem);
                    // Cursor and anchor columns move left with the removed spaces, floored at 0.
                    if(li==selLine)selCol=Math.max(0,selCol-rem);
                    if(li==curLine)curCol=Math.max(0,curCol-rem);
                } else {
                    l.insert(0,"    ");
                    if(li==s[0])selCol+=4;
                    if(li==curLine)curCol+=4;
                }
                invalidateBlkFrom(li);
            }
        } else {
            snapshot("char");
            if (shift) {
                StringBuilder cl=curLine();
                int rem=0;
                while(rem<4&&rem<cl.length()&&cl.charAt(rem)==' ')rem++;
                cl.delete(0,rem); curCol=Math.max(0,curCol-rem);
                invalidateBlkFrom(curLine);
            } else {
                // E.g. at column 6 this inserts 2 spaces to reach column 8, and at column 8 it
                // inserts a full 4.
                int spaces=4-(curCol%4);
                rawInsert(" ".repeat(spaces));
                invalidateBlkFrom(curLine);
            }
        }
    }

    // ── Clipboard ─────────────────────────────────────────────────────────────

    private void doCopy() {
        // Does nothing without a selection; multi-line text is copied with '\n' between lines.
        if (!hasSelection()) return;
        assert minecraft != null;
        minecraft.keyboardHandler.setClipboard(selectedText());
    }

    private void doCut() {
        if (!hasSelection()) return;
        // The text is copied before it is deleted, and the snapshot comes before the delete, so
        // undo restores it.
        doCopy(); snapshot("del"); deleteSelection();
    }

    private void doPaste() {
        assert minecraft != null;
        String clip = minecraft.keyboardHandler.getClipboard();
        // An empty or null clipboard changes nothing and records no snapshot.
        if (clip == null || clip.isEmpty()) return;
        snapshot("paste");
        if (hasSelection()) deleteSelection();
        // Handle multi-line paste
        String[] pasteLines = clip.split("\n", -1);
        if (pasteLines.length == 1) {
            rawInsert(pasteLines[0]);
        } else {
            String first = pasteLines[0];
            String last  = pasteLines[pasteLines.length-1];
            // The first piece joins the text before the cursor, middle pieces become lines of
            // their own, and the text after the cursor follows the last piece; e.g. pasting "x\ny"
            // into "ab|cd" gives "abx" and "y|cd".
            StringBuilder cl = curLine();
            String afterCursor = cl.substring(curCol);
            cl.delete(curCol, cl.length());
            cl.append(first);
            for (int i=1;i<pasteLines.length-1;i++)
                lines.add(curLine+i, new StringBuilder(pasteLines[i]));
            lines.add(curLine+pasteLines.length-1, new StringBuilder(last+afterCursor));
            curLine += pasteLines.length-1;
            curCol   = last.length();
            // Invalidation starts at the line where the paste began, worked back from the new
            // cursor line.
            invalidateBlkFrom(curLine-pasteLines.length+1);
        }
    }

    // ── Undo / Redo ────────────────────────────────────────────────────────────

    private void doUndo() {
        // The current state goes onto the redo stack before the popped one is restored, so a redo
        // comes back to it.
        if (undoStack.isEmpty()) return;
        redoStack.push(snap()); restore(undoStack.pop());
    }

    private void doRedo() {
        // Mirrors doUndo, moving states in the opposite direction.
        if (redoStack.isEmpty()) return;
        undoStack.push(snap()); restore(redoStack.pop());
    }

    // ── Line operations ───────────────────────────────────────────────────────

    private void duplicateLine() {
        // Inserts a copy below and moves the cursor onto it at the same column; the anchor is left
        // unchanged.
        snapshot("dup");
        String copy = lines.get(curLine).toString();
        lines.add(curLine+1, new StringBuilder(copy));
        invalidateBlkFrom(curLine);
        curLine++;
    }

    private void toggleComment() {
        // Without a selection, only the cursor line is affected. Lines are uncommented only if
        // every affected line starts with "//" after its leading whitespace; otherwise "// " is
        // added after each line's leading spaces. A selection ending at column 0 of a line still
        // includes that line.
        snapshot("comment");
        int[] s = hasSelection() ? selStart() : new int[]{curLine, 0};
        int[] e = hasSelection() ? selEnd() : new int[]{curLine, 0};
        // Check if all lines are commented
        boolean allCommented = true;
        for (int i=s[0];i<=e[0];i++) {
            if (!lines.get(i).toString().stripLeading().startsWith("//"))
                { allCommented=false; break; }
        }
        for (int li=s[0];li<=e[0];li++) {
            StringBuilder l = lines.get(li);
            String lineText = l.toString();
            // Only spaces count as indent. Uncommenting rebuilds the line as those spaces plus the
            // text after "// ", or after "//" if no space follows; e.g. "    // x" becomes "
            // x".
            int indent = leadingSpaces(li);
            if (allCommented) {
                String after = lineText.stripLeading();
                if (after.startsWith("// ")) after = after.substring(3);
                else if (after.startsWith("//")) after = after.substring(2);
                l.replace(0, l.length(), " ".repeat(indent) + after);
                // The cursor and anchor stay within the shortened line.
                if (li == curLine) curCol = Math.min(curCol, l.length());
                if (li == selLine) selCol = Math.min(selCol, l.length());
            } else {
                l.insert(indent, "// ");
            }
            invalidateBlkFrom(li);
        }
    }

    private void selectAll() {
        // The anchor goes to the start of the document and the cursor to its end.
        selLine=0; selCol=0;
        curLine=lines.size()-1; curCol=lines.get(curLine).length();
    }

    // ── Undo helpers ──────────────────────────────────────────────────────────

    private void snapshot(String kind) {
        // Pushes the current state only when the undo stack is empty or at least 20 characters
        // were typed since the last push, clearing redo when it does; otherwise the edit merges
        // into the current undo step.
        State top = undoStack.isEmpty() ? null : undoStack.peek();
        if (top == null || charsSinceSnap >= 20) {
            undoStack.push(snap()); redoStack.clear(); charsSinceSnap=0;
        }
    }

    /**
     * Each line is copied to a String, so the stored state is unaffected by later edits to the
     * builders.
     */
    private State snap() {
        List<String> ls = new ArrayList<>();
        for (StringBuilder l: lines) ls.add(l.toString());
        return new State(ls, curLine, curCol, selLine, selCol);
    }

    /**
     * Fresh builders replace the current ones, and the whole block-comment cache is cleared
     * because any line may differ; the cursor and anchor come from the same state as the text.
     */
    private void restore(State st) {
        lines.clear();
        for (String l: st.ls()) lines.add(new StringBuilder(l));
        curLine=st.cl(); curCol=st.cc(); selLine=st.sl(); selCol=st.sc();
        blkEnd.clear();
    }

    // ── Cursor movement ───────────────────────────────────────────────────────

    private void moveCursor(int dc, int dl, boolean extend, boolean word) {
        // An unshifted arrow key with a selection only collapses it: Left lands on the selection
        // start, while Right, Up and Down land on its end. Ctrl word moves skip this step.
        if (!extend && hasSelection() && !word) {
            int[] pt = dc<0 ? selStart() : selEnd();
            curLine=pt[0]; curCol=pt[1]; selLine=-1; selCol=-1; return;
        }
        // Shift sets the anchor at the old cursor before moving, unless a selection already
        // exists.
        if (extend && !hasSelection()) { selLine=curLine; selCol=curCol; }

        if (dc != 0 && word) {
            // Word-by-word
            int dir = dc>0 ? 1 : -1;
            // A word move first steps one column, wrapping to the neighbouring line at either end,
            // then walks until the letter-or-digit class changes across the cursor; e.g.
            // Ctrl+Right from column 0 of "foo bar" stops at 3.
            curCol += dir;
            if (curCol<0&&curLine>0) { curLine--; curCol=curLine().length(); }
            else if (curCol>curLine().length()&&curLine<lines.size()-1) { curLine++; curCol=0; }
            else { curCol=Math.max(0,Math.min(curCol,curLine().length())); }
            // advance until the next word boundary
            String s=curLine().toString();
            while(curCol>0&&curCol<s.length()&&!isWordBoundary(s,curCol,dir)) curCol+=dir;
        } else if (dc != 0) {
            // Single steps wrap: left from column 0 goes to the end of the previous line, and
            // right past the end goes to column 0 of the next.
            curCol+=dc;
            if(curCol<0&&curLine>0){curLine--;curCol=curLine().length();}
            else if(curCol>curLine().length()&&curLine<lines.size()-1){curLine++;curCol=0;}
        }
        if (dl != 0) curLine=Math.max(0,Math.min(lines.size()-1,curLine+dl));
        // The column is clamped to the new line with no remembered column, so moving down from
        // column 20 onto a 5-character line lands at 5.
        curCol=Math.max(0,Math.min(curCol,curLine().length()));
        if(!extend){selLine=-1;selCol=-1;}
    }

    /**
     * Jumps without clamping, so callers must pass a position inside the document.
     */
    private void moveCursorTo(int line, int col, boolean extend) {
        if(extend&&!hasSelection()){selLine=curLine;selCol=curCol;}
        curLine=line; curCol=col;
        if(!extend){selLine=-1;selCol=-1;}
    }

    /**
     * Either end of the line counts as a boundary. Elsewhere a boundary is where a letter or digit
     * meets any other character, so '_' counts as "other" and "a_b" has boundaries on both sides
     * of it.
     */
    private boolean isWordBoundary(String s, int i, int dir) {
        if(i<=0||i>=s.length()) return true;
        char prev=s.charAt(i-1), cur=s.charAt(i);
        return Character.isLetterOrDigit(prev)!=Character.isLetterOrDigit(cur);
    }

    /**
     * Reads both shift keys straight from the window's key state.
     */
    private boolean isShiftDown() {
        assert minecraft != null;
        // left shift, right shift
        return InputConstants.isKeyDown(minecraft.getWindow(), InputConstants.KEY_LSHIFT)
            || InputConstants.isKeyDown(minecraft.getWindow(), InputConstants.KEY_RSHIFT);
    }

    // ── Selection helpers ─────────────────────────────────────────────────────

    private boolean hasSelection() {
        return selLine>=0 && (selLine!=curLine||selCol!=curCol);
    }

    /**
     * Orders anchor and cursor by line, then by column, so the start is the earlier point
     * whichever way the selection was made.
     */
    private int[] selStart() {
        if(selLine<curLine||(selLine==curLine&&selCol<curCol)) return new int[]{selLine,selCol};
        return new int[]{curLine,curCol};
    }

    private int[] selEnd() {
        if(selLine<curLine||(selLine==curLine&&selCol<curCol)) return new int[]{curLine,curCol};
        return new int[]{selLine,selCol};
    }

    /**
     * Joins the partial first line, whole middle lines and partial last line with '\n', the same
     * separator save uses.
     */
    private String selectedText() {
        if(!hasSelection()) return "";
        int[] s=selStart(), e=selEnd();
        if(s[0]==e[0]) return lines.get(s[0]).substring(s[1],e[1]);
        StringBuilder sb=new StringBuilder();
        sb.append(lines.get(s[0]).substring(s[1])).append('\n');
        for(int i=s[0]+1;i<e[0];i++) sb.append(lines.get(i)).append('\n');
        sb.append(lines.get(e[0]).substring(0,e[1]));
        return sb.toString();
    }

    /**
     * The start line keeps the text before the start and after the end, the lines in between are
     * removed, and the cursor lands at the start with no anchor. E.g. a selection from "ab|c" to
     * "d|ef" leaves "abef" with the cursor at column 2.
     */
    private void deleteSelection() {
        if(!hasSelection()) return;
        int[] s=selStart(), e=selEnd();
        if(s[0]==e[0]) {
            lines.get(s[0]).delete(s[1],e[1]);
        } else {
            String before=lines.get(s[0]).substring(0,s[1]);
            String after =lines.get(e[0]).substring(e[1]);
            // Removing lines start+1 through end in one call keeps the start line's builder in
            // place.
            lines.subList(s[0]+1,e[0]+1).clear();
            lines.get(s[0]).replace(0,lines.get(s[0]).length(),before+after);
        }
        invalidateBlkFrom(s[0]);
        curLine=s[0]; curCol=s[1]; selLine=-1; selCol=-1;
    }

    /**
     * Inserts at the cursor and moves the cursor past the text; callers pass text without line
     * breaks, since each builder holds one line.
     */
    private void rawInsert(String text) {
        curLine().insert(curCol, text); curCol+=text.length();
        invalidateBlkFrom(curLine);
    }

    private StringBuilder curLine() { return lines.get(curLine); }

    /**
     * Only spaces are counted; a tab or any other character ends the count.
     */
    private int leadingSpaces(int lineIdx) {
        String s=lines.get(lineIdx).toString(); int i=0;
        while(i<s.length()&&s.charAt(i)==' ')i++; return i;
    }

    /**
     * Measures every prefix and returns the character boundary whose pixel offset is nearest the
     * click, keeping the earlier column on ties. A click left of the text gives 0, and a click
     * past its end gives the line length.
     */
    private int colFromX(int lineIdx, int screenX) {
        String s=lines.get(lineIdx).toString();
        int clickX=screenX-codeX()+scrollX, best=0,bestDist=Integer.MAX_VALUE;
        for(int i=0;i<=s.length();i++){
            int w=font.width(s.substring(0,i));
            if(Math.abs(w-clickX)<bestDist){bestDist=Math.abs(w-clickX);best=i;}
        }
        return best;
    }

    private void clampScroll() {
        int vis=visLines();
        if(followCursor&&curLine<scrollLine)scrollLine=curLine;
        if(followCursor&&curLine>=scrollLine+vis)scrollLine=curLine-vis+1;
        scrollLine=Math.max(0,Math.min(lines.size()-1,scrollLine));
        // Horizontal
        if(followCursor&&curLine<lines.size()){
            String before=lines.get(curLine).substring(0,Math.min(curCol,lines.get(curLine).length()));
            int curX=font.width(before);
            int viewW=codeW();
            // The caret is kept 20 pixels from the right edge and 10 from the left; e.g. with a
            // 400 view, the caret at 450 and scrollX 0, 450 > 380, so scrollX becomes 70.
            if(curX-scrollX>viewW-20)scrollX=curX-viewW+20;
            if(curX<scrollX+10)scrollX=Math.max(0,curX-10);
        }
    }

    // ── Save / Cancel ─────────────────────────────────────────────────────────

    private void save() {
        // Lines are joined with '\n' and no trailing newline, matching the constructor's split, so
        // the decoded text round-trips unchanged.
        StringBuilder all = new StringBuilder();
        for (int i=0;i<lines.size();i++){if(i>0)all.append('\n');all.append(lines.get(i));}
        // Stored as Base64 of the UTF-8 bytes, the same form the constructor decodes first.
        block.params[0] = Base64.getEncoder().encodeToString(all.toString().getBytes(StandardCharsets.UTF_8));
        assert minecraft != null;
        minecraft.gui.setScreen(parent);
    }

    /**
     * Leaves the block's parameter untouched, so edits are discarded.
     */
    private void cancel(){assert minecraft != null;minecraft.gui.setScreen(parent);}

    /**
     * Closing the screen any other way also routes through cancel and discards edits.
     */
    public void onClose(){cancel();}
}
