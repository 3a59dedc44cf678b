package dev.torvino.scripture.client.mixin;

import dev.torvino.scripture.client.screen.TriggerManager;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.gui.components.toasts.AdvancementToast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AdvancementToast.class)
public class AdvancementToastMixin {

    /**
     * The game makes this toast for each advancement the player newly earns. The trigger compares
     * the id's path, such as "story/mine_stone".
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void onInit(AdvancementHolder advancement, CallbackInfo ci) {
        TriggerManager.fireAdvancement(advancement.id().getPath());
    }
}
