/*
 * Covers edge cases of functions, RETURN, TRY and THROW, .scr import, naming new scripts, and
 * macro blocks. run rebuilds the library for each case: a disabled script named "lib" holding one
 * SAY "lib" stack, then an enabled script made of the given stacks. It clears chat and the
 * player's action bar, ticks once and returns the chat lines. The tests read a non-empty action
 * bar as a throw that no TRY caught, and an empty one as every throw handled.
 */
package dev.torvino.scripture.client.screen;

import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.ExampleHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InterpreterSlipsTest {
    @TempDir static File dir;
    static ExampleHost host;

    @BeforeAll static void start() { host = host(dir); }

    /** Arms one script holding these stacks (beside a disabled "lib"), runs a tick, returns the chat sent. */
    private static List<String> run(Script.Stack... stacks) {
        ScriptLibrary.getAll().clear();
        // After the clear the library is empty, so this script is index 0 and get(0) below reaches
        // it.
        ScriptLibrary.create().name = "lib";
        ScriptLibrary.getAll().get(0).stacks.add(stack(b(BlockType.SAY, "lib")));
        host.connection.chatSent.clear();
        host.mc.player.actionBar.clear();
        Script s = ScriptLibrary.create();
        s.stacks.addAll(List.of(stacks));
        // setEnabled arms the script on its own: the next tick runs it without rearmAll.
        ScriptLibrary.setEnabled(s, true);
        host.tick();
        return host.connection.chatSent;
    }

    /**
     * Trace: each of the three WHILE rounds says f, then lib from the called disabled script. r
     * returns before "after return". v returns 5 from inside the IF, so it skips its call to f and
     * RETURN_VAL 7; no fourth "f" appears.
     */
    @Test void functionsRunOncePerCallAndReturnToTheCaller() {
        Script.Stack f = stack(in(b(BlockType.DEF_FUNC, "f"), b(BlockType.SAY, "f")));
        Script.Stack r = stack(in(b(BlockType.DEF_FUNC, "r"), b(BlockType.RETURN), b(BlockType.SAY, "after return")));
        Script.Stack v = stack(in(b(BlockType.DEF_FUNC, "v"),
                in(b(BlockType.IF, "x", "==", "1"), b(BlockType.RETURN_VAL, "5")),
                b(BlockType.CALL_FUNC, "f"), b(BlockType.RETURN_VAL, "7")));
        Script.Stack main = stack(b(BlockType.SET_VAR, "i", "0"),
                in(b(BlockType.WHILE, "i", "<", "3"), b(BlockType.CALL_FUNC, "f"), b(BlockType.CALL, "lib"), b(BlockType.ADD_VAR, "i", "1")),
                b(BlockType.CALL_FUNC, "r"), b(BlockType.SAY, "back from r"),
                b(BlockType.SET_VAR, "x", "1"), b(BlockType.CALL_FUNC, "v"), b(BlockType.SAY, "v gave {_return_value}"));
        assertEquals(List.of("f", "lib", "f", "lib", "f", "lib", "back from r", "v gave 5"), run(f, r, v, main));
        // A RETURN from a loop in a try leaves neither to the caller
        Script.Stack g = stack(in(b(BlockType.DEF_FUNC, "g"), in(b(BlockType.TRY), in(b(BlockType.FOREVER), b(BlockType.RETURN)))));
        // g's RETURN must leave both the FOREVER and the TRY on each call, so the caller's loop
        // says 1 and 2. The final THROW e has no TRY around it.
        assertEquals(List.of("1", "2"), run(g, stack(b(BlockType.SET_VAR, "i", "0"),
                in(b(BlockType.WHILE, "i", "<", "2"), b(BlockType.CALL_FUNC, "g"), b(BlockType.ADD_VAR, "i", "1"), b(BlockType.SAY, "{i}")), b(BlockType.THROW, "e"))));
        // The uncaught throw e is what puts text on the action bar.
        assertFalse(host.mc.player.actionBar.isEmpty());
    }

    /**
     * Trace: the inner TRY catches a. The outer TRY then catches b, so _error is b. In the second
     * TRY, f says "f" and returns; throw c unwinds only to that TRY, skips "not caught", and sets
     * _error to c.
     */
    @Test void throwPopsOnlyItsOwnTry() {
        Script.Stack f = stack(in(b(BlockType.DEF_FUNC, "f"), b(BlockType.SAY, "f")));
        Script.Stack main = stack(
                in(b(BlockType.TRY), in(b(BlockType.TRY), b(BlockType.THROW, "a")), b(BlockType.THROW, "b")),
                b(BlockType.SAY, "after {_error}"),
                in(b(BlockType.TRY), b(BlockType.CALL_FUNC, "f"), b(BlockType.THROW, "c"), b(BlockType.SAY, "not caught")),
                b(BlockType.SAY, "after {_error}"));
        assertEquals(List.of("after b", "f", "after c"), run(f, main));
        // Every throw was caught, so nothing reached the action bar.
        assertTrue(host.mc.player.actionBar.isEmpty());
        // A throw from a function called in a loop in the try leaves both
        Script.Stack t = stack(in(b(BlockType.DEF_FUNC, "t"), b(BlockType.THROW, "d"), b(BlockType.SAY, "not caught")));
        // d is thrown inside t, which is called in a FOREVER in a TRY. The throw leaves the
        // function and the loop up to the TRY, and the WHILE goes on to say 1 and 2.
        assertEquals(List.of("1", "2"), run(t, stack(b(BlockType.SET_VAR, "i", "0"), in(b(BlockType.WHILE, "i", "<", "2"),
                b(BlockType.ADD_VAR, "i", "1"), in(b(BlockType.TRY), in(b(BlockType.FOREVER), b(BlockType.CALL_FUNC, "t"))), b(BlockType.SAY, "{i}")))));
    }

    @Test void tryCatchPartFromAScrFileRunsOnlyOnThrow() throws Exception {
        Path file = ScriptIO.scriptsDir().resolve("t.scr");
        Files.createDirectories(file.getParent());
        // Tab-separated lines: a block line gives a depth number, then the type, then its
        // parameters, and depth 1 nests under the depth-0 block before it. An "else 0" line sends
        // the depth-1 lines after it into that block's elseBody, which the assertion below checks
        // for the first TRY.
        Files.writeString(file, """
                stack\t0\t0
                block\t0\tTRY
                block\t1\tSAY\tin a
                block\t1\tTHROW\toops
                block\t1\tSAY\tnot here
                else\t0
                block\t1\tSAY\tcaught {_error}
                block\t0\tTRY
                block\t1\tSAY\tin b
                else\t0
                block\t1\tSAY\tskipped
                """);
        Script s = ScriptIO.importFrom(file);
        assertEquals(1, s.stacks.get(0).blocks.get(0).elseBody.size());
        // Trace: the first TRY says "in a", its throw skips "not here" and runs the catch part
        // with _error oops. The second TRY does not throw, so its catch part "skipped" never runs.
        assertEquals(List.of("in a", "caught oops", "in b"), run(s.stacks.get(0)));
    }

    /**
     * Trace: three creates give Script 1, 2 and 3. Removing Script 1 frees its number, so the next
     * create takes "Script 1" and the one after that "Script 4". New scripts are appended, so the
     * list order is 2, 3, 1, 4.
     */
    @Test void newScriptsTakeTheFirstFreeName() {
        ScriptLibrary.getAll().clear();
        for (int i = 0; i < 3; i++) ScriptLibrary.create();
        ScriptLibrary.remove(ScriptLibrary.getAll().get(0));
        ScriptLibrary.create();
        ScriptLibrary.create();
        assertEquals(List.of("Script 2", "Script 3", "Script 1", "Script 4"), ScriptLibrary.getAll().stream().map(x -> x.name).toList());
    }

    /**
     * The library starts with "lib" and run's own script; stopping the macro adds a third script
     * whose name begins with "Macro ".
     */
    @Test void macroStopEndsTheStepAndAddsTheMacro() {
        Script.Stack main = stack(b(BlockType.MACRO_START), b(BlockType.MACRO_STOP), b(BlockType.WAIT, "1"));
        assertDoesNotThrow(() -> run(main));
        assertEquals(3, ScriptLibrary.getAll().size());
        assertTrue(ScriptLibrary.getAll().get(2).name.startsWith("Macro "));
    }
}
