// Stand-in for Fabric API's ClientPlayConnectionEvents: the host fires JOIN when the player joins.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>();

    public interface Join { void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client); }

    private ClientPlayConnectionEvents() {}
}
