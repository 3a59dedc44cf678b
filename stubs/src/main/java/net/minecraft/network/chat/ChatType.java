// Stand-in for Minecraft's ChatType: only the Bound parameters type that chat events carry.
package net.minecraft.network.chat;

public final class ChatType {
    public record Bound(Component name) {}

    private ChatType() {}
}
