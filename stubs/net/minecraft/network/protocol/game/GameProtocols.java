// Stand-in for the Minecraft server's internal protocol tables (no Minecraft server can be had here): a few packets of each.
package net.minecraft.network.protocol.game;

import net.minecraft.network.ProtocolInfo;

public final class GameProtocols {
    public static final ProtocolInfo.DetailsProvider CLIENTBOUND_TEMPLATE = ProtocolInfo.packets("bundle_delimiter", "add_entity", "animate", "award_stats", "block_changed_ack");
    public static final ProtocolInfo.DetailsProvider SERVERBOUND_TEMPLATE = ProtocolInfo.packets("accept_teleportation", "block_entity_tag_query", "bundle_item_selected", "change_difficulty", "chat_ack");
}
