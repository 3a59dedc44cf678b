/*
 * Checks the interpreter's data blocks by arming one enabled script, running a single host tick
 * and reading chosen variables back from ScriptInterpreter.VARS. run gathers the named values into
 * a LinkedHashMap, and pairs builds the expected map from alternating keys and values.
 * assertEquals then compares the two maps, and since both keep insertion order a failure lists
 * them in the same order. Every block must finish within that one tick, since nothing waits.
 */
package dev.torvino.scripture.client.screen;

import static dev.torvino.scripture.client.screen.BlockType.*;
import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import host.ExampleHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8's data blocks: variables, lists, maps, text, math, JSON, encodings and nested reporters. */
class InterpreterDataTest {
    /**
     * Created once for the class; the host below keeps working in this folder for both tests.
     */
    @TempDir static File dir;
    static ExampleHost host;

    @BeforeAll static void start() { host = host(dir); }

    /** Arms one enabled script of these blocks, runs one tick, and returns the named variables. */
    static Map<String, String> run(List<String> names, CanvasBlock... blocks) {
        arm(blocks);
        host.tick();
        Map<String, String> got = new LinkedHashMap<>();
        for (String n : names) got.put(n, ScriptInterpreter.VARS.get(n));
        return got;
    }

    /**
     * Takes the arguments as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its later value.
     */
    static Map<String, String> pairs(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Trace of n: 5+2=7, 7*3=21, 21-1=20. Dividing by 0 leaves n at 20, and 20/8 gives 2.500. L
     * sorted asc is Steve, a, b, since capitals sort first. Removing index 0 leaves a, b, so len
     * is 2 and idx of b is 1. Index 9 gives "". The bad regex "(" leaves x unchanged. nums is 1,
     * 22, so n2 is 22. The unknown {nope} renders as "?".
     */
    @Test void dataBlocksComputeIntoVariables() {
        CanvasBlock nest = b(SET_VAR, "nest");
        // Slot 1 is the value slot of SET_VAR "nest". UPPER of {name} gives STEVE, ADD of 1 and
        // len (2) gives 3, and JOIN makes STEVE3.
        nest.paramReporters[1] = r(JOIN_REPORT, r(UPPER_REPORT, "{name}"), r(ADD_REPORT, "1", r(VAR_REPORT, "len")));
        CanvasBlock fmt = b(SET_VAR, "fmt");
        fmt.paramReporters[1] = r(FORMAT_NUM_REPORT, "2.5", "2");
        Map<String, String> want = pairs(
                "n", "2.500", "greet", "hi Steve, n=2.500, ?",
                "first", "Steve", "len", "2", "idx", "1", "none", "",
                "mj", "{\"k\":\"v\",\"num\":3}", "mh", "false", "mg", "v",
                "rr", "a#b#", "bad", "x", "n2", "22", "joined", "x-y-z",
                "p", "1024", "sq", "4", "cl", "100", "rd", "3.140",
                "j2", "{\"a\":\"Steve\",\"b\":\"2\",\"c\":true}", "jb", "2", "ji", "two",
                "b64", "aGkgU3RldmU=", "dec", "hi Steve", "bad64", "", "ue", "a+b%26c",
                "md5", "900150983cd24fb0d6963f7d28e17f72",
                "sha", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                "nest", "STEVE3", "fmt", "2.50", "e", "{}", "jk", "Steve",
                "jr", "{\"o\":{\"b\":[2,3]}}", "js", "{\"o\":{\"b\":1},\"c\":2}");
        // The default format Locale is JVM-wide, so it is saved here and restored in finally to
        // keep the German setting out of other tests.
        Locale was = Locale.getDefault(Locale.Category.FORMAT);
        Locale.setDefault(Locale.Category.FORMAT, Locale.GERMANY); // numbers stay with a decimal point
        try { assertEquals(want, run(List.copyOf(want.keySet()),
                b(SET_VAR, "name", "Steve"), b(SET_VAR, "n", "5"), b(ADD_VAR, "n", "2"), b(MULTIPLY_VAR, "n", "3"),
                b(SUBTRACT_VAR, "n", "1"), b(DIVIDE_VAR, "n", "0"), b(DIVIDE_VAR, "n", "8"),
                b(STRING_FORMAT, "hi {name}, n={n}, {nope}", "greet"),
                b(LIST_APPEND, "L", "b"), b(LIST_APPEND, "L", "a"), b(LIST_APPEND, "L", "{name}"), b(LIST_SORT, "L", "asc"),
                b(LIST_GET, "L", "0", "first"), b(LIST_REMOVE, "L", "0"), b(LIST_LENGTH, "L", "len"),
                b(LIST_INDEX_OF, "L", "b", "idx"), b(LIST_GET, "L", "9", "none"),
                b(MAP_PUT, "M", "k", "v"), b(MAP_PUT, "M", "num", "3"), b(MAP_TO_JSON, "M", "mj"),
                b(MAP_HAS, "M", "zz", "mh"), b(MAP_GET, "M", "k", "mg"),
                b(REGEX_REPLACE, "a1b22", "\\d+", "#", "rr"), b(REGEX_REPLACE, "x", "(", "#", "bad"),
                b(REGEX_FIND_ALL, "a1b22", "\\d+", "nums"), b(LIST_GET, "nums", "1", "n2"),
                b(STR_SPLIT, "x,y,z", ",", "parts"), b(STR_JOIN, "parts", "-", "joined"),
                b(MATH_POW, "2", "10", "p"), b(MATH_SQRT, "16", "sq"), b(MATH_CLAMP, "150", "0", "100", "cl"),
                b(MATH_ROUND, "3.14159", "2", "rd"),
                b(JSON_BUILD, "a,b", "name,len", "json"), b(JSON_SET_KEY, "{json}", "c", "true", "j2"),
                b(JSON_GET_KEY, "{j2}", "b", "jb"), b(JSON_GET_INDEX, "[1,\"two\",3]", "1", "ji"),
                b(BASE64_ENCODE, "hi {name}", "b64"), b(BASE64_DECODE, "{b64}", "dec"), b(BASE64_DECODE, "!!", "bad64"),
                b(URL_ENCODE, "a b&c", "ue"), b(HASH_MD5, "abc", "md5"), b(HASH_SHA256, "abc", "sha"),
                nest, fmt, b(SET_VAR, "e", "{}"), b(JSON_GET_KEY, "{\"k\":\"{name}\"}", "k", "jk"),
                b(JSON_REMOVE_KEY, "{\"a\":1,\"o\":{\"b\":[2,3]}}", "a", "jr"),
                b(JSON_SET_KEY, "{\"o\":{\"b\":1},\"c\":0}", "c", "2", "js")));
        } finally { Locale.setDefault(Locale.Category.FORMAT, was); }
    }

    /**
     * num-asc compares numerically, so 9 comes before 10 where text order would put "10" first.
     * "5x" is not a number and goes after the numbers, although as text it would sort first.
     */
    @Test void numericSortPutsNumbersBeforeText() {
        assertEquals(pairs("a", "9", "b", "10", "c", "5x"), run(List.of("a", "b", "c"),
                b(LIST_APPEND, "mixed", "10"), b(LIST_APPEND, "mixed", "9"), b(LIST_APPEND, "mixed", "5x"),
                b(LIST_SORT, "mixed", "num-asc"), b(LIST_GET, "mixed", "0", "a"), b(LIST_GET, "mixed", "1", "b"), b(LIST_GET, "mixed", "2", "c")));
    }
}
