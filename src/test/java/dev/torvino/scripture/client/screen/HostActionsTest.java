/*
 * Arms scripts of action blocks and of read blocks, ticks the shared host and checks the effects
 * on host state: player movement and rotation, chat and command records, options, particles and
 * clipboard, then variables filled from player and world state. Each test builds its script with
 * arm, which empties the library first, so the two tests never run each other's blocks; the host
 * and its player stay shared.
 */
package dev.torvino.scripture.client.screen;

import static dev.torvino.scripture.client.screen.BlockType.*;
import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.ExampleHost;
import net.minecraft.client.CameraType;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9 and 10: a script's actions reach the stand-in host, and its reads come from host state. */
class HostActionsTest {
    @TempDir static File dir;
    /**
     * Shared by both tests; player position and rotation carry over from one to the other.
     */
    static ExampleHost host;

    @BeforeAll static void start() { host = host(dir); }

    /**
     * A SET_VAR whose value slot, index 1, holds a reporter built from the given type and string
     * params, so the variable takes the reporter's value.
     */
    static CanvasBlock reporting(String var, BlockType reporter, String... params) {
        CanvasBlock c = b(SET_VAR, var);
        // The cast spreads params into separate varargs arguments instead of passing the array as
        // one element.
        c.paramReporters[1] = r(reporter, (Object[]) params);
        return c;
    }

    @Test void actionsReachTheHost() {
        // Yaw 0 faces south, so forward movement is along +z.
        host.set("yaw", "0");
        double x0 = host.mc.player.getX(), z0 = host.mc.player.getZ();
        arm(b(MOVE_REL, "0", "0", "1"), b(MOVE_FORWARD, "3"), b(SAY, "hi {_player_name}"), b(COMMAND, "/give @s stone"),
                b(FACE, "90"), b(TURN_RIGHT, "45"), b(LOOK_DOWN, "30"),
                b(SEND_TITLE, "<red>Big"), b(SEND_SUBTITLE, "small"), b(SEND_ACTION_BAR, "bar"),
                b(PLAY_SOUND, "entity.player.levelup"), b(PARTICLE_EMIT, "heart", "1", "65", "2", "3"),
                b(TOAST_NOTIF, "Done", "all good"), b(COPY_CLIPBOARD, "clip {_player_name}"),
                b(HOTBAR_SELECT, "2"), b(NARRATE, "spoken"), b(TOGGLE_PERSPECTIVE), b(SET_FOV, "90"),
                b(SET_SENSITIVITY, "50"), b(SET_RENDER_DIST, "40"), b(SWING_HAND, "off"), b(SCREENSHOT),
                b(DISCONNECT, "bye"));
        // After the first tick keyUp is held for the forward move; it is released within three
        // more ticks.
        host.tick();
        assertTrue(host.mc.options.keyUp.isDown());
        for (int i = 0; i < 3; i++) host.tick();
        assertFalse(host.mc.options.keyUp.isDown());
        // The exact offsets fix how far these four ticks moved the player along each axis.
        assertEquals(0.6, host.mc.player.getZ() - z0, 1e-9);
        assertEquals(-0.175, host.mc.player.getX() - x0, 1e-9); // pushed right: west when facing south
        // Zeroes the velocity so leftover motion does not move the player during the next tick.
        host.mc.player.setDeltaMovement(0, 0, 0);
        // No chat after four ticks: the blocks after the moves run on the next tick.
        assertTrue(host.connection.chatSent.isEmpty());
        host.tick();
        assertTrue(host.record().containsAll(List.of("chat sent: hi Player", "command sent: /give @s stone",
                "title: Big", "subtitle: small", "action bar: bar", "toast: Done / all good",
                "sound: minecraft:entity.player.levelup", "narrated: spoken")), host.record().toString());
        // 135 is FACE 90 plus TURN_RIGHT 45; the pitch of 30 comes from LOOK_DOWN 30.
        assertEquals(135f, host.mc.player.getYRot());
        assertEquals(30f, host.mc.player.getXRot());
        // PARTICLE_EMIT adds three heart particles to the level.
        assertEquals(List.of("heart", "heart", "heart"), host.mc.level.particles.stream().map(p -> p.type().name()).toList());
        assertEquals("clip Player", host.mc.keyboardHandler.getClipboard());
        Options o = host.mc.options;
        // Slot 1 comes from HOTBAR_SELECT 2, sensitivity 0.5 from 50, render distance 40 ends as
        // 32, one off-hand swing, one screenshot and the disconnect reason bye.
        assertEquals(List.of(1, CameraType.THIRD_PERSON_BACK, 90, 0.5, 32, List.of(InteractionHand.OFF_HAND), 1, "bye"),
                List.of(host.mc.player.getInventory().getSelectedSlot(), o.getCameraType(), o.fov().get(), o.sensitivity().get(),
                        o.renderDistance().get(), host.mc.player.swings, Screenshot.taken,
                        host.connection.getConnection().disconnectReason.getString()));
    }

    @Test void readsComeFromPlayerAndWorldState() {
        // host.set writes player and world state that the read blocks report below.
        host.set("pos", "3.5 64 -2.5");
        host.set("health", "13");
        host.set("biome", "desert");
        host.set("block", "3 63 -3 gold_block");
        host.set("dimension", "the_nether");
        host.set("rain", "true");
        host.set("gamemode", "creative");
        // The crosshair rests on 3 63 -3, the gold block set above, so READ_LOOKING_AT gives
        // gold_block.
        host.mc.hitResult = new BlockHitResult(new BlockPos(3, 63, -3));
        host.mc.level.clockTime = 24000 * 3 + 5999; // the tick that runs the script adds one
        // Speed with amplifier 1, so EFFECT_LEVEL_REPORT gives 1 and haste is absent.
        host.mc.player.effects.add(new MobEffectInstance(new MobEffect("speed"), 100, 1));
        arm(b(READ_POS_X, "px"), b(READ_POS_Z, "pz"), b(READ_HEALTH, "hp"),
                b(READ_BLOCK_AT, "at", "0", "63", "0"), b(READ_BLOCK_AT, "air", "0", "70", "0"), b(READ_BLOCK_BELOW, "below"),
                b(READ_BIOME, "biome"), b(READ_DIMENSION, "dim"), b(READ_IS_RAINING, "rain"),
                b(READ_GAMEMODE, "mode"), b(READ_LIGHT_LEVEL, "light"), b(READ_LOOKING_AT, "look"), b(READ_TIME, "time"),
                b(INV_COUNT, "cobblestone", "cobble"), b(INV_COUNT, "diamond", "dia"),
                reporting("speed", HAS_EFFECT_REPORT, "speed"), reporting("lvl", EFFECT_LEVEL_REPORT, "speed"),
                reporting("haste", HAS_EFFECT_REPORT, "haste"), reporting("under", BLOCK_AT_REPORT, "3.5", "63", "-2.5"));
        host.tick();
        Map<String, String> want = new LinkedHashMap<>();
        // Key-value pairs: the player at 3.5 64 -2.5 stands over 3 63 -3 (floors of the
        // coordinates), the gold block; 24000 * 3 + 5999 plus one tick is 6000 into a day, and
        // READ_TIME gives 6000.
        String[] kv = {"px", "3.500", "pz", "-2.500", "hp", "13", "at", "stone", "air", "air", "below", "gold_block",
                "biome", "minecraft:desert", "dim", "the_nether", "rain", "true",
                "mode", "creative", "look", "gold_block", "time", "6000", "cobble", "32", "dia", "0", "light", "15",
                "speed", "true", "lvl", "1", "haste", "false", "under", "gold_block"};
        Map<String, String> got = new LinkedHashMap<>();
        // Both maps use the same keys in the same order, so one failure shows every mismatched
        // variable at once.
        for (int i = 0; i < kv.length; i += 2) { want.put(kv[i], kv[i + 1]); got.put(kv[i], ScriptInterpreter.VARS.get(kv[i])); }
        assertEquals(want, got);
    }
}
