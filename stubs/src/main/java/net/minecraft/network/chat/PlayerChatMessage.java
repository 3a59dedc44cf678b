// Stand-in for Minecraft's PlayerChatMessage: the signed message a chat event carries.
package net.minecraft.network.chat;

public record PlayerChatMessage(String text) {}
