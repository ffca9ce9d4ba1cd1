// Stand-in for the Minecraft server's internal protocol tables (no Minecraft server can be had here): a few packets of each.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketType;

public interface ProtocolInfo {
    interface DetailsProvider { Details details(); }

    interface Details {
        void listPackets(PacketVisitor visitor);
        interface PacketVisitor { void accept(PacketType type, int id); }
    }

    /** A template whose packets take ids in the order given. */
    static DetailsProvider packets(String... names) {
        return () -> visitor -> { for (int i = 0; i < names.length; i++) visitor.accept(new PacketType(names[i]), i); };
    }
}
