/*
 * Runs scripts built from blocks through the script interpreter on host ticks and checks the chat
 * lines the host's connection records. Covers IF_ELSE branches, loops, functions, try and throw,
 * calls, broadcasts, waits, STOP_ALL and the Java block. One ExampleHost is built once for the
 * whole class, so its recorded chat and the shared ScriptLibrary survive from test to test. For
 * that reason each test first clears both, then creates scripts, rearms them and ticks. runMain
 * bundles that sequence for a single stack; the longer tests repeat it by hand so they can add
 * several stacks.
 */
package dev.torvino.scripture.client.screen;

import static dev.torvino.scripture.client.screen.BlockType.*;
import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import host.ExampleHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8's control flow and job 7's Java block, run by armed scripts on host ticks. */
class InterpreterControlTest {
    @TempDir static File dir;
    static ExampleHost host;

    /**
     * Runs once before any test, so the host, its chat list and the library it feeds are shared by
     * all tests below.
     */
    @BeforeAll static void start() { host = host(dir); }

    /**
     * Builds an IF_ELSE block whose condition is variable, operator and value, as the other
     * condition blocks take it. The given blocks are appended to body for the taken branch and to
     * elseBody for the other one; the lists themselves are only read.
     */
    static CanvasBlock ifElse(String var, String op, String val, List<CanvasBlock> then, List<CanvasBlock> otherwise) {
        CanvasBlock c = b(IF_ELSE, var, op, val);
        c.body.addAll(then);
        c.elseBody.addAll(otherwise);
        return c;
    }

    /** A new script of one stack per argument, enabled or not (rearm with ScriptLibrary.rearmAll). */
    static Script script(String name, boolean enabled, List<?>... stacks) {
        // The new script is already in the library: runMain drops the returned reference and still
        // expects the script to run.
        Script s = ScriptLibrary.create();
        s.name = name;
        s.enabled = enabled;
        // Each argument list becomes one stack in order. toArray into CanvasBlock[] throws
        // ArrayStoreException if a list holds anything else.
        for (List<?> blocks : stacks) s.stacks.add(stack(blocks.toArray(new CanvasBlock[0])));
        return s;
    }

    /**
     * Returns the host's own chat list, not a copy, so a caller must compare it before the next
     * runMain clears it.
     */
    static List<String> runMain(CanvasBlock... blocks) {
        ScriptLibrary.getAll().clear();
        host.connection.chatSent.clear();
        script("Main", true, List.of(blocks));
        ScriptLibrary.rearmAll();
        // Exactly one tick: every expected line must be said without any wait block.
        host.tick();
        return host.connection.chatSent;
    }

    /**
     * Trace of the first run: x is 1, so the first IF_ELSE says "then" and skips its whole else
     * part, including the nested IF_ELSE. IF x==5 is false, so the IF_ELSE inside it never runs.
     * The last condition x==2 is false and says "else".
     */
    @Test void ifElseRunsOneBranchAlsoWhenNested() {
        // The nested blocks are placed in an else part that is never taken, so none of the bad1 to
        // bad3 lines may appear even though they sit in their own IF_ELSE.
        List<CanvasBlock> nested = List.of(ifElse("x", "==", "1", List.of(b(SAY, "bad1")), List.of(b(SAY, "bad2"))), b(SAY, "bad3"));
        assertEquals(List.of("then", "else"), runMain(b(SET_VAR, "x", "1"),
                ifElse("x", "==", "1", List.of(b(SAY, "then")), nested),
                in(b(IF, "x", "==", "5"), ifElse("x", "==", "1", List.of(b(SAY, "bad4")), List.of(b(SAY, "bad5")))),
                ifElse("x", "==", "2", List.of(b(SAY, "bad6")), List.of(b(SAY, "else")))));
        // A function that returns from its else part, called in a then part
        assertEquals(List.of("end"), runMain(b(SET_VAR, "x", "1"), in(b(DEF_FUNC, "f"), ifElse("x", "==", "2", List.of(), List.of(b(RETURN)))),
                ifElse("x", "==", "1", List.of(b(CALL_FUNC, "f")), List.of(b(SAY, "bad7"))), b(SAY, "end")));
    }

    /**
     * Trace: the WHILE raises i to 1 and says w1, skips the SAY at 2, says w3, and breaks at 4.
     * REPEAT says r twice. FOR_EACH over a, b, c skips b. The TRY ends at the throw. add returns
     * 2+3. Helper says h once per call. The broadcast makes Listener say pong. The wait keeps
     * "waited boom" out of the first three ticks.
     */
    @Test void controlFlowLoopsCallsBroadcastWaitAndStop() {
        ScriptLibrary.getAll().clear();
        host.connection.chatSent.clear();
        // Helper is disabled, so it only runs when called: h appears twice in the expected list,
        // once for CALL and once for CALL_ASYNC.
        script("Helper", false, List.of(b(SAY, "h")));
        script("Listener", true, List.of(b(WHEN_BROADCAST, "ping"), b(SAY, "pong")));
        // RETURN_VAL takes its value from a nested reporter that adds argument 0 to argument 1, so
        // CALL_FUNC add 2 3 leaves 5 in _return_value.
        CanvasBlock ret = b(RETURN_VAL);
        ret.paramReporters[0] = r(ADD_REPORT, r(ARG_REPORT, "0"), r(ARG_REPORT, "1"));
        // The throw leaves the TRY before "not here". Its text stays in _error, which the SAY
        // after the wait prints as "waited boom".
        CanvasBlock tryBlock = in(b(TRY), b(THROW, "boom"), b(SAY, "not here"));
        script("Main", true,
                List.of(b(SET_VAR, "i", "0"),
                        in(b(WHILE, "i", "<", "10"), b(ADD_VAR, "i", "1"), in(b(IF, "i", "==", "2"), b(CONTINUE)),
                                in(b(IF, "i", "==", "4"), b(BREAK)), b(SAY, "w{i}")),
                        in(b(REPEAT, "2"), b(SAY, "r")),
                        b(LIST_APPEND, "L", "a"), b(LIST_APPEND, "L", "b"), b(LIST_APPEND, "L", "c"),
                        in(b(FOR_EACH, "item", "L"), in(b(IF, "item", "==", "b"), b(CONTINUE)), b(SAY, "e{item}")),
                        tryBlock,
                        b(CALL_FUNC, "add", "2", "3"), b(SAY, "sum {_return_value}"),
                        b(CALL, "Helper"), b(SAY, "called"), b(CALL_ASYNC, "Helper"), b(BROADCAST, "ping"),
                        b(WAIT_TICKS, "2"), b(SAY, "waited {_error}"), b(STOP_ALL), b(SAY, "never")),
                List.of(in(b(FOREVER), b(ADD_VAR, "n", "1"), b(WAIT_TICKS, "1"))),
                List.of(in(b(DEF_FUNC, "add"), ret)));
        ScriptLibrary.rearmAll();
        // Three ticks give the synchronous part, the async call and the broadcast reply time to
        // run, but do not finish the two-tick wait.
        for (int i = 0; i < 3; i++) host.tick();
        List<String> before = List.of("w1", "w3", "r", "r", "ea", "ec", "sum 5", "h", "called", "h", "pong");
        assertEquals(before, host.connection.chatSent);
        // The pending wait and the third stack's FOREVER loop keep the interpreter running.
        assertTrue(ScriptInterpreter.get().isRunning());
        host.tick();
        host.tick();
        // Exactly one more line arrives: "never" comes after STOP_ALL and must not be said.
        assertEquals(before.size() + 1, host.connection.chatSent.size());
        assertEquals("waited boom", host.connection.chatSent.getLast());
        // Not running after STOP_ALL means the FOREVER stack was stopped too, not just Main.
        assertFalse(ScriptInterpreter.get().isRunning());
    }

    @Test void javaBlockReturnsIntoItsVariableAndOutEntriesReachTheVariables() throws Exception {
        // The snippet reads the script variable x through vars, writes k into _out and returns a
        // string. Base64 keeps the quotes and semicolons of the code intact inside the block
        // parameter.
        String code = "_out.put(\"k\", vars.get(\"x\") + \"!\"); return \"r\" + vars.get(\"x\");";
        ScriptLibrary.getAll().clear();
        host.connection.chatSent.clear();
        // The second stack changes a variable while the code runs on its copy: that change stays
        script("Main", true, List.of(b(SET_VAR, "x", "7"), b(SET_VAR, "other", "old"),
                b(JAVA_CODE, Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.UTF_8)), "res"),
                b(SAY, "{res} {k} {other}")), List.of(b(SET_VAR, "other", "new")));
        ScriptLibrary.rearmAll();
        List<String> chat = host.connection.chatSent;
        // Polls up to 600 ticks with 50 ms sleeps, about 30 s, because the result appears on a
        // later tick. The loop stops at the first chat line, so any extra line later would not be
        // caught here.
        for (int i = 0; i < 600 && chat.isEmpty(); i++) { host.tick(); Thread.sleep(50); }
        assertEquals(List.of("r7 7! new"), chat);
        // k came only from _out, yet it lands in the interpreter's global VARS: _out entries
        // become ordinary variables.
        assertEquals("7!", ScriptInterpreter.VARS.get("k"));
    }
}
