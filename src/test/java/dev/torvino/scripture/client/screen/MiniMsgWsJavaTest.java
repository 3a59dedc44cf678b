package dev.torvino.scripture.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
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
        Component c = MiniMsg.parse("<red>Hi <BOLD>there</bold></red> <foo>x<c:#00FF88><nope>");
        List<Component> parts = c.getSiblings();
        assertEquals(List.of("Hi ", "there", " ", "<foo>", "x", "<nope>"), parts.stream().map(Component::text).toList());
        Style red = Style.EMPTY.withColor(ChatFormatting.RED), green = Style.EMPTY.withColor(TextColor.fromRgb(0x00FF88));
        assertEquals(List.of(red, red.withBold(true), Style.EMPTY, Style.EMPTY, Style.EMPTY, green),
                parts.stream().map(Component::getStyle).toList());
    }

    @Test
    void webSocketConnectsSendsReceivesAndCloses() throws Exception {
        CountDownLatch started = new CountDownLatch(1), closed = new CountDownLatch(1);
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { conn.send("hello"); }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { closed.countDown(); }
            @Override public void onMessage(WebSocket conn, String message) { conn.send("echo:" + message); }
            @Override public void onError(WebSocket conn, Exception ex) {}
            @Override public void onStart() { started.countDown(); }
        };
        server.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        String url = "ws://127.0.0.1:" + server.getPort() + "/";
        try {
            WsManager.connect("w", url);
            await(() -> WsManager.getStatus("w").equals("connected") ? "" : null);
            assertEquals("hello", await(() -> WsManager.pollMessage("w")));
            WsManager.send("w", "ping");
            assertEquals("echo:ping", await(() -> WsManager.pollMessage("w")));
            WsManager.send("w", "pong");
            String[] pair = await(() -> WsManager.drainAll().stream().findFirst().orElse(null));
            assertArrayEquals(new String[]{"w", "echo:pong"}, pair);
            WsManager.close("w");
            assertTrue(closed.await(10, TimeUnit.SECONDS));
            assertEquals("disconnected", WsManager.getStatus("w"));
            assertNull(WsManager.pollMessage("w"));
        } finally {
            server.stop(1000);
        }
        WsManager.connect("bad", "not a url");
        assertEquals("error: invalid url", WsManager.getStatus("bad"));
        WsManager.connect("gone", url);
        await(() -> WsManager.getStatus("gone").startsWith("error: ") ? "" : null);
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

    private static <T> T await(Supplier<T> poll) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            T v = poll.get();
            if (v != null) return v;
            Thread.sleep(20);
        }
        return fail("timed out");
    }
}
