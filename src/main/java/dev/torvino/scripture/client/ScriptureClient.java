/*
 * Connects the client side of the mod to Fabric events at startup. Six end-of-tick listeners run
 * in order: a one-time load of settings and the script library, the key that opens the script
 * manager, then the interpreter, macro recorder, path navigator and world-drawing expiry. Join,
 * chat, command and game-message events are forwarded to TriggerManager, and outgoing chat also
 * reaches MacroRecorder. A HUD layer draws UIOverlay. Because the load listener is registered
 * first, it runs before the interpreter's first tick.
 */
package dev.torvino.scripture.client;

import dev.torvino.scripture.client.screen.MacroRecorder;
import dev.torvino.scripture.client.screen.PathNavigator;
import dev.torvino.scripture.client.screen.ScriptInterpreter;
import dev.torvino.scripture.client.screen.ScriptLibrary;
import dev.torvino.scripture.client.screen.ScriptManagerScreen;
import dev.torvino.scripture.client.screen.ScriptureSettings;
import dev.torvino.scripture.client.screen.TriggerManager;
import dev.torvino.scripture.client.screen.UIOverlay;
import dev.torvino.scripture.client.screen.WorldDraw;

import net.fabricmc.api.ClientModInitializer;
import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

public class ScriptureClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {

		// A one-element array lets the lambda flip a flag that a captured local could not be
		// reassigned to. The load waits for the first tick, when the Minecraft instance is passed
		// in, and then never repeats.
		boolean[] settingsLoaded = {false};
		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			if (!settingsLoaded[0]) {
				ScriptureSettings.load(mc);
				ScriptLibrary.loadAll();
				settingsLoaded[0] = true;
			}
		});

		// The way into the mod: each press of this key opens the script manager over the game.
		KeyMapping openManager = KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.scripture.open_manager", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K,
			KeyMapping.Category.register(Identifier.fromNamespaceAndPath("scripture", "main"))));
		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			// Clicks are drained in a loop so that several presses queued within one tick are all
			// consumed. Only the first can open the screen, because later ones find a screen
			// already set.
			while (openManager.consumeClick()) {
				// The manager only opens over gameplay, so the parent handed over here is always
				// null.
				if (mc.gui.screen() == null) mc.gui.setScreen(new ScriptManagerScreen(mc.gui.screen()));
			}
		});

		ClientTickEvents.END_CLIENT_TICK.register(mc -> ScriptInterpreter.get().tick(mc));
		ClientTickEvents.END_CLIENT_TICK.register(MacroRecorder::tick);
		ClientTickEvents.END_CLIENT_TICK.register(mc -> PathNavigator.tick(mc));
		ClientTickEvents.END_CLIENT_TICK.register(mc -> WorldDraw.tickExpiry(mc));
		WorldDraw.init();

		ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) ->
			TriggerManager.fireJoin());

		ClientSendMessageEvents.CHAT.register(msg -> {
			TriggerManager.fireChatSent(msg);
			MacroRecorder.onChatSent(msg, Minecraft.getInstance());
		});

		// Returning false cancels the command, so a registered script command is handled on the
		// client and never sent on.
		ClientSendMessageEvents.ALLOW_COMMAND.register(command -> {
			// The command is split at the first space only, and the name is lowercased. For
			// example, "Greet Bob now" gives the name "greet" and the argument text "Bob now". A
			// command with no space gets empty argument text.
			String[] parts = command.split(" ", 2);
			String name = parts[0].toLowerCase();
			if (TriggerManager.isCommandRegistered(name)) {
				TriggerManager.fireCommand(name, parts.length > 1 ? parts[1] : "");
				return false;
			}
			return true;
		});

		ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receptionTime) -> {
			// Chat with no known sender reaches triggers with an empty sender name instead of
			// null.
			String senderName = sender != null ? sender.name() : "";
			TriggerManager.fireChatReceived(message.getString(), senderName);
		});
		ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
			// Overlay (action-bar) game messages are skipped, so only messages shown in chat fire
			// chat triggers.
			if (!overlay) TriggerManager.fireChatReceived(message.getString(), "");
		});

		// Added last, so the overlay is drawn above the HUD elements registered before it.
		HudElementRegistry.addLast(
			Identifier.fromNamespaceAndPath("scripture", "ui_overlay"),
			(graphics, tickDelta) -> UIOverlay.render(graphics)
		);
	}
}
