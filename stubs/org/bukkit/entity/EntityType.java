// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.entity;

public enum EntityType { ITEM_FRAME }
