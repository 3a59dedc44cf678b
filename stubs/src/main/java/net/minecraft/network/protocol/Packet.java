// Stand-in for Minecraft's Packet: something the client sends to the server.
package net.minecraft.network.protocol;

public interface Packet {}
