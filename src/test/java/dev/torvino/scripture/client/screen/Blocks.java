package dev.torvino.scripture.client.screen;

import java.io.File;
import java.util.List;

import host.ExampleHost;

/** Test helpers shared by the test classes: a started host, blocks, stacks and armed scripts. */
public final class Blocks {
    private Blocks() {}

    /** An invisible example host in this game directory, ticked once. */
    public static ExampleHost host(File dir) {
        ExampleHost h = new ExampleHost(dir, false);
        h.tick();
        return h;
    }

    /** A block of type t, its first params set to p. */
    public static CanvasBlock b(BlockType t, String... p) {
        CanvasBlock c = new CanvasBlock(t);
        System.arraycopy(p, 0, c.params, 0, p.length);
        return c;
    }

    /** A reporter of type t; each of p is a param (String) or a nested ReporterBlock in that slot. */
    public static ReporterBlock r(BlockType t, Object... p) {
        ReporterBlock rb = new ReporterBlock(t);
        for (int i = 0; i < p.length; i++) {
            if (p[i] instanceof ReporterBlock nested) rb.paramReporters[i] = nested; else rb.params[i] = (String) p[i];
        }
        return rb;
    }

    /** Container c with body appended to its body. */
    public static CanvasBlock in(CanvasBlock c, CanvasBlock... body) { c.body.addAll(List.of(body)); return c; }

    /** A stack at 0,0 of these blocks. */
    public static Script.Stack stack(CanvasBlock... blocks) {
        Script.Stack st = new Script.Stack(0, 0);
        st.blocks.addAll(List.of(blocks));
        return st;
    }

    /** Replaces the library with one enabled script of these stacks, armed as the program does. */
    public static Script arm(Script.Stack... stacks) {
        ScriptLibrary.getAll().clear();
        Script s = ScriptLibrary.create();
        s.stacks.addAll(List.of(stacks));
        ScriptLibrary.setEnabled(s, true);
        return s;
    }

    /** As arm, with one stack of these blocks. */
    public static Script arm(CanvasBlock... blocks) { return arm(stack(blocks)); }

    /** The variable's value, or null. */
    public static String v(String name) { return ScriptInterpreter.VARS.get(name); }
}
