// Stand-in for the Minecraft server's internal protocol tables (no Minecraft server can be had here): a few packets of each.
package net.minecraft.network.protocol;

public final class PacketType {
    private final String id;

    public PacketType(String id) { this.id = id; }
    public String id() { return "minecraft:" + id; }
}
