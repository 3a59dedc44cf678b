package dev.torvino.scripture.client.screen;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Static WebSocket connection pool.
 *
 * Connections are identified by a string id;
 * opening a new connection with the same id automatically closes the old one.
 *
 * Incoming messages are queued per connection.
 */
public class WsManager {

    private WsManager() {}

    private static final Map<String, WebSocket>         connections = new ConcurrentHashMap<>();
    private static final Map<String, String>             statusMap  = new ConcurrentHashMap<>();
    private static final Map<String, Queue<String>>      msgQueues  = new ConcurrentHashMap<>();
    private static final Map<String, CompletableFuture<WebSocket>> lastSend = new ConcurrentHashMap<>();
    private static final HttpClient                      client     = HttpClient.newHttpClient();

    // ── public API ────────────────────────────────────────────────────────────

    /** Open a WebSocket connection identified by {@code id}, replacing any existing one. */
    public static void connect(String id, String url) {
        // Closing first discards the previous socket, status and queued messages stored under this
        // id.
        close(id);
        // The queue exists before the URL is checked, so pollMessage on this id returns null
        // rather than missing state.
        Queue<String> queue = new ConcurrentLinkedQueue<>();
        msgQueues.put(id, queue);
        URI uri;
        try { uri = URI.create(url); }
        catch (IllegalArgumentException e) {
            statusMap.put(id, "error: invalid url");
            return;
        }
        statusMap.put(id, "connecting");
        // The socket only enters connections in onOpen. Until then send() finds nothing and drops
        // the message. A newer connect or a close of this id replaces or removes the queue, which
        // marks this attempt as stale.
        client.newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
            // Per-connection buffer that joins text fragments until the frame marked last arrives.
            private final StringBuilder text = new StringBuilder();

            @Override
            public void onOpen(WebSocket ws) {
                if (msgQueues.get(id) != queue) { ws.sendClose(WebSocket.NORMAL_CLOSURE, ""); return; }
                connections.put(id, ws);
                statusMap.put(id, "connected");
                // The JDK WebSocket delivers nothing until more messages are requested, so exactly
                // one is requested here and after every onText.
                ws.request(1);
            }

            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                text.append(data);
                if (last) {
                    String msg = text.toString();
                    text.setLength(0);
                    // The queue may have been removed by close(id), so it is recreated on demand.
                    msgQueues.computeIfAbsent(id, k -> new ConcurrentLinkedQueue<>()).add(msg);
                }
                ws.request(1);
                // Returning null lets the JDK reclaim data immediately; that is fine because its
                // contents were already copied into the buffer.
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
                // A socket already replaced under this id leaves the newer one and its status alone.
                if (connections.remove(id, ws)) statusMap.put(id, "disconnected");
                return null;
            }

            @Override
            public void onError(WebSocket ws, Throwable error) {
                if (connections.remove(id, ws)) statusMap.put(id, "error: " + error.getMessage());
            }
        // A failed opening handshake never reaches the listener, only the returned future.
        }).exceptionally(e -> { if (msgQueues.get(id) == queue) statusMap.put(id, "error: " + e.getMessage()); return null; });
    }

    /** Send a text message over the connection identified by {@code id} (no-op if not connected). */
    public static void send(String id, String message) {
        WebSocket ws = connections.get(id);
        // The whole message goes as one final frame. The socket refuses a send while the previous
        // one is still going out, so each waits for the last; send failures are not reported here.
        if (ws != null) lastSend.compute(id, (k, last) -> (last == null ? CompletableFuture.completedFuture(ws)
                : last.exceptionally(e -> ws)).thenCompose(w -> ws.sendText(message, true)));
    }

    /** Close the connection identified by {@code id}. No-op if not connected. */
    public static void close(String id) {
        // Removing first means concurrent send() calls stop finding this socket before the close
        // frame goes out.
        WebSocket ws = connections.remove(id);
        CompletableFuture<WebSocket> last = lastSend.remove(id);
        if (ws != null) {
            // The close frame goes after any message still waiting to be sent.
            if (last != null) last.handle((w, e) -> ws.sendClose(WebSocket.NORMAL_CLOSURE, ""));
            else try { ws.sendClose(WebSocket.NORMAL_CLOSURE, ""); } catch (Exception ignored) {}
        }
        // Status and any unread messages are discarded even if sending the close frame failed.
        statusMap.remove(id);
        msgQueues.remove(id);
    }

    /** Returns the current status string for the given id: "connecting", "connected", "disconnected", or "error: …". */
    public static String getStatus(String id) {
        // Unknown and closed ids both report "disconnected".
        return statusMap.getOrDefault(id, "disconnected");
    }

    /** Closes all open connections. */
    public static void closeAll() {
        // The key set is copied because close() removes entries while iterating. Only ids with an
        // open socket are visited.
        for (String id : new ArrayList<>(connections.keySet())) close(id);
    }

    // ── message queue ─────────────────────────────────────────────────────────

    /** Poll the next incoming message for the connection identified by {@code id}, or {@code null} if empty. */
    public static String pollMessage(String id) {
        Queue<String> q = msgQueues.get(id);
        return q != null ? q.poll() : null;
    }

    /**
     * Drain every pending message across all connections.
     * @return list of {@code [connectionId, message]} pairs
     */
    public static List<String[]> drainAll() {
        List<String[]> out = new ArrayList<>();
        // Messages stay FIFO within each connection, with no ordering across connections. Messages
        // arriving during the drain may be left for the next call.
        for (var e : msgQueues.entrySet()) {
            String msg;
            while ((msg = e.getValue().poll()) != null)
                out.add(new String[]{e.getKey(), msg});
        }
        return out;
    }
}
