// Stand-in for Minecraft's ClientPacketListener: records the chat, commands and packets the
// client sends, and holds the tab list.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    public final List<String> chatSent = new ArrayList<>();
    public final List<String> commandsSent = new ArrayList<>();
    public final List<Packet> packetsSent = new ArrayList<>();
    public final Map<UUID, PlayerInfo> playerInfo = new HashMap<>();
    private final Connection connection = new Connection();

    public void sendChat(String message) { chatSent.add(message); }

    public void sendCommand(String command) { commandsSent.add(command); }

    public void send(Packet packet) { packetsSent.add(packet); }

    public PlayerInfo getPlayerInfo(UUID id) { return playerInfo.get(id); }

    public Connection getConnection() { return connection; }
}
