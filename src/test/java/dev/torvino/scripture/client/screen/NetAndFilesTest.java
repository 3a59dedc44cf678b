/*
 * Runs HTTP, file, persistent-variable and WebSocket blocks through armed scripts on a host rooted
 * in a temporary folder, against local HTTP and WebSocket servers. These blocks finish over
 * several ticks, so each test uses tickUntil: it ticks with 10 ms sleeps until a condition holds,
 * then asserts it. Each test waits on a result set late in its script before checking the rest.
 * Lists are read through ListStore and files directly under the folder's scripts directory.
 */
package dev.torvino.scripture.client.screen;

import static dev.torvino.scripture.client.screen.BlockType.*;
import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;
import host.ExampleHost;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11: HTTP, files under scripts/, persistent variables and WebSockets, run by armed scripts. */
class NetAndFilesTest {
    @TempDir static Path dir;
    static ExampleHost host;

    /**
     * One host for the class over this temporary folder; the scripts folder checked below lies
     * inside it.
     */
    @BeforeAll static void start() { host = host(dir.toFile()); }

    /**
     * At most 500 rounds of a tick and a 10 ms sleep. The final assertTrue checks once more, so a
     * condition that became true on the last round still passes.
     */
    static void tickUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { host.tick(); Thread.sleep(10); }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    @Test
    void httpGetAndPostReachLoopbackServerAndUnreachableGivesZero() throws Exception {
        // The handler answers with method, the X-Token header and the request body joined by
        // colons, with status 201 for POST and 200 otherwise.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = (ex.getRequestMethod() + ":" + ex.getRequestHeaders().getFirst("X-Token") + ":" + in)
                .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestMethod().equals("POST") ? 201 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        int closed;
        // Opening and closing a ServerSocket gives a loopback port with nothing listening, so the
        // GET to it fails and, as asserted, reports status 0.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) { closed = s.getLocalPort(); }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The header value t{n} becomes t7 and is sent with both requests. The GET has no
            // body, so its reply is "GET:t7:".
            arm(b(SET_VAR, "n", "7"), b(HTTP_SET_HEADER, "X-Token", "t{n}"),
                b(HTTP_GET, base + "/get", "got"), b(HTTP_STATUS, "getStatus"),
                b(HTTP_POST, base + "/post", "id={n}", "text/plain", "posted"), b(HTTP_STATUS, "postStatus"),
                b(HTTP_GET, "http://127.0.0.1:" + closed + "/", "bad"), b(HTTP_STATUS, "badStatus"));
            // badStatus is set by the last block, so once it exists the earlier results are set
            // too.
            tickUntil(() -> v("badStatus") != null);
            assertEquals("GET:t7:", v("got"));
            assertEquals("200", v("getStatus"));
            assertEquals("POST:t7:id=7", v("posted"));
            assertEquals("201", v("postStatus"));
            assertEquals("0", v("badStatus"));
        } finally {
            server.stop(0);
            // HTTP_HEADERS is static, so X-Token is removed here to keep it out of later requests
            // in other tests.
            ScriptInterpreter.HTTP_HEADERS.clear();
        }
    }

    @Test
    void filesStayUnderScriptsFolder() throws Exception {
        // Trace: write "one" and append "-two" give "one-two". notes then lists a.txt as its only
        // entry. After the delete, exists is false. A missing file reads as "". The write to
        // ../escape.txt must create nothing outside scripts.
        arm(b(FILE_WRITE, "notes/a.txt", "one"), b(FILE_APPEND, "notes/a.txt", "-two"),
            b(FILE_READ, "notes/a.txt", "content"), b(FILE_EXISTS, "notes/a.txt", "there"),
            b(FILE_LIST, "notes", "files"), b(FILE_DELETE, "notes/a.txt"), b(FILE_EXISTS, "notes/a.txt", "gone"),
            b(FILE_READ, "missing.txt", "none"), b(FILE_WRITE, "../escape.txt", "x"));
        tickUntil(() -> v("none") != null);
        assertEquals("one-two", v("content"));
        assertEquals("true", v("there"));
        assertEquals("a.txt", ListStore.getAt("files", 0));
        assertEquals(1, ListStore.length("files"));
        assertEquals("false", v("gone"));
        assertEquals("", v("none"));
        // Relative paths resolve under the host folder's scripts directory.
        assertTrue(Files.isDirectory(dir.resolve("scripts/notes")));
        // escape.txt would sit one level above scripts if the parent path were followed.
        assertFalse(Files.exists(dir.resolve("escape.txt")));
    }

    @Test
    void savedVariableSurvivesRestartOfVariables() throws Exception {
        // SAVE_VAR stores the variable as a "name<TAB>value" line in scripts/persistent_vars.txt.
        // The wait until nothing runs ensures the write is done before the file is read.
        arm(b(SET_VAR, "score", "42"), b(SAVE_VAR, "score"));
        tickUntil(() -> !ScriptInterpreter.get().isRunning());
        assertTrue(Files.readString(dir.resolve("scripts/persistent_vars.txt")).contains("score\t42"));
        // clearVars drops the in-memory variables, so the 42 that LOAD_VAR gives back can only
        // come from the file.
        ScriptInterpreter.clearVars();
        arm(b(LOAD_VAR, "score"));
        tickUntil(() -> v("score") != null);
        assertEquals("42", v("score"));
    }

    @Test
    void webSocketMessageFiresTriggerAndScriptAnswers() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // The server sends "hello" on open and records every message it receives, plus "closed"
        // when a socket closes.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket c, ClientHandshake h) { c.send("hello"); }
            public void onClose(WebSocket c, int code, String reason, boolean remote) { received.add("closed"); }
            public void onMessage(WebSocket c, String m) { received.add(m); }
            public void onError(WebSocket c, Exception e) {}
            public void onStart() {}
        };
        server.start();
        try {
            // The loop ticks until the server is bound and its port is known.
            tickUntil(() -> server.getPort() != 0);
            ScriptLibrary.getAll().clear();
            Script s = ScriptLibrary.create();
            Script.Stack run = new Script.Stack(0, 0), onMsg = new Script.Stack(0, 100);
            run.blocks.add(b(WS_CONNECT, "ws1", "ws://127.0.0.1:" + server.getPort()));
            // Trace: the server's "hello" fires this stack, so got is hello and st is connected.
            // The stack sends echo:hello, waits 5 ticks, closes ws1 and reads disconnected into
            // after.
            onMsg.blocks.addAll(List.of(b(WHEN_WS_MESSAGE, "ws1"), b(SET_VAR, "got", "{_ws_message}"),
                b(WS_STATUS, "ws1", "st"), b(WS_SEND, "ws1", "echo:{_ws_message}"), b(WAIT_TICKS, "5"),
                b(WS_CLOSE, "ws1"), b(WS_STATUS, "ws1", "after")));
            s.stacks.addAll(List.of(run, onMsg));
            ScriptLibrary.setEnabled(s, true);
            // The server records "closed" only after the script's WS_CLOSE, so by then all
            // variables above are set.
            tickUntil(() -> received.contains("closed"));
            assertEquals("hello", v("got"));
            assertEquals("connected", v("st"));
            assertEquals("echo:hello", received.get(0));
            assertEquals("disconnected", v("after"));
        } finally {
            server.stop(1000);
        }
    }
}
