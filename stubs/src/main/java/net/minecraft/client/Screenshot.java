// Stand-in for Minecraft's Screenshot: records each grab (no renderer, so no image).
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.network.chat.Component;

public final class Screenshot {
    public static int taken;

    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> messages) {
        taken++;
        messages.accept(Component.literal("Saved screenshot"));
    }

    private Screenshot() {}
}
