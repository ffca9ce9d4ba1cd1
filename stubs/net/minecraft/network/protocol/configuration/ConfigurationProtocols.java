// Stand-in for the Minecraft server's internal protocol tables (no Minecraft server can be had here): a few packets of each.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.ProtocolInfo;

public final class ConfigurationProtocols {
    public static final ProtocolInfo.DetailsProvider CLIENTBOUND_TEMPLATE = ProtocolInfo.packets("cookie_request", "custom_payload", "disconnect", "finish_configuration", "keep_alive");
    public static final ProtocolInfo.DetailsProvider SERVERBOUND_TEMPLATE = ProtocolInfo.packets("client_information", "cookie_response", "custom_payload", "finish_configuration", "keep_alive");
}
