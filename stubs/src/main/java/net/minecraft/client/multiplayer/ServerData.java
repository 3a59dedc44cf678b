// Stand-in for Minecraft's ServerData: the server the client is on.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String name, ip;

    public ServerData(String name, String ip) { this.name = name; this.ip = ip; }
}
