// Stand-in for a Minecraft server's maps (no Minecraft server can be had here): the canvas keeps true colours.
package org.bukkit.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

final class StandInMap implements MapView, MapCanvas {
    private final int id;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final BufferedImage pixels = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);

    /** A new view comes with one default renderer, which here leaves the canvas blank. */
    StandInMap(int id) {
        this.id = id;
        renderers.add(new MapRenderer(false) { public void render(MapView v, MapCanvas c, Player p) { } });
    }
    public int getId() { return id; }
    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }
    public void addRenderer(MapRenderer r) { renderers.add(r); }
    public boolean removeRenderer(MapRenderer r) { return renderers.remove(r); }

    /** Called by the server every tick for the online player. */
    void render(Player player) { for (MapRenderer r : getRenderers()) r.render(this, this, player); }

    public void drawImage(int x, int y, Image image) {
        Graphics2D g = pixels.createGraphics();
        g.drawImage(image, x, y, null);
        g.dispose();
    }
    public Color getPixelColor(int x, int y) { return new Color(pixels.getRGB(x, y), true); }
}
