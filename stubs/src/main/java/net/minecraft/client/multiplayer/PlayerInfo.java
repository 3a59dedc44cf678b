// Stand-in for Minecraft's PlayerInfo: a tab-list entry's latency.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
    public int latency;

    public int getLatency() { return latency; }
}
