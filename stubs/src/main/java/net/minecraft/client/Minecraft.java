// Stand-in for Minecraft's client singleton: plain fields for the state the mod reads, set by the
// host (game directory, window, player, level, options, open screen) and records of effects.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    private final Window window;
    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final GameRenderer gameRenderer = new GameRenderer(new RenderTarget());
    public final GameNarrator narrator = new GameNarrator();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public ClientPacketListener connection;
    public ServerData currentServer;
    public int fps = 60;
    public String launchedVersion = "stand-in";

    /** The host makes the one client; getInstance() returns it from then on. */
    public Minecraft(File gameDirectory, Window window) {
        this.gameDirectory = gameDirectory;
        this.window = window;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public ClientPacketListener getConnection() { return connection; }

    public ServerData getCurrentServer() { return currentServer; }

    public GameNarrator getNarrator() { return narrator; }

    public int getFps() { return fps; }

    public String getLaunchedVersion() { return launchedVersion; }

    /** The host runs everything on one thread, so a task runs at once. */
    public void execute(Runnable task) { task.run(); }
}
