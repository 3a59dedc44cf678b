/*
 * Starts a host over a prepared game directory and checks what its first tick loads and what the
 * open key and client events do next. start() writes a settings file and three script files before
 * creating the host, so the host's first tick reads them. All three tests share that one host, its
 * library and the variable map, so one test's enabled scripts and variables stay visible to the
 * others.
 */
package dev.torvino.scripture.client;

import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.torvino.scripture.client.screen.Script;
import dev.torvino.scripture.client.screen.ScriptIO;
import dev.torvino.scripture.client.screen.ScriptInterpreter;
import dev.torvino.scripture.client.screen.ScriptLibrary;
import dev.torvino.scripture.client.screen.ScriptManagerScreen;
import dev.torvino.scripture.client.screen.ScriptureSettings;
import host.ExampleHost;
import net.minecraft.client.gui.components.Button;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client start as Fabric runs it: entrypoints, first tick, the open key and the client events. */
class ClientStartTest {
    @TempDir static Path dir;
    /**
     * Created once in start() and shared by every test in the class.
     */
    static ExampleHost host;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The first test reads these two values back to show that the first tick loaded this file.
        Files.writeString(dir.resolve("config/scripture_settings.json"), "{\"theme\": \"nord\", \"maxStepsPerTick\": 250}");
        Path scripts = Files.createDirectories(dir.resolve("scripts"));
        // Tab-separated lines: a name, then a stack with its x and y, then block lines carrying a
        // type name and its params; Alpha sets started and draws a HUD text.
        Files.writeString(scripts.resolve("Alpha.scr"), "name\tAlpha\nstack\t20\t20\n"
                + "block\t0\tSET_VAR\tstarted\tyes\nblock\t0\tUI_TEXT\ttxt\tHi HUD\t10\t10\t#FFFFFF\n");
        // Beta has four stacks, each a trigger followed by a SET_VAR, so one variable per trigger
        // shows which triggers fired.
        Files.writeString(scripts.resolve("Beta.scr"), "name\tBeta\n"
                + "stack\t0\t0\nblock\t0\tWHEN_CHAT_RECEIVED\thello\nblock\t0\tSET_VAR\tchat\t{_chat_sender}\n"
                + "stack\t0\t100\nblock\t0\tWHEN_COMMAND\tgreet\nblock\t0\tSET_VAR\tcmd\t{_cmd_arg0}\n"
                + "stack\t0\t200\nblock\t0\tWHEN_JOIN\nblock\t0\tSET_VAR\tjoined\tyes\n"
                + "stack\t0\t300\nblock\t0\tWHEN_SCROLL\tup\nblock\t0\tSET_VAR\tscrolled\tup\n");
        // Written in ISO-8859-1 with a non-ASCII name; the manager test expects this file to
        // survive a save as one that failed to load.
        Files.writeString(scripts.resolve("Gamma.scr"), "name\tCafé\n", java.nio.charset.StandardCharsets.ISO_8859_1);
        host = host(dir.toFile());
    }

    /**
     * Finds a loaded script by name; orElseThrow fails the test when no script has that name.
     */
    static Script named(String name) {
        return ScriptLibrary.getAll().stream().filter(s -> s.name.equals(name)).findFirst().orElseThrow();
    }

    @Test
    void firstTickLoadsSettingsAndScriptsAndAnEnabledScriptRunsAndDraws() {
        assertEquals("nord", ScriptureSettings.get().theme);
        assertEquals(250, ScriptureSettings.get().maxStepsPerTick);
        Script alpha = named("Alpha");
        assertEquals(4, named("Beta").stacks.size());
        ScriptLibrary.setEnabled(alpha, true);
        host.tick();
        assertEquals("yes", ScriptInterpreter.VARS.get("started"));
        assertTrue(host.lastFrame.texts.stream().anyMatch(t -> t.text().equals("Hi HUD")), "HUD overlay drawn");
    }

    @Test
    void keyOpensManagerAndClosingSavesScriptsAndVariables() throws Exception {
        // The K press is acted on by the following tick, which opens the manager.
        host.key("K");
        host.tick();
        assertInstanceOf(ScriptManagerScreen.class, host.mc.gui.screen());
        // Finds + New by its exact label and clicks inside it; the new script is appended to the
        // library, which is why getLast picks it.
        Button add = host.mc.gui.screen().widgets().stream().filter(b -> b.getMessage().getString().equals("+ New")).findFirst().orElseThrow();
        host.click(add.getX() + 5, add.getY() + 5);
        Script made = ScriptLibrary.getAll().getLast();
        // Put just before closing, so finding kept, a tab and 42 in persistent_vars.txt shows that
        // closing writes the variable map.
        ScriptInterpreter.VARS.put("kept", "42");
        host.key("ESCAPE");   // ends the rename
        host.key("ESCAPE");   // closes the manager
        assertNull(host.mc.gui.screen());
        assertTrue(Files.exists(dir.resolve("scripts").resolve(ScriptIO.fileNameFor(made))));
        assertTrue(Files.exists(dir.resolve("scripts/Gamma.scr")), "a file that failed to load is kept");
        assertTrue(Files.readString(dir.resolve("scripts/persistent_vars.txt")).contains("kept\t42"));
        // K with no screen open opens the manager; the second K arrives while it is open.
        host.key("K");
        host.tick();
        host.key("K");   // a press while a screen is open opens nothing over it
        host.tick();
        assertInstanceOf(ScriptManagerScreen.class, host.mc.gui.screen());
        // Closes the manager so no screen stays open for the other tests sharing this host.
        host.key("ESCAPE");
    }

    @Test
    void clientEventsFireTheirTriggers() {
        ScriptLibrary.setEnabled(named("Beta"), true);
        // Only the first line contains hello; _chat_sender becomes Bob, the name inside the angle
        // brackets.
        host.chat("<Bob> well hello");
        host.chat("<Bob> nothing here");
        host.tick();
        assertEquals("Bob", ScriptInterpreter.VARS.get("chat"));
        // /greet is taken by WHEN_COMMAND and its words split into _cmd_arg0 and _cmd_arg1; /other
        // matches no trigger, so it reaches the server as a command without its slash.
        host.send("/greet a b");
        host.send("/other x");
        host.tick();
        assertEquals("a", ScriptInterpreter.VARS.get("cmd"));
        assertEquals("b", ScriptInterpreter.VARS.get("_cmd_arg1"));
        assertEquals(List.of("other x"), host.connection.commandsSent);
        host.join();
        // A scroll of -1 must not fire WHEN_SCROLL up; only the scroll of 1 below sets scrolled.
        host.scroll(-1);
        host.tick();
        assertEquals("yes", ScriptInterpreter.VARS.get("joined"));
        assertNull(ScriptInterpreter.VARS.get("scrolled"));
        host.scroll(1);
        host.tick();
        assertEquals("up", ScriptInterpreter.VARS.get("scrolled"));
    }
}
