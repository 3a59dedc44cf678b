// Stand-in for Fabric API's ClientSendMessageEvents: the client's send methods ask ALLOW_COMMAND
// before a command goes out and fire CHAT for chat the player sends.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    public static final Event<Chat> CHAT = new Event<>();
    public static final Event<AllowCommand> ALLOW_COMMAND = new Event<>();

    public interface Chat { void onSendChatMessage(String message); }
    public interface AllowCommand { boolean allowSendCommandMessage(String command); }

    private ClientSendMessageEvents() {}
}
