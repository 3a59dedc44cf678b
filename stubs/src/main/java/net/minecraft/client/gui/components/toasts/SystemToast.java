// Stand-in for Minecraft's SystemToast: a toast with a title and an optional message.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public record SystemToast(SystemToast.SystemToastId id, Component title, Component message) {
    public enum SystemToastId { PERIODIC_NOTIFICATION, PACK_LOAD_FAILURE }

    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.toasts.add(new SystemToast(id, title, message));
    }
}
