/*
 * Records, on a fresh ExampleHost, the chat sent and the hotbar changes made between
 * startRecording and stopRecording, then checks the first stack the recorder returns, rendered as
 * each block's type plus its first parameter.
 */
package dev.torvino.scripture.client.screen;

import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import host.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MacroRecorderTest {
    @TempDir static File dir;

    /**
     * The slot change is first seen on the fifth tick after the chat line, hence WAIT_TICKS 5.
     * Slots 2 and 4 are recorded as 3 and 5, one higher.
     */
    @Test void recordsChatAndHotbarWithWaits() {
        ExampleHost host = host(dir);
        MacroRecorder.startRecording(host.mc);
        host.send("hello there");
        for (int i = 0; i < 4; i++) host.tick();
        host.mc.player.getInventory().setSelectedSlot(2);
        host.tick();
        host.tick();
        host.mc.player.getInventory().setSelectedSlot(4);
        host.tick(); // two ticks after the last change: no wait
        Script s = MacroRecorder.stopRecording(host.mc);
        List<String> got = s.stacks.get(0).blocks.stream()
                .map(b -> b.type + (b.params.length > 0 ? " " + b.params[0] : "")).toList();
        assertEquals(List.of("WHEN_RUN", "SAY hello there", "WAIT_TICKS 5", "HOTBAR_SELECT 3", "HOTBAR_SELECT 5"), got);
    }
}
