/*
 * Tests the script manager's buttons, context menu, folders, search, drag reordering, recording,
 * import screen and settings screen, all through host mouse and key events. start() writes one
 * script file, Alpha.scr, which the import screen lists. open() runs before each test, empties the
 * library and reopens the manager with K, so each test builds its own scripts with make. The
 * helpers find a drawn text after a short wait, check a fresh frame for a text, and click,
 * right-click or press buttons by label.
 */
package dev.torvino.scripture.client;

import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.torvino.scripture.client.screen.ImportScreen;
import dev.torvino.scripture.client.screen.Script;
import dev.torvino.scripture.client.screen.ScriptInterpreter;
import dev.torvino.scripture.client.screen.ScriptLibrary;
import dev.torvino.scripture.client.screen.ScriptManagerScreen;
import dev.torvino.scripture.client.screen.ScriptureSettings;
import dev.torvino.scripture.client.screen.SettingsScreen;
import host.ExampleHost;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The script manager, its import screen and the settings screen, driven by the host's mouse and keys. */
class ScriptManagerScreenTest {
    @TempDir static Path dir;
    /**
     * One host shared by all tests; its library and screen are reset by open().
     */
    static ExampleHost host;

    @BeforeAll
    static void start() throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("scripts")).resolve("Alpha.scr"),
                "name\tAlpha\nstack\t20\t20\nblock\t0\tSET_VAR\tx\t1\n");
        // The host's first tick runs with the scripts folder already in place.
        host = host(dir.toFile());
    }

    /** Each test starts from an empty library with the manager freshly opened by its key. */
    @BeforeEach
    void open() {
        // Closes whatever the previous test left open so that K opens a fresh manager.
        host.mc.gui.setScreen(null);
        ScriptLibrary.getAll().clear();
        host.key("K");
        host.tick();
    }

    /** The drawn text, once the screen's open animations have settled. */
    static Text text(String s) throws InterruptedException {
        // Wall-clock wait so animations have settled before the positions are read.
        Thread.sleep(300);
        host.render();
        return host.lastFrame.texts.stream().filter(t -> t.text().equals(s)).findFirst()
                .orElseThrow(() -> new AssertionError("not drawn: " + s));
    }

    static boolean drawn(String s) {
        // Renders without waiting, so this reports the current state right after an action.
        host.render();
        return host.lastFrame.texts.stream().anyMatch(t -> t.text().equals(s));
    }

    static void click(String s) throws InterruptedException { Text t = text(s); host.click(t.x() + 3, t.y() + 4); }

    static void rightClick(String s) throws InterruptedException {
        Text t = text(s);
        // Button 1 makes the next click a right click; it is set back to 0 so later clicks are
        // left clicks.
        host.button = 1;
        host.click(t.x() + 3, t.y() + 4);
        host.button = 0;
    }

    static void press(String label) {
        // startsWith lets a label be given by its start, unlike the exact match in the editor
        // tests.
        Button b = host.mc.gui.screen().widgets().stream().filter(w -> w.getMessage().getString().startsWith(label))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        host.click(b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2);
    }

    /**
     * create adds the script to the library, so names() lists it; only its name is changed here.
     */
    static Script make(String name) { Script s = ScriptLibrary.create(); s.name = name; return s; }

    static List<String> names() { return ScriptLibrary.getAll().stream().map(s -> s.name).toList(); }

    @Test
    void newRenameEnableDuplicateDelete() throws Exception {
        // + New adds a script and starts renaming it; the loop deletes its default name one
        // character at a time.
        press("+ New");
        Script s = ScriptLibrary.getAll().getFirst();
        for (int i = 0; i < s.name.length(); i++) host.key("BACKSPACE");
        host.type("Gamma");
        host.key("ENTER");
        assertEquals("Gamma", s.name);

        // The card's toggle enables the script and its label turns to ● ON.
        click("○ OFF");
        assertTrue(s.enabled);
        assertTrue(drawn("● ON"));

        rightClick("Gamma");
        // Duplicate adds a copy after the original and starts renaming it; 20 backspaces empty the
        // field and the blank Enter keeps Gamma copy.
        click("Duplicate");
        for (int i = 0; i < 20; i++) host.key("BACKSPACE");
        host.key("ENTER");   // a blank rename keeps the name
        assertEquals(List.of("Gamma", "Gamma copy"), names());
        rightClick("Gamma copy");
        click("Delete");
        assertEquals(List.of("Gamma"), names());
    }

    @Test
    void folderMoveSearchAndListView() throws Exception {
        Script apple = make("Apple");
        make("Berry");
        // Creating a folder selects it, so the empty-folder message is drawn.
        click("+ New Folder");
        host.type("Work");
        host.key("ENTER");
        assertTrue(ScriptLibrary.getExtraFolders().contains("Work"));
        assertTrue(drawn("No scripts in this folder."));

        // Back to All Scripts so Apple's card is drawn again.
        click("All Scripts");
        Text card = text("Apple"), folder = text("Work");
        // A press on the card body, a small move, then a move onto the folder entry and a release
        // there, which files Apple under Work.
        host.down(card.x() + 20, card.y() + 40);
        host.drag(card.x() + 10, card.y() + 30);
        host.drag(folder.x() + 5, folder.y() + 4);
        host.up(folder.x() + 5, folder.y() + 4);
        assertEquals("Work", apple.folder);

        // The search keeps only names containing ber, so Berry stays and Apple is hidden.
        click("🔍 Search scripts…");
        host.type("ber");
        host.key("ENTER");
        assertTrue(drawn("Berry"));
        assertFalse(drawn("Apple"));

        // In list view the toggle button reads ⊞ Grid for the way back.
        click("≡ List");
        assertTrue(drawn("⊞ Grid"));
        assertTrue(drawn("OFF"), "list rows show the plain toggle");
    }

    @Test
    void reorderByDragExportClearVarsAndRecord() throws Exception {
        make("A");
        make("B");
        Script c = make("C");
        // A is the first card and C the last.
        Text first = text("A"), last = text("C");
        host.down(last.x() + 20, last.y() + 40);
        host.drag(last.x() + 10, last.y() + 30);
        // Dropping C on A's card puts C before A, giving C, A, B.
        host.drag(first.x() + 20, first.y() + 40);
        host.up(first.x() + 20, first.y() + 40);
        assertEquals(List.of("C", "A", "B"), names());

        rightClick("C");
        click("Export");
        // Export writes C.scr into the scripts folder and leaves C's empty stack list as it was.
        assertTrue(Files.exists(dir.resolve("scripts/C.scr")));
        assertTrue(c.stacks.isEmpty());

        ScriptInterpreter.VARS.put("z", "1");
        // Clear Vars empties the variable map.
        press("Clear Vars");
        assertFalse(ScriptInterpreter.VARS.containsKey("z"));

        // Recording turns the sent chat line into a new script appended to the library, its first
        // stack ending with a block that holds the text.
        press("⏺ Rec");
        host.send("hi all");
        press("■ Stop Rec");
        Script macro = ScriptLibrary.getAll().getLast();
        // Four scripts: A, B, C and the recording.
        assertEquals(4, ScriptLibrary.getAll().size());
        assertEquals("hi all", macro.stacks.getFirst().blocks.getLast().params[0]);
        assertTrue(drawn("⏺ Rec"));
    }

    @Test
    void footerClicksMissHiddenCardsAndTheCardBadgeNamesItsFolder() throws Exception {
        // Five cards so that E's card lies under the footer; A, the first, is put in Work for the
        // badge check.
        for (String n : List.of("A", "B", "C", "D", "E")) make(n);
        ScriptLibrary.getAll().getFirst().folder = "Work";
        // The footer takes this click: a sixth script is added and the manager stays open instead
        // of E's editor opening.
        press("+ New");   // E's card lies under the footer's + New
        host.key("ENTER");
        assertInstanceOf(ScriptManagerScreen.class, host.mc.gui.screen());
        assertEquals(6, names().size());
        Text a = text("A");
        // Hovering A, which is in Work, draws its folder badge; text fails the test if the badge
        // is not drawn.
        host.move(a.x() + 20, a.y() + 40);
        text("📁 Work");
    }

    @Test
    void importScreenAddsTheClickedFile() throws Exception {
        press("⬇ Import");
        assertInstanceOf(ImportScreen.class, host.mc.gui.screen());
        // Clicking Alpha in the import list adds it to the library with the one stack from its
        // file.
        click("Alpha");
        assertEquals(List.of("Alpha"), names());
        assertEquals(1, ScriptLibrary.getAll().getFirst().stacks.size());
        // Cancel returns to the manager.
        press("Cancel");
        assertInstanceOf(ScriptManagerScreen.class, host.mc.gui.screen());
    }

    @Test
    void settingsScreenSavesAndAppliesChanges() throws Exception {
        Screen manager = host.mc.gui.screen();
        // The title's colour before any change, compared with the colour after the theme changes.
        int accentBefore = text("Scripts").color();
        press("Settings");
        assertInstanceOf(SettingsScreen.class, host.mc.gui.screen());
        // Turns tooltips off; the test then expects showTooltips false in memory and in the file.
        press("Show tooltips: ON");
        while (host.mc.gui.screen().widgets().stream().noneMatch(b -> b.getMessage().getString().startsWith("Theme:"))) host.scroll(-1);
        // After this press the test expects the stored theme to be midnight.
        press("Theme: GitHub Dark");
        // Done returns to the same manager instance and writes scripture_settings.json.
        press("Done");

        assertSame(manager, host.mc.gui.screen());
        assertFalse(ScriptureSettings.get().showTooltips);
        assertEquals("midnight", ScriptureSettings.get().theme);
        String json = Files.readString(dir.resolve("config/scripture_settings.json"));
        assertTrue(json.contains("\"showTooltips\": false") && json.contains("\"theme\": \"midnight\""), json);
        int accent = text("Scripts").color();
        // The title is redrawn in the new theme's accent, which differs from the one before.
        assertEquals(ScriptureSettings.get().themeAccent(), accent);
        assertNotEquals(accentBefore, accent);
    }
}
