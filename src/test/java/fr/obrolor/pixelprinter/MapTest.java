/*
 * Checks the map commands with a 300x128 picture split into three 128-pixel tiles. map gives one
 * filled map per tile, and each canvas must show its tile's colour, also after a restart on the
 * same folder. mapwall builds a backing wall with framed maps that undo removes, refuses flat
 * directions, and reports a cancelled hanging event. The helpers read the player's maps and wait
 * for each canvas to be drawn.
 */
package fr.obrolor.pixelprinter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapTest {
    /**
     * The colour of each 128-pixel tile, from left to right.
     */
    private static final int[] PARTS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    @TempDir
    File folder;

    /** 300x128: red, green, then a blue strip 44 pixels wide. */
    private static void photo(TestServer s) throws Exception {
        BufferedImage image = new BufferedImage(300, 128, BufferedImage.TYPE_INT_ARGB);
        // x / 128 picks the tile: 0 to 127 red, 128 to 255 green, and 256 to 299 blue. The blue
        // strip is only 44 pixels wide, so the third tile is partly empty.
        for (int y = 0; y < 128; y++) for (int x = 0; x < 300; x++) image.setRGB(x, y, PARTS[x / 128]);
        s.image("photo.png", image);
    }

    private static List<MapView> views(TestServer s) throws Exception {
        return s.call(() -> {
            List<MapView> views = new ArrayList<>();
            // Only filled maps count, in inventory order; awaitDrawn then expects map i to show
            // tile i.
            for (ItemStack item : s.player.getInventory().getContents()) if (item != null && item.getType() == Material.FILLED_MAP) views.add(Compat.mapView(item));
            return views;
        });
    }

    private static void awaitDrawn(TestServer s, List<MapView> views) throws Exception {
        for (int i = 0; i < 3; i++) {
            // Canvases are drawn later, so each one is polled until pixel 10,10 shows its tile's
            // colour.
            MapCanvas canvas = (MapCanvas) Bukkit.getMap(views.get(i).getId());
            int rgb = PARTS[i];
            s.await("map " + i, () -> canvas.getPixelColor(10, 10).getRGB() == rgb);
        }
        // Column 100 of the last map lies past the 44-pixel blue strip and must be white.
        assertEquals(Color.WHITE, ((MapCanvas) Bukkit.getMap(views.get(2).getId())).getPixelColor(100, 10));
    }

    @Test
    void mapGivesOneDrawnMapPerTileAndTheyAreDrawnAgainAfterARestart() throws Exception {
        List<MapView> views;
        try (TestServer s = new TestServer(folder)) {
            photo(s);
            s.type("/pp map photo.png 1");
            s.awaitOutput("3 carte(s) ajoutée(s) à l'inventaire.");
            views = views(s);
            assertEquals(3, views.size());
            awaitDrawn(s, views);
        }
        try (TestServer s = new TestServer(folder)) {
            // Map ids from the first run are reused, and the maps must be drawn again without a
            // new command.
            awaitDrawn(s, views);
        }
    }

    @Test
    void mapwallHangsFramedMapsThatUndoTakesDown() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            photo(s);
            s.type("/pp mapwall Up photo.png 1");
            // Up is refused with the message checked below; North builds.
            s.type("/pp mapwall North photo.png 1");
            s.await("wall", () -> !s.plugin.jobs().history(s.player.getUniqueId()).isEmpty());
            assertTrue(s.output().contains("Le mur de cartes exige South/North/East/West."));
            List<Entity> frames = s.call(() -> { List<Entity> f = new ArrayList<>(s.world.getEntities()); f.removeIf(e -> !(e instanceof ItemFrame)); return f; });
            assertEquals(3, frames.size());
            for (int x = 0; x < 3; x++) {
                ItemFrame frame = (ItemFrame) frames.get(x);
                assertEquals(BlockFace.NORTH, frame.getFacing());
                assertEquals(Material.FILLED_MAP, frame.getItem().getType());
                Location at = frame.getLocation();
                // For North the frames run toward -x, one per tile, at z -1 in front of stone
                // blocks at z 0.
                assertEquals(-x, at.getBlockX());
                assertEquals(-1, at.getBlockZ());
                assertEquals(Material.STONE, s.type(-x, 64, 0));
            }
            s.type("/pp undo");
            s.await("undo", () -> s.plugin.jobs().active().isEmpty() && s.plugin.jobs().history(s.player.getUniqueId()).isEmpty());
            // Undo removes the frame entities as well as the stone.
            for (Entity frame : frames) assertTrue(!frame.isValid());
            for (int x = 0; x < 3; x++) assertEquals(Material.AIR, s.type(-x, 64, 0));

            // Area protection that cancels the hanging event leaves the wall without frames.
            Listener protection = new Listener() { @EventHandler public void hang(HangingPlaceEvent e) { e.setCancelled(true); } };
            s.call(() -> { Bukkit.getPluginManager().registerEvents(protection, s.plugin); return null; });
            s.type("/pp mapwall East photo.png 1");
            s.awaitOutput("Cadre refusé par la protection de zone.");
            s.call(() -> { HandlerList.unregisterAll(protection); return null; });
            // The cancelled hanging leaves no frame in the world.
            assertTrue(s.call(() -> s.world.getEntities().stream().noneMatch(e -> e instanceof ItemFrame)));
        }
    }
}
