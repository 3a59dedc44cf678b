/*
 * Hooks the start of the game's mouse-scroll handling and reports the wheel direction to
 * TriggerManager as "up" or "down". Zero vertical scroll fires nothing, and the game's own scroll
 * handling still runs afterwards because nothing is cancelled.
 */
package dev.torvino.scripture.client.mixin;

import dev.torvino.scripture.client.screen.TriggerManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MouseHandlerMixin {

    @Inject(method = "onScroll", at = @At("HEAD"))
    private void onScroll(long windowId, double xOffset, double yOffset, CallbackInfo ci) {
        // Scrolling while a screen is open belongs to that screen, so no trigger fires then.
        if (Minecraft.getInstance().gui.screen() != null) return;
        if (yOffset > 0) {
            TriggerManager.fireScroll("up");
        } else if (yOffset < 0) {
            TriggerManager.fireScroll("down");
        }
    }
}
