// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.map;

import java.awt.Color;
import java.awt.Image;

public interface MapCanvas {
    void drawImage(int x, int y, Image image);
    Color getPixelColor(int x, int y);
}
