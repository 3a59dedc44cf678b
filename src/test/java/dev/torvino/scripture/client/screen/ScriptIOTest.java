/*
 * Builds a script with two stacks, nested bodies, an else branch, a disabled block and reporters
 * nested inside parameters, then exports it with ScriptIO.export. It appends hand-written block
 * lines to the file and checks that ScriptIO.importFrom reads everything back. The appended lines
 * show that an unknown block type costs only its own line, and that a block given too few
 * arguments gets defaults for the rest.
 */
package dev.torvino.scripture.client.screen;

import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptIOTest {
    @TempDir static File dir;

    @Test void scrRoundTrip() throws Exception {
        host(dir);
        // The colon in the name, and in the join parameters below, checks that such text survives
        // the file format.
        Script s = new Script("Round: trip");
        s.keybind = "G";
        s.folder = "Tools";
        // A negative x shows that stack positions below zero survive.
        Script.Stack one = new Script.Stack(20, 30), two = new Script.Stack(-5, 400);
        s.stacks.add(one);
        s.stacks.add(two);
        CanvasBlock loop = b(BlockType.FOREVER), ifElse = b(BlockType.IF_ELSE, "x", ">", "2");
        CanvasBlock off = b(BlockType.SAY, "off"), say = b(BlockType.SAY);
        off.disabled = true;
        ReporterBlock join = new ReporterBlock(BlockType.JOIN_REPORT), inner = new ReporterBlock(BlockType.JOIN_REPORT);
        join.params[0] = "a:b";
        inner.params[1] = "c:d";
        join.paramReporters[1] = inner;
        say.paramReporters[0] = join;
        ifElse.body.add(b(BlockType.WAIT, "1"));
        ifElse.elseBody.add(off);
        loop.body.add(ifElse);
        loop.body.add(say);
        one.blocks.add(b(BlockType.WHEN_RUN));
        one.blocks.add(loop);
        two.blocks.add(b(BlockType.SAY, "second"));

        Path file = ScriptIO.scriptsDir().resolve(ScriptIO.export(s));
        // These lines follow the second stack's lines, so the depth-0 WHILE joins that stack as
        // its second block and the depth-1 lines go into its body, which is where the assertions
        // below look for them.
        Files.writeString(file, Files.readString(file)
                + "block\t0\tWHILE\tn\nblock\t1\tNO_SUCH_BLOCK\tz\nblock\t1\tCALL_FUNC\tg\n");
        Script r = ScriptIO.importFrom(file);

        assertEquals(s.name + " G Tools", r.name + " " + r.keybind + " " + r.folder);
        Script.Stack rOne = r.stacks.get(0), rTwo = r.stacks.get(1);
        assertEquals("20,30 -5,400", rOne.x + "," + rOne.y + " " + rTwo.x + "," + rTwo.y);
        CanvasBlock rLoop = rOne.blocks.get(1), rIf = rLoop.body.get(0);
        assertEquals(BlockType.IF_ELSE, rIf.type);
        assertArrayEquals(new String[]{"x", ">", "2"}, rIf.params);
        assertEquals(BlockType.WAIT, rIf.body.get(0).type);
        assertTrue(rIf.elseBody.get(0).disabled);
        assertEquals("off", rIf.elseBody.get(0).params[0]);
        ReporterBlock rJoin = rLoop.body.get(1).paramReporters[0];
        assertEquals("a:b", rJoin.params[0]);
        assertEquals("c:d", rJoin.paramReporters[1].params[1]);
        // the unknown block drops only its own line; CALL_FUNC's missing args take their defaults
        CanvasBlock call = rTwo.blocks.get(1).body.get(0);
        assertEquals(1, rTwo.blocks.get(1).body.size());
        assertArrayEquals(new String[]{"g", "0", "0", "0", "0"}, call.params);
    }
}
