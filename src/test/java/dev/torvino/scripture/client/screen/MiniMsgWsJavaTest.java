/*
 * Tests three helpers directly, without a host: MiniMsg turns tag text into styled Component
 * siblings, WsManager runs named client sockets, and JavaCodeRunner runs code snippets. The socket
 * test talks to in-process loopback WebSocketServer instances. It polls WsManager through await,
 * which retries a supplier until it gives a non-null value. Both servers share one latch counting
 * server-side closes and one semaphore that lets a "hold" message stall a server's reading.
 */
package dev.torvino.scripture.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;

/** MiniMsg tags, WebSockets against a loopback server, and the Java-code runner. */
class MiniMsgWsJavaTest {

    @Test
    void miniMsgTagsBecomeStyledParts() {
        // Tags match in any letter case, so <BOLD> and </bold> pair up. Unknown tags like <foo>
        // and <nope> stay as literal text with an empty style. <c:#00FF88> colours only the text
        // after it, so "x" keeps an empty style and "<nope>" turns green.
        Component c = MiniMsg.parse("<red>Hi <BOLD>there</bold></red> <foo>x<c:#00FF88><nope>");
        List<Component> parts = c.getSiblings();
        assertEquals(List.of("Hi ", "there", " ", "<foo>", "x", "<nope>"), parts.stream().map(Component::text).toList());
        Style red = Style.EMPTY.withColor(ChatFormatting.RED), green = Style.EMPTY.withColor(TextColor.fromRgb(0x00FF88));
        assertEquals(List.of(red, red.withBold(true), Style.EMPTY, Style.EMPTY, Style.EMPTY, green),
                parts.stream().map(Component::getStyle).toList());
    }

    @Test
    void webSocketConnectsSendsReceivesAndCloses() throws Exception {
        // Four server-side closes are expected over the whole test, two of them caused by the
        // reconnects.
        CountDownLatch closed = new CountDownLatch(4);
        // No permits at first, so a "hold" blocks the receiving server until a release, at most 10
        // s.
        Semaphore held = new Semaphore(0);
        WebSocketServer server = echoServer(closed, held), slow = echoServer(closed, held);
        String url = "ws://127.0.0.1:" + server.getPort() + "/";
        try {
            WsManager.connect("w", url);
            // await only ends on non-null, so the status check maps "connected" to "" and anything
            // else to null.
            await(() -> WsManager.getStatus("w").equals("connected") ? "" : null);
            assertEquals("hello", await(() -> WsManager.pollMessage("w")));
            WsManager.send("w", "ping");
            assertEquals("echo:ping", await(() -> WsManager.pollMessage("w")));
            WsManager.send("w", "pong");
            // drainAll hands out arrays of socket name and message, as the assertion below shows.
            String[] pair = await(() -> WsManager.drainAll().stream().findFirst().orElse(null));
            assertArrayEquals(new String[]{"w", "echo:pong"}, pair);
            // A send while the one before is still going out.
            WsManager.send("w", "hold");
            // 1<<24 is 16777216 characters, sent while the server is stalled on "hold", and "b"
            // follows it. Both must arrive whole and in order.
            WsManager.send("w", "a".repeat(1 << 24));
            WsManager.send("w", "b");
            held.release();
            // The echo adds "echo:", 5 characters: 16777216 + 5.
            assertEquals((1 << 24) + 5, await(() -> WsManager.pollMessage("w")).length());
            assertEquals("echo:b", await(() -> WsManager.pollMessage("w")));
            // Reconnecting: the old socket's close is answered after the new socket opened.
            WsManager.connect("w", "ws://127.0.0.1:" + slow.getPort() + "/");
            assertEquals("hello", await(() -> WsManager.pollMessage("w")));
            // The slow server stalls on this "hold", so when w reconnects it cannot answer the
            // close of its old socket until the release. The new socket's "hello" must still come
            // through in the meantime.
            WsManager.send("w", "hold");
            WsManager.connect("w", url);
            assertEquals("hello", await(() -> WsManager.pollMessage("w")));
            held.release();
            // Two closes: the first server's socket from the first reconnect, and the slow
            // server's socket once it was released.
            await(() -> closed.getCount() == 2 ? "" : null);
            // The old socket's late close must not touch the new w connection, which still echoes
            // and stays "connected".
            WsManager.send("w", "again");
            assertEquals("echo:again", await(() -> WsManager.pollMessage("w")));
            assertEquals("connected", WsManager.getStatus("w"));
            // Closed while still connecting.
            WsManager.connect("x", url);
            WsManager.close("x");
            WsManager.close("w");
            // All four closes must arrive within 10 s.
            assertTrue(closed.await(10, TimeUnit.SECONDS));
            assertEquals("disconnected", WsManager.getStatus("w"));
            assertEquals("disconnected", WsManager.getStatus("x"));
            // pollMessage gives null when nothing is queued under a closed name.
            assertNull(WsManager.pollMessage("w"));
        } finally {
            server.stop(1000);
            slow.stop(1000);
        }
        // A malformed URL sets the error status at once, without waiting.
        WsManager.connect("bad", "not a url");
        assertEquals("error: invalid url", WsManager.getStatus("bad"));
        // Both servers are stopped by now, so this connection fails and its status eventually
        // starts with "error: ".
        WsManager.connect("gone", url);
        await(() -> WsManager.getStatus("gone").startsWith("error: ") ? "" : null);
    }

    /** A loopback echo server; "hold" stalls the reading of its socket until {@code held} is released. */
    private static WebSocketServer echoServer(CountDownLatch closed, Semaphore held) throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { conn.send("hello"); }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { closed.countDown(); }
            @Override public void onMessage(WebSocket conn, String message) {
                if (!message.equals("hold")) conn.send("echo:" + message);
                else try { held.tryAcquire(10, TimeUnit.SECONDS); } catch (InterruptedException e) {}
            }
            @Override public void onError(WebSocket conn, Exception ex) {}
            @Override public void onStart() { started.countDown(); }
        };
        server.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        return server;
    }

    @Test
    void javaCodeReturnsWritesOutAndNamesTheCompileErrorLine() {
        Map<String, String> vars = new HashMap<>(Map.of("a", "4"));
        assertEquals("8", JavaCodeRunner.run("return String.valueOf(Integer.parseInt(vars.get(\"a\")) * 2);", vars));
        assertEquals("", JavaCodeRunner.run("_out.put(\"b\", vars.get(\"a\") + \"!\");", vars));
        assertEquals("4!", vars.get("b"));
        String err = JavaCodeRunner.run("int x = 1;\nreturn missing;", vars);
        assertTrue(err.startsWith("compile error: line 2: ") && err.contains("missing"), err);
        assertEquals("error: NumberFormatException: For input string: \"x\"", JavaCodeRunner.run("return \"\" + Integer.parseInt(\"x\");", vars));
    }

    /**
     * Tries up to 500 times with 20 ms sleeps, about 10 s. fail throws, so its return value only
     * satisfies the type.
     */
    private static <T> T await(Supplier<T> poll) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            T v = poll.get();
            if (v != null) return v;
            Thread.sleep(20);
        }
        return fail("timed out");
    }
}
