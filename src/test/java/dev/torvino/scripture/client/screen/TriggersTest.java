/*
 * Arms stacks that each start with a trigger block and drives the host with chat, sends, commands,
 * a join, keys, scroll, mouse clicks and changed player or world state. It then checks the
 * variables those stacks set. Most stacks come from count, so how often a trigger ran reads as a
 * number.
 */
package dev.torvino.scripture.client.screen;

import static dev.torvino.scripture.client.screen.BlockType.*;
import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import host.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: triggers fired from host events and polled state, each running its stack. */
class TriggersTest {
    @TempDir static Path dir;
    static ExampleHost host;

    @BeforeAll static void start() { host = host(dir.toFile()); }

    /** A trigger stack that counts its runs in the variable named counter. */
    static Script.Stack count(String counter, BlockType trigger, String... params) {
        return stack(b(trigger, params), b(ADD_VAR, counter, "1"));
    }

    /** Blocks.arm with the variables cleared first. */
    static Script arm(Script.Stack... stacks) { ScriptInterpreter.clearVars(); return Blocks.arm(stacks); }

    /**
     * Unset counters read as "0", so a trigger that never fired compares equal to "0", as in the
     * six zeros checked below.
     */
    static String v(String name) { return ScriptInterpreter.VARS.getOrDefault(name, "0"); }

    @Test
    void chatCommandAndJoinTriggers() {
        PersistentVars.save("coins", "9");
        // The "(" pattern is not a valid regex; its counter is never read, and the assertions
        // below show that the other chat triggers still fire beside it.
        arm(count("bad", WHEN_CHAT_PATTERN, "("), count("rec", WHEN_CHAT_RECEIVED, "hello"), count("con", WHEN_CHAT_CONTAINS, "WORLD"),
            stack(b(WHEN_CHAT_PATTERN, "score: \\d+"), b(SET_VAR, "m", "{_chat_match}")),
            count("sent", WHEN_CHAT_SENT, "hi"),
            stack(b(WHEN_COMMAND, "greet"), b(SET_VAR, "who", "{_cmd_arg0}")),
            stack(b(WHEN_JOIN), b(SET_VAR, "joined", "{coins}")));
        host.chat("<Bob> Hello world");
        host.tick();
        assertEquals("1", v("rec"));
        assertEquals("1", v("con"));
        assertEquals("Bob", v("_chat_sender"));
        host.chat("Your score: 12 points");
        host.tick();
        // The game message has no "hello", so rec stays at 1, while the pattern stack copies the
        // whole message into m, not just the part the regex matched.
        assertEquals("1", v("rec"));
        assertEquals("Your score: 12 points", v("m"));
        host.send("hi all");
        host.send("Hi all");
        host.tick();
        assertEquals("1", v("sent"));
        host.send("/Greet Ann now");
        host.send("/other x");
        host.tick();
        // The first argument after the command name, which matched despite its capital G, lands in
        // who; only the unmatched /other x reaches the connection.
        assertEquals("Ann", v("who"));
        assertEquals(List.of("other x"), host.connection.commandsSent);
        host.join();
        // Joining loads the saved coins into the variables before any tick, and the WHEN_JOIN
        // stack reads them on the next tick.
        assertEquals("9", v("coins"));
        host.tick();
        assertEquals("9", v("joined"));
    }

    @Test
    void keyKeybindScrollAndMouseTriggers() {
        Script s = arm(count("g", WHEN_KEY, "G"), stack(b(ADD_VAR, "run", "1")),
            count("down", WHEN_SCROLL, "down"), count("right", WHEN_MOUSE_CLICK, "right"));
        s.keybind = "J";
        host.tick();
        assertEquals("1", v("run"));
        host.hold("G");
        host.tick();
        host.tick();
        host.release("G");
        host.tick();
        // Holding G over two ticks counts one press, not one per tick.
        assertEquals("1", v("g"));
        host.key("G");
        host.key("J");
        host.tick();
        assertEquals("2", v("g"));
        // Tapping G counts again, and tapping J, the script's keybind, reruns the stack with no
        // trigger: run reaches 2 while g stays at 2.
        assertEquals("2", v("run"));
        host.scroll(1);
        host.scroll(-1);
        host.tick();
        assertEquals("1", v("down"));
        TriggerManager.fireMouse("left");
        TriggerManager.fireMouse("right");
        host.tick();
        assertEquals("1", v("right"));
    }

    @Test
    void polledStateTriggers() {
        arm(count("t", WHEN_TICK, "5"), count("low", WHEN_HEALTH_BELOW, "50"), count("jump", WHEN_JUMP),
            count("rain", WHEN_RAIN_START), stack(b(WHEN_POTION_ADD, "speed"), b(SET_VAR, "eff", "{_effect}")),
            count("zombie", WHEN_ENTITY_NEARBY, "zombie", "5"), count("look", WHEN_LOOKING_AT, "stone"),
            count("any", WHEN_LOOKING_AT, "*"));
        host.set("look", "none");
        for (int i = 0; i < 12; i++) host.tick();
        // With a period of 5, twelve ticks give 2 runs.
        assertEquals("2", v("t"));
        assertEquals("000000", v("low") + v("jump") + v("rain") + v("zombie") + v("look") + v("any"));

        host.set("health", "5");
        host.tick();
        host.tick();
        host.set("health", "20");
        host.tick();
        host.set("health", "4");
        host.tick();
        // Health 5 fires once though it stays low for two ticks; rising to 20 lets the trigger
        // fire again when health falls to 4, which gives 2.
        assertEquals("2", v("low"));

        host.mc.player.setDeltaMovement(0, 0.42, 0);
        host.set("rain", "true");
        host.tick();
        // An upward speed of 0.42 counts as a jump, and rain going from false to true fires the
        // rain-start stack once.
        assertEquals("1", v("jump"));
        assertEquals("1", v("rain"));

        host.mc.player.effects.add(new MobEffectInstance(new MobEffect("speed"), 100, 0));
        Entity zombie = new Entity(new EntityType("zombie"), "Zombie");
        zombie.setPos(20, 64, 0);
        host.mc.level.entities.add(zombie);
        host.mc.hitResult = new BlockHitResult(new BlockPos(0, 63, 0));
        host.tick();
        assertEquals("speed", v("eff"));
        // The zombie starts about 20 blocks away along x, outside the radius of 5, so nothing
        // fires yet.
        assertEquals("0", v("zombie"));
        assertEquals("1", v("look"));
        assertEquals("1", v("any"), "a miss is no block, so * fires only now");
        zombie.setPos(host.mc.player.getX() + 3, host.mc.player.getY(), host.mc.player.getZ());
        host.tick();
        host.tick();
        // Three blocks away is inside the radius, and two ticks there still leave the count at 1.
        assertEquals("1", v("zombie"));
    }
}
