/*
 * Arms stacks of overlay, custom-screen, ASK and navigation blocks and checks what the host draws,
 * which screen is open and which variables the stacks set. The custom-screen and ASK tests play
 * clicks, typing and keys into the open screen. The navigation test ticks the host until the
 * arrival trigger has run.
 */
package dev.torvino.scripture.client.screen;

import static dev.torvino.scripture.client.screen.BlockType.*;
import static dev.torvino.scripture.client.screen.Blocks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import host.ExampleHost;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.BossEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 12, 14 and 15: overlay elements, navigation, custom screens and ASK, run by armed scripts. */
class UiAndScreensTest {
    @TempDir static Path dir;
    static ExampleHost host;

    @BeforeAll static void start() { host = host(dir.toFile()); }

    /**
     * A text not in the last frame gives null, which lets the tests assert that something was not
     * drawn.
     */
    static GuiGraphicsExtractor.Text drawn(String text) {
        return host.lastFrame.texts.stream().filter(t -> t.text().equals(text)).findFirst().orElse(null);
    }

    @Test
    void overlayBlocksAreDrawnByHud() {
        // who is set before arming, and the drawn text shows its value substituted into "Hi
        // {who}".
        ScriptInterpreter.VARS.put("who", "Bob");
        arm(stack(b(UI_TEXT, "txt", "Hi {who}", "5", "6"), b(UI_TEXT, "gone", "Hidden"), b(UI_SET_VISIBLE, "gone", "false"),
            b(UI_PROGRESS, "bar", "10", "30", "100", "8", "1.0"), b(UI_SET_PROGRESS, "bar", "0.25"),
            b(UI_SIDEBAR, "sb", "Score", "200", "40", "120"), b(UI_SIDEBAR_LINE, "sb", "1", "Kills: 3"),
            b(UI_BUTTON, "btn", "Press", "300", "100", "80", "20"),
            b(UI_BOSS_BAR, "boss", "Dragon", "BLUE", "PROGRESS", "0.5")));
        host.tick();
        GuiGraphicsExtractor.Text t = drawn("Hi Bob");
        assertNotNull(t);
        assertEquals(5, t.x());
        assertEquals(6, t.y());
        assertNull(drawn("Hidden"));
        // The later UI_SET_PROGRESS replaces the bar's starting 1.0.
        assertEquals(0.25f, UIOverlay.getElement("bar").progress);
        assertNotNull(drawn("Score"));
        assertNotNull(drawn("Kills: 3"));
        assertNotNull(drawn("Press"));
        BossEvent boss = host.mc.gui.hud.getBossOverlay().bars().values().iterator().next();
        assertEquals("Dragon", boss.getName().getString());
        assertEquals(0.5f, boss.getProgress());
        assertEquals(BossEvent.BossBarColor.BLUE, boss.getColor());
    }

    @Test
    void customScreenButtonFiresActionAndInputIsRead() {
        arm(stack(b(SCREEN_CLEAR, "menu"), b(SCREEN_ADD_LABEL, "menu", "Pick one", "10", "10"),
                b(SCREEN_ADD_BUTTON, "menu", "ok", "OK", "50", "50", "80", "20"),
                b(SCREEN_ADD_INPUT, "menu", "name", "50", "80", "120"), b(SCREEN_OPEN, "menu")),
            stack(b(WHEN_SCREEN_ACTION, "menu", "ok"), b(SCREEN_GET_INPUT, "menu", "name", "typed"),
                b(SET_VAR, "btn", "{_btn_id}"), b(SCREEN_CLOSE)));
        host.tick();
        assertInstanceOf(CustomScreen.class, host.mc.gui.screen());
        assertNotNull(drawn("Pick one"));
        assertNotNull(drawn("OK"));
        // The click at 60,85 falls inside the input placed at 50,80 with width 120, so the typing
        // goes there; the click at 60,55 hits the 80 by 20 button at 50,50.
        host.click(60, 85);
        host.type("Steve");
        host.click(60, 55);
        host.tick();
        assertEquals("Steve", v("typed"));
        assertEquals("ok", v("btn"));
        // The action stack ran on that tick: it read the input, took the button id and closed the
        // screen.
        assertNull(host.mc.gui.screen());
    }

    @Test
    void askResumesWithAnswerOrEmptyOnEscape() {
        arm(stack(b(ASK, "Your name?", "ans"), b(SET_VAR, "got", "[{ans}]")));
        host.tick();
        assertInstanceOf(InputScreen.class, host.mc.gui.screen());
        assertNotNull(drawn("Your name?"));
        host.tick();
        // The question is still open a tick later and the stack has not gone past ASK, so got is
        // still unset.
        assertNull(v("got"));
        host.type("Alex");
        host.key("ENTER");
        host.tick();
        assertNull(host.mc.gui.screen());
        assertEquals("[Alex]", v("got"));

        arm(stack(b(ASK, "Again?", "ans"), b(SET_VAR, "got", "[{ans}]")));
        host.tick();
        host.type("ignored");
        host.key("ESCAPE");
        host.tick();
        assertNull(host.mc.gui.screen());
        // Escape resumes the stack with an empty answer, giving "[]".
        assertEquals("[]", v("got"));
    }

    @Test
    void navigateToWalksThereAndFiresArrived() {
        host.mc.player.setPos(0.5, 64, 0.5);
        // the first walk already stops within the block's range
        arm(stack(b(NAVIGATE_TO, "6.5", "64", "0.5")),
            stack(b(WHEN_ARRIVED, "0.5"), b(SET_VAR, "arrivedAt", "{_player_x}")));
        // Ticking stops once arrivedAt is set, after at most 80 ticks; if it is never set,
        // parseDouble below throws on null.
        for (int i = 0; i < 80 && v("arrivedAt") == null; i++) host.tick();
        double x = Double.parseDouble(v("arrivedAt"));
        assertTrue(x > 6 && x < 7, "arrived at " + x);
        assertFalse(PathNavigator.isNavigating());
    }
}
