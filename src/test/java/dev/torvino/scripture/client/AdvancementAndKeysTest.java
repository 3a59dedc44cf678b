/*
 * Checks that an enabled script's advancement and key triggers fire from host events. The helper
 * builds each stack as a trigger followed by a SET_VAR that copies {_advancement} into a named
 * variable, so whether that variable is set shows whether its trigger ran. Each event is followed
 * by a tick before the variables are read.
 */
package dev.torvino.scripture.client;

import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import dev.torvino.scripture.client.screen.BlockType;
import dev.torvino.scripture.client.screen.Blocks;
import dev.torvino.scripture.client.screen.Script;
import dev.torvino.scripture.client.screen.ScriptInterpreter;
import dev.torvino.scripture.client.screen.ScriptLibrary;
import host.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdvancementAndKeysTest {
    @TempDir static Path dir;

    private static Script.Stack stack(BlockType trigger, String param, String var) {
        return Blocks.stack(b(trigger, param), b(BlockType.SET_VAR, var, "{_advancement}"));
    }

    /** WHEN_ADVANCEMENT fires through the advancement mixin; WHEN_KEY reads a captured arrow-key name. */
    @Test
    void advancementMixinAndCapturedKeyNamesFireTheirTriggers() {
        // A host rooted in its own game subdirectory; host() has already ticked it once.
        ExampleHost host = host(new File(dir.toFile(), "game"));
        Script s = ScriptLibrary.create();
        // The param is written in mixed case with no namespace, yet the event id
        // minecraft:story/mine_stone sets mined below, so the match ignores both.
        s.stacks.add(stack(BlockType.WHEN_ADVANCEMENT, "Story/Mine_Stone", "mined"));
        s.stacks.add(stack(BlockType.WHEN_KEY, "UP", "up"));
        ScriptLibrary.setEnabled(s, true);
        var vars = ScriptInterpreter.VARS;

        host.advancement("minecraft:story/smelt_iron");
        host.tick();
        // _advancement is set by the event itself, without its minecraft: namespace, even though
        // no stack waits for smelt_iron.
        assertEquals("story/smelt_iron", vars.get("_advancement"));
        assertNull(vars.get("mined"), "another advancement does not fire it");

        host.advancement("minecraft:story/mine_stone");
        host.tick();
        assertEquals("story/mine_stone", vars.get("mined"));

        // A tick with no key press must leave up unset, so its later value can only come from the
        // press.
        host.tick();
        assertNull(vars.get("up"));
        host.key("UP");
        host.tick();
        assertNotNull(vars.get("up"), "WHEN_KEY UP fires on the up-arrow press");
    }
}
