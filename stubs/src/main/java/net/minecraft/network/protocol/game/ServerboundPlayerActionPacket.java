// Stand-in for Minecraft's ServerboundPlayerActionPacket: a player action sent to the server.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction, int sequence)
        implements Packet {
    public enum Action { DROP_ALL_ITEMS, DROP_ITEM }
}
