// Stand-in for the Minecraft server's internal protocol tables (no Minecraft server can be had here): a few packets of each.
package net.minecraft.network.protocol.login;

import net.minecraft.network.ProtocolInfo;

public final class LoginProtocols {
    public static final ProtocolInfo.DetailsProvider CLIENTBOUND_TEMPLATE = ProtocolInfo.packets("login_disconnect", "hello", "login_finished", "login_compression");
    public static final ProtocolInfo.DetailsProvider SERVERBOUND_TEMPLATE = ProtocolInfo.packets("hello", "key", "custom_query_answer", "login_acknowledged");
}
