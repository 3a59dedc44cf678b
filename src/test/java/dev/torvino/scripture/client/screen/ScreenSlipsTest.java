package dev.torvino.scripture.client.screen;

import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import host.ExampleHost;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 12: the screens' clicks land where things are drawn, and their keys and wheel do what they say. */
class ScreenSlipsTest {
    @TempDir static Path dir;
    static ExampleHost host;

    @BeforeAll static void start() { host = host(dir.toFile()); }

    /** Draws a frame and returns the last text drawn equal to the given one. */
    private static GuiGraphicsExtractor.Text at(String text) {
        host.tick();
        GuiGraphicsExtractor.Text found = null;
        for (GuiGraphicsExtractor.Text t : host.lastFrame.texts) if (t.text().equals(text)) found = t;
        assertNotNull(found, text);
        return found;
    }

    private static long count(String text) {
        host.tick();
        return host.lastFrame.texts.stream().filter(t -> t.text().equals(text)).count();
    }

    private static void rightClick(int x, int y) { host.button = 1; host.click(x, y); host.button = 0; }

    private static Script scriptWith(CanvasBlock b) {
        Script s = ScriptLibrary.create();
        Script.Stack st = new Script.Stack(40, 40);
        st.blocks.add(b);
        s.stacks.add(st);
        host.mc.gui.setScreen(new ScriptingScreen(null, s));
        return s;
    }

    @Test
    void editorSearchVarsPaddingLockAndRedo() {
        CanvasBlock b = b(BlockType.FORCE_SPRINT, "false");
        Script s = scriptWith(b);
        Script.Stack st = s.stacks.get(0);
        // 1. The search bar sits under the seven categories shown (no ADVANCED) and takes the click.
        GuiGraphicsExtractor.Text search = at("Search…");
        host.click(search.x() + 5, search.y());
        host.type("zz");
        assertEquals(1, count("zz▌"));
        host.key("enter");
        // 2. The Vars button opens the panel and closes it again (the palette has a "Variables" too).
        host.click(390, 30);
        assertEquals(2, count("Variables"));
        host.click(390, 30);
        assertEquals(1, count("Variables"));
        // 5. A click in the top padding of a dropdown or of the block menu picks no entry.
        GuiGraphicsExtractor.Text param = at("false");
        host.click(param.x(), param.y());
        host.click(param.x() + 4, at("true").y() - 5);
        assertEquals("false", b.params[0]);
        GuiGraphicsExtractor.Text label = at("set sprinting");
        rightClick(label.x(), label.y());
        host.click(label.x() + 10, label.y() + 1);
        assertEquals(List.of(b), st.blocks);
        // 4. Locked (menu item 5), the stack is neither picked apart nor moved as a selection.
        rightClick(label.x(), label.y());
        host.click(label.x() + 10, label.y() + 4 + 4 * 13 + 6);
        assertTrue(st.locked);
        host.down(label.x(), label.y()); host.drag(label.x() + 60, label.y() + 60); host.up(label.x() + 60, label.y() + 60);
        host.button = 1; host.down(185, 55); host.drag(600, 300); host.up(600, 300); host.button = 0;
        host.down(label.x(), label.y()); host.drag(label.x() + 60, label.y() + 60); host.up(label.x() + 60, label.y() + 60);
        assertEquals(List.of(st), s.stacks);
        assertEquals(List.of(b), st.blocks);
        assertEquals(40, st.x);
        // 3. Ctrl+Shift+Z redoes the Duplicate (menu item 2) that Ctrl+Z undid.
        rightClick(label.x(), label.y());
        host.click(label.x() + 10, label.y() + 4 + 13 + 6);
        assertEquals(2, s.stacks.get(0).blocks.size());
        host.press("ctrl+z");
        assertEquals(1, s.stacks.get(0).blocks.size());
        host.press("ctrl+shift+z");
        assertEquals(2, s.stacks.get(0).blocks.size());
    }

    @Test
    void managerRenameNewFolderAndMenusHitWhatIsDrawn() throws InterruptedException {
        ScriptLibrary.getAll().clear();
        host.mc.gui.setScreen(null);
        host.key("k");
        host.tick();
        assertInstanceOf(ScriptManagerScreen.class, host.mc.gui.screen());
        // 6. In grid view a new script's card shows the name being typed.
        host.click(170, 340);
        host.type("Foo");
        host.tick();
        assertTrue(host.lastFrame.texts.stream().anyMatch(t -> t.text().equals("Script 1Foo▌")));
        host.key("enter");
        // 8. Near the bottom the menu's "Duplicate" is hit at the top pixel of its drawn row.
        for (int i = 0; i < 4; i++) ScriptLibrary.create();
        rightClick(200, 300);
        Thread.sleep(150);
        host.click(210, at("Duplicate").y() - 2);
        assertEquals(6, ScriptLibrary.getAll().size());
        host.key("escape");
        // 7. With no folders yet, the lower part of the drawn "+ New Folder" button takes the click.
        host.click(20, at("+ New Folder").y() + 13);
        host.type("F1");
        host.key("enter");
        assertTrue(ScriptLibrary.getExtraFolders().contains("F1"));
        // 8. The folder picker's "+ New Folder" row is hit at its top pixel.
        ScriptLibrary.getAll().get(0).folder = "F1";
        host.click(590, 10);
        Thread.sleep(300);
        GuiGraphicsExtractor.Text badge = at("📁 F1");
        host.click(badge.x() + 4, badge.y() + 4);
        GuiGraphicsExtractor.Text row = at("+ New Folder");
        host.click(row.x() + 4, row.y() - 3);
        host.type("G");
        host.key("enter");
        assertTrue(ScriptLibrary.getExtraFolders().contains("G"));
    }

    private static int topLine() {
        host.tick();
        return host.lastFrame.texts.stream().filter(t -> t.text().matches("a\\d+"))
                .mapToInt(t -> Integer.parseInt(t.text().substring(1))).min().orElseThrow();
    }

    @Test
    void codeEditorWheelAndShiftTabUpward() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 60; i++) code.append('a').append(i).append('\n');
        CanvasBlock b = b(BlockType.JAVA_CODE, Base64.getEncoder().encodeToString((code + "        bb\n  cc").getBytes(StandardCharsets.UTF_8)));
        scriptWith(b);
        GuiGraphicsExtractor.Text edit = at("⌨ Edit…");
        host.click(edit.x(), edit.y());
        assertInstanceOf(JavaCodeScreen.class, host.mc.gui.screen());
        // 9. The wheel moves the view off the cursor line, and the next frames leave it there.
        int top = topLine();
        host.scroll(2);
        assertEquals(top - 6, topLine());
        assertEquals(top - 6, topLine());
        // 10. Shift+Tab on a selection made upward moves the anchor by its own line's indent.
        host.press("shift+up");
        host.press("shift+tab");
        host.press("ctrl+c");
        assertEquals("    bb\ncc", host.mc.keyboardHandler.getClipboard());
        // 11. Uncommenting the line keeps the cursor at its shortened end, so typing there works.
        host.press("end");
        host.press("ctrl+slash");
        host.press("end");
        host.press("ctrl+slash");
        host.type("x");
        host.press("shift+home");
        host.press("ctrl+c");
        assertEquals("bbx", host.mc.keyboardHandler.getClipboard());
    }
}
