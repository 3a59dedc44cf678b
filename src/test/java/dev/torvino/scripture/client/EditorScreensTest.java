/*
 * Drives the script editor and the Java-code editor through a host the way a player does, by
 * finding drawn text in the last frame and clicking or dragging at its position. The helpers wait,
 * render and search the frame for a text, press buttons by exact label, and open an editor by
 * reducing the library to one script and clicking its card in the manager. The tests then check
 * the script model the input changed: stacks, blocks, params, reporter slots, the saved file and
 * the base64 Java source.
 */
package dev.torvino.scripture.client;

import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import dev.torvino.scripture.client.screen.BlockType;
import dev.torvino.scripture.client.screen.CanvasBlock;
import dev.torvino.scripture.client.screen.JavaCodeScreen;
import dev.torvino.scripture.client.screen.Script;
import dev.torvino.scripture.client.screen.ScriptIO;
import dev.torvino.scripture.client.screen.ScriptInterpreter;
import dev.torvino.scripture.client.screen.ScriptLibrary;
import dev.torvino.scripture.client.screen.ScriptManagerScreen;
import dev.torvino.scripture.client.screen.ScriptingScreen;
import host.ExampleHost;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.client.gui.components.Button;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The script editor and the Java-code editor, opened from the script manager and driven by the host. */
class EditorScreensTest {
    @TempDir static Path dir;
    /**
     * One host shared by all tests; each test opens its own script through openEditor.
     */
    static ExampleHost host;

    @BeforeAll static void start() { host = host(dir.toFile()); }

    static Text text(String s) throws InterruptedException { return text(s, 0); }

    /** The first text s drawn at x >= minX (180 is the canvas edge), once the screen's animations settled. */
    static Text text(String s, int minX) throws InterruptedException {
        // The wait is wall-clock time, so screen animations must finish within 300 ms for the
        // positions read from the frame to be final.
        Thread.sleep(300);
        host.render();
        return host.lastFrame.texts.stream().filter(t -> t.text().equals(s) && t.x() >= minX).findFirst()
                .orElseThrow(() -> new AssertionError("not drawn: " + s));
    }

    /**
     * Clicks 3 px right of and 4 px below the text's origin, inside its glyphs, so the hit lands
     * on whatever draws that text.
     */
    static void click(String s) throws InterruptedException { Text t = text(s); host.click(t.x() + 3, t.y() + 4); }

    /** Drags the drawn text s and drops it at the drawn text target (or at x,y when target is null). */
    static void drag(String s, String target, int x, int y) throws InterruptedException {
        Text t = text(s);
        // With a target, the drop point becomes that text's position plus the same 3,4 offset used
        // for the grab.
        if (target != null) { Text to = text(target); x = to.x() + 3; y = to.y() + 4; }
        // A press on the source, one move to the drop point and a release at that point.
        host.down(t.x() + 3, t.y() + 4);
        host.drag(x, y);
        host.up(x, y);
    }

    static void press(String label) {
        // Matches the whole label; a missing button fails the test with its label in the message.
        Button b = host.mc.gui.screen().widgets().stream().filter(w -> w.getMessage().getString().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        // Clicks the button's centre.
        host.click(b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2);
    }

    /** Opens the script's editor the way a player does: the manager's key, then a click on its card. */
    static void openEditor(Script s) throws InterruptedException {
        // An open screen would swallow the K press, so it is closed first.
        host.mc.gui.setScreen(null);
        // With s alone in the library, its card is the only one and text(s.name) finds it.
        ScriptLibrary.getAll().clear();
        ScriptLibrary.getAll().add(s);
        host.key("K");
        host.tick();
        Text name = text(s.name);
        // 20 px right of and 40 px below the name lands on the card body, which the assertion
        // shows opens the editor.
        host.click(name.x() + 20, name.y() + 40);
        assertInstanceOf(ScriptingScreen.class, host.mc.gui.screen());
    }

    @Test
    void dragEditDropReporterRunAndDone() throws Exception {
        Script s = new Script("Editing");
        openEditor(s);
        click("Variables");
        // Dropped on an empty canvas spot, the palette block starts a new stack holding one
        // SET_VAR.
        drag("set variable", null, 320, 120);
        CanvasBlock b = s.stacks.getFirst().blocks.getFirst();
        assertEquals(BlockType.SET_VAR, b.type);
        // minX 180 skips the palette entry with the same label and finds the block placed on the
        // canvas.
        Text placed = text("set variable", 180);
        // The drop snaps onto the first block, so there is still one stack, now holding two
        // blocks.
        drag("set variable", null, placed.x() + 3, placed.y() + 30);   // its top edge at the first block's bottom
        assertEquals(1, s.stacks.size());
        assertEquals(2, s.stacks.getFirst().blocks.size());

        // myVar is the new block's first param; five backspaces remove its five characters before
        // typing.
        click("myVar");
        for (int i = 0; i < 5; i++) host.key("BACKSPACE");
        host.type("who");
        host.key("ENTER");
        assertEquals("who", b.params[0]);

        click("Reporters");
        click("Search…");
        // The search narrows the palette so player name is drawn and can be dragged.
        host.type("player n");
        host.key("ENTER");
        // The drawn 0 is the value slot of the first block; dropping the reporter there fills
        // paramReporters[1].
        drag("player name", "0", 0, 0);
        assertEquals(BlockType.NAME_REPORT, b.paramReporters[1].type);

        press("▶ Run");
        host.tick();
        // NAME_REPORT yields the host player's name, Player, which SET_VAR stores in who.
        assertEquals("Player", ScriptInterpreter.VARS.get("who"));

        press("✔ Done");
        assertInstanceOf(ScriptManagerScreen.class, host.mc.gui.screen());
        // Done returns to the manager and writes Editing.scr, where a reporter in a param slot is
        // saved as {R:NAME_REPORT}.
        assertTrue(Files.readString(ScriptIO.scriptsDir().resolve("Editing.scr")).contains("SET_VAR\twho\t{R:NAME_REPORT}"));
    }

    @Test
    void undoAfterAMoveAndAPressInsideTheVarsPanel() throws Exception {
        Script s = new Script("Moves");
        // At x 330 this stack sits where the Vars panel covers the canvas once it is open.
        Script.Stack under = new Script.Stack(330, 20);
        under.blocks.add(b(BlockType.SAY, "under"));
        s.stacks.add(stack(b(BlockType.SAY, "hi"), b(BlockType.SAY, "bye")));
        s.stacks.add(under);
        openEditor(s);
        // the Vars panel covers the right-hand stack: a press and drag there moves nothing
        press("Vars");
        // minX 400 picks the say block of the right-hand stack, not those in the left one.
        Text hidden = text("say", 400);
        host.down(hidden.x() + 3, hidden.y() + 4);
        host.drag(hidden.x() - 100, hidden.y() + 150);
        host.up(hidden.x() - 100, hidden.y() + 150);
        assertEquals(330, under.x);
        assertEquals(1, under.blocks.size());
        // Pressing Vars again closes the panel so the next drag reaches the canvas.
        press("Vars");
        // "say bye" moved to an empty spot, then Ctrl+Z puts it back under "say hi"
        Text bye = text("bye");
        // Grabs 20 px left of the text bye, on the say bye block itself, so only that block leaves
        // its stack.
        host.down(bye.x() - 20, bye.y() + 4);
        host.drag(300, 250);
        host.up(300, 250);
        // Three stacks: hi alone, under, and the moved bye.
        assertEquals(3, s.stacks.size());
        host.press("ctrl+z");
        assertEquals(2, s.stacks.size());
        assertEquals(List.of("hi", "bye"), s.stacks.getFirst().blocks.stream().map(b -> b.params[0]).toList());
    }

    @Test
    void javaCodeEditorSavesBase64AndCancelKeepsTheBlock() throws Exception {
        Script s = new Script("Java");
        s.stacks.add(new Script.Stack(20, 20));
        // A fresh JAVA_CODE block whose params[0] is set only by the editor below.
        CanvasBlock java = new CanvasBlock(BlockType.JAVA_CODE);
        s.stacks.getFirst().blocks.add(java);
        openEditor(s);

        click("⌨ Edit…");
        assertInstanceOf(JavaCodeScreen.class, host.mc.gui.screen());
        host.type("return \"hi\";");
        // Ctrl+S saves and returns to the editor; params[0] then holds the typed source as base64
        // of its UTF-8 bytes.
        host.press("ctrl+s");
        assertInstanceOf(ScriptingScreen.class, host.mc.gui.screen());
        String saved = java.params[0];
        assertEquals("return \"hi\";", new String(Base64.getDecoder().decode(saved), StandardCharsets.UTF_8));

        click("⌨ Edit…");
        host.type(" // more");
        // Escape leaves without saving, so params[0] keeps the base64 saved earlier.
        host.key("ESCAPE");
        assertInstanceOf(ScriptingScreen.class, host.mc.gui.screen());
        assertEquals(saved, java.params[0]);
    }
}
