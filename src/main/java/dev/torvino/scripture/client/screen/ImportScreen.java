/*
 * A file picker that lists the script files ScriptIO finds and adds the clicked one to
 * ScriptLibrary. The list sits between a fixed header and footer and is clipped to that band. It
 * scrolls by the mouse wheel or by dragging a thumb drawn just right of it. scrollY is the pixel
 * offset shared by drawing, hit testing and both scroll paths, and every path clamps it to the
 * same maximum. The result of the last import shows as status text in the footer, and Cancel
 * returns to the parent screen.
 */
package dev.torvino.scripture.client.screen;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class ImportScreen extends Screen {

    // ── Layout ────────────────────────────────────────────────────────────
    private static final int HEADER_H    = 26;
    /**
     * Each row steps ROW_H pixels but is filled only ROW_H - PAD tall, which leaves a 3-px gap
     * between rows.
     */
    private static final int ROW_H       = 22;
    private static final int PAD         = 3;
    private static final int BOTTOM_H    = 34;
    private static final int LIST_X      = 20;

    // ── Colors ────────────────────────────────────────────────────────────
    private static final int C_BG        = 0xFF0D1117;
    private static final int C_PANEL     = 0xFF161B22;
    private static final int C_HEADER    = 0xFF1C2128;
    private static final int C_BORDER    = 0xFF30363D;
    private static final int C_ROW       = 0xFF1C2128;
    private static final int C_HOV       = 0xFF21262D;
    private static final int C_TEXT      = 0xFFCDD9E5;
    private static final int C_DIM       = 0xFF6E7681;
    private static final int C_ACCENT    = 0xFF388BFD;

    private final Screen parent;
    /**
     * Read from disk when the screen opens, on Refresh and after each successful import.
     */
    private List<Path> files;
    private int scrollY = 0;
    private String status   = "";
    /**
     * True while a left-button drag that started on the scrollbar thumb is in progress.
     */
    private boolean sbDragging  = false;
    private int sbDragStart = 0;

    public ImportScreen(Screen parent) {
        super(Component.literal("Import Script"));
        this.parent = parent;
        this.files  = ScriptIO.listFiles();
    }

    @Override
    protected void init() {
        // Centers the 20-px buttons vertically in the footer: with BOTTOM_H 34, they start 7 px
        // below the footer's top.
        int ty = height - BOTTOM_H + (BOTTOM_H - 20) / 2;
        addRenderableWidget(Button.builder(Component.literal("↻ Refresh"), b -> {
            files  = ScriptIO.listFiles();
            status = "";
            // A shorter list pulls the scroll back to the same limit the mouse wheel uses.
            scrollY = Math.min(scrollY, Math.max(0, files.size() * ROW_H - (height - HEADER_H - BOTTOM_H - 8)));
        }).bounds(LIST_X, ty, 70, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
            .bounds(width - LIST_X - 58, ty, 58, 20).build());
    }

    // ── Render ────────────────────────────────────────────────────────────
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, C_BG);

        // Header
        g.fill(0, 0, width, HEADER_H, C_HEADER);
        g.fill(0, HEADER_H - 1, width, HEADER_H, C_BORDER);
        g.centeredText(font, "Import Script (.scr)", width / 2, HEADER_H / 2 - 4, C_TEXT);

        // Footer
        g.fill(0, height - BOTTOM_H, width, height, C_PANEL);
        g.fill(0, height - BOTTOM_H, width, height - BOTTOM_H + 1, C_BORDER);
        if (!status.isEmpty()) {
            g.centeredText(font, status, width / 2, height - BOTTOM_H + 13, C_ACCENT);
        }

        // File list (clipped)
        int listW   = width - LIST_X * 2;
        // The list band runs from 4 px below the header to 4 px above the footer, inset LIST_X on
        // each side.
        int listTop = HEADER_H + 4;
        int listBot = height - BOTTOM_H - 4;
        g.enableScissor(LIST_X, listTop, LIST_X + listW, listBot);

        if (files.isEmpty()) {
            g.centeredText(font, "No .scr files found in minecraft/scripts/",
                width / 2, listTop + 20, C_DIM);
        } else {
            // The first row starts scrollY pixels above the band's top. Rows outside the band are
            // still drawn, but the scissor cuts them off.
            int ry = listTop - scrollY;
            for (Path p : files) {
                boolean hov = mx >= LIST_X && mx < LIST_X + listW
                           && my >= ry && my < ry + ROW_H - PAD;
                g.fill(LIST_X, ry, LIST_X + listW, ry + ROW_H - PAD, hov ? C_HOV : C_ROW);
                g.outline(LIST_X, ry, listW, ROW_H - PAD, C_BORDER);
                // Strip .scr extension for display
                String name = p.getFileName().toString();
                // Strips the .scr extension for display only; the Path itself is unchanged.
                if (name.endsWith(".scr")) name = name.substring(0, name.length() - ".scr".length());
                g.text(font, name, LIST_X + 6, ry + 5, C_TEXT, false);
                ry += ROW_H;
            }
        }
        g.disableScissor();

        // Scrollbar
        int contentH = files.size() * ROW_H;
        // The thumb's length matches the visible share of the content, with a 16-px minimum, and
        // its top moves linearly from the track top at scrollY 0 to the bottom at the maximum
        // scroll. With height 300 and 20 files, trackH is 232 and contentH is 440, so thH is 122.
        // At scrollY 104 the thumb's top is 30 + 104*110/208 = 85.
        if (contentH > listBot - listTop) {
            int trackH = listBot - listTop;
            int sbX    = LIST_X + listW + 2;
            int thH    = Math.max(16, trackH * trackH / contentH);
            int thY    = listTop + scrollY * (trackH - thH) / Math.max(1, contentH - trackH);
            // A faint track is drawn, and the thumb brightens while it is being dragged.
            g.fill(sbX, listTop, sbX + 5, listBot, 0x22FFFFFF);
            g.fill(sbX, thY,     sbX + 5, thY + thH, sbDragging ? 0xFFFFFFFF : 0xAAFFFFFF);
        }

        super.extractRenderState(g, mx, my, delta);
    }

    // ── Input ─────────────────────────────────────────────────────────────
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int mx = (int) event.x(), my = (int) event.y();
        int listW   = width - LIST_X * 2;
        int listTop = HEADER_H + 4;
        int listBot = height - BOTTOM_H - 4;

        // Scrollbar drag
        if (event.button() == 0 && mx >= LIST_X + listW + 2 && mx < LIST_X + listW + 7) {
            // The hit strip is the same 5-px column the track is drawn in. Only a press on the
            // thumb starts a drag, while a press elsewhere on the track falls through and matches
            // no row.
            int contentH = files.size() * ROW_H;
            int trackH   = listBot - listTop;
            if (contentH > trackH) {
                int thH = Math.max(16, trackH * trackH / contentH);
                int thY = listTop + scrollY * (trackH - thH) / Math.max(1, contentH - trackH);
                if (my >= thY && my < thY + thH) {
                    sbDragging = true; sbDragStart = scrollY; return true;
                }
            }
        }

        // Click on a visible list row → import
        int ry = listTop - scrollY;
        // Repeats the render layout for hit testing. The extra band check keeps rows scrolled
        // under the header or footer from being clicked.
        for (Path p : files) {
            if (mx >= LIST_X && mx < LIST_X + listW && my >= ry && my < ry + ROW_H - PAD
                    && my >= listTop && my < listBot) {
                try {
                    // A failed import throws and becomes a status message, so the screen stays
                    // open. On success the script is appended to the library's list.
                    Script imported = ScriptIO.importFrom(p);
                    ScriptLibrary.getAll().add(imported);
                    status = "✓ Imported: " + imported.name;
                    files  = ScriptIO.listFiles();
                } catch (Exception e) {
                    status = "✗ Failed: " + e.getMessage();
                }
                // Returns after the first hit; rows don't overlap, so at most one row can match.
                return true;
            }
            ry += ROW_H;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // The thumb travels trackH - thH pixels over contentH - trackH pixels of content, so dy is
        // scaled by that ratio and clamped to the valid range. With the numbers above, a 10-px
        // drag adds about 18.9, and the cast truncates the total.
        if (event.button() == 0 && sbDragging) {
            int trackH   = height - BOTTOM_H - 4 - HEADER_H - 4;
            int contentH = files.size() * ROW_H;
            if (contentH > trackH) {
                int thH      = Math.max(16, trackH * trackH / contentH);
                int trackRun = Math.max(1, trackH - thH);
                scrollY = (int) Math.max(0, Math.min(contentH - trackH,
                    scrollY + dy * (contentH - trackH) / trackRun));
            }
            // The drag is consumed even when all content fits and nothing scrolls.
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only a left-button release ends the thumb drag.
        if (event.button() == 0 && sbDragging) { sbDragging = false; return true; }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // This maximum equals contentH - trackH, the same limit the drag and Refresh use. Each
        // wheel step of 1 moves 12 px, and upward steps scroll toward 0.
        int max = Math.max(0, files.size() * ROW_H - (height - HEADER_H - BOTTOM_H - 8));
        scrollY = (int) Math.max(0, Math.min(max, scrollY - dy * 12));
        return true;
    }

    /**
     * Cancel leads here, and the screen that was open before is restored.
     */
    @Override public void onClose() {
        assert minecraft != null;
        minecraft.gui.setScreen(parent);
    }
    @Override public boolean isPauseScreen() { return false; }
}
