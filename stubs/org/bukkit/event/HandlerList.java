// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.event;

import org.bukkit.standin.StandInServer;

public class HandlerList {
    /** Drops every handler of the listener, of whatever event. */
    public static void unregisterAll(Listener listener) { StandInServer.get().unregister(listener); }
}
