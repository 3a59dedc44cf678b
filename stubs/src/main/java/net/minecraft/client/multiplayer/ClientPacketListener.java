// Stand-in for Minecraft's ClientPacketListener: records the chat, commands and packets the
// client sends, and holds the tab list. Its send methods fire Fabric API's send events where the
// game does: a command any ALLOW_COMMAND listener refuses is not sent; sent chat reaches CHAT.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    public final List<String> chatSent = new ArrayList<>();
    public final List<String> commandsSent = new ArrayList<>();
    public final List<Packet> packetsSent = new ArrayList<>();
    public final Map<UUID, PlayerInfo> playerInfo = new HashMap<>();
    private final Connection connection = new Connection();

    public void sendChat(String message) {
        chatSent.add(message);
        for (ClientSendMessageEvents.Chat l : ClientSendMessageEvents.CHAT.listeners()) l.onSendChatMessage(message);
    }

    public void sendCommand(String command) {
        for (ClientSendMessageEvents.AllowCommand l : ClientSendMessageEvents.ALLOW_COMMAND.listeners())
            if (!l.allowSendCommandMessage(command)) return;
        commandsSent.add(command);
    }

    public void send(Packet packet) { packetsSent.add(packet); }

    public PlayerInfo getPlayerInfo(UUID id) { return playerInfo.get(id); }

    public Connection getConnection() { return connection; }
}
