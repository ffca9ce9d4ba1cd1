/*
 * Runs an in-game end-to-end test for a live player. It needs the system property
 * pixelprinter.reforged.test, then prepares the world and writes two solid-colour PNG files under
 * the plugin's images folder. A BukkitRunnable then runs every tick as a state machine, issuing pp
 * commands as the player and checking the results. Each stage waits until the player's job history
 * or the active job set reaches the expected state, so every create is undone before the next step
 * starts. A failed check throws, and the runnable catches it to log, unregister its listeners and
 * stop.
 */
package fr.obrolor.pixelprinter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The checks counter is never reset, so a second run on the same instance reports the combined
 * count.
 */
public final class ServerPlayerTest {
    private final PixelPrinterReforged plugin;
    private int checks;

    ServerPlayerTest(final PixelPrinterReforged plugin) {
        this.plugin = plugin;
    }

    /**
     * A false value throws with the check's name as its message, so the runnable's catch logs
     * which check broke. Only passing checks are counted and logged.
     */
    private void check(final boolean value, final String name) {
        if (!value) throw new IllegalStateException(name);
        this.checks++;
        this.plugin.getLogger().info("PLAYERTEST CHECK " + name);
    }

    public void run(final Player player) throws Exception {
        // The test teleports the player, changes op and game mode, and removes hanging entities
        // across the whole world. It therefore refuses to start unless the property is set to
        // true.
        if (!Boolean.getBoolean("pixelprinter.reforged.test"))
            throw new IllegalArgumentException("Serveur jetable uniquement.");
        final World world = player.getWorld();
        // Keeps the test area 40 blocks under the height cap and no higher than 120. A cap of 256
        // gives 120, and a cap of 128 gives 88.
        final int y = Math.min(world.getMaxHeight() - 40, 120);
        player.teleport(new Location(world, 0.0, y, 8.0));
        player.setGameMode(GameMode.CREATIVE);
        // Keeps the chunks around the test area loaded while the test runs
        final Listener testChunks = new Listener(){
            @EventHandler public void unload(final ChunkUnloadEvent event){
                final Chunk chunk = event.getChunk();
                // Chunks -1 to 2 on x and -1 to 0 on z cover blocks -16 to 47 and -16 to 15. That
                // range holds the start point at z 8 and the four wall spots at x 0, 6, 12 and 18.
                if (chunk.getWorld().equals(world) && chunk.getX() >= -1 && chunk.getX() <= 2 && chunk.getZ() >= -1 && chunk.getZ() <= 0)
                    Compat.preventUnload(event);
            }
        };
        Bukkit.getPluginManager().registerEvents(testChunks, this.plugin);
        // Stage 6 finds the new item frame by looking for frames it has not seen yet, so every
        // hanging entity is cleared first.
        for (final Entity entity : world.getEntities()) if (entity instanceof Hanging) entity.remove();
        final File file = new File(this.plugin.getDataFolder(), "images/ppr-test.png");
        final BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        // A uniform colour makes the built block predictable. Stage 1 compares it with the
        // palette's nearest material for this same colour.
        for (int py = 0; py < 4; py++) for (int x = 0; x < 4; x++) image.setRGB(x, py, 0xFFDD4433);
        ImageIO.write(image, "png", file);
        final File skinFile = new File(this.plugin.getDataFolder(), "images/ppr-skin.png");
        final BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < 64; py++) for (int x = 0; x < 64; x++) skin.setRGB(x, py, 0xFF4488CC);
        ImageIO.write(skin, "png", skinFile);
        // Clears this player's jobs so the first history checks start from an empty list.
        this.plugin.jobs().clear(player.getUniqueId());
        // This create is sent without op and is expected to be refused. Stage -2 checks after ten
        // ticks that no job is active or recorded.
        player.setOp(false);
        player.performCommand("pp create South ppr-test.png 4");
        new BukkitRunnable(){
            // ticks counts calls since the start or since the last reset. frames holds the UUIDs
            // of item frames already checked, and wallIndex walks through directions.
            int stage = -2, ticks = 0; Integer id; int eventCount; Set<UUID> frames = new HashSet<>();
            final Direction[] directions = {Direction.SOUTH, Direction.NORTH, Direction.EAST, Direction.WEST};
            int wallIndex = 0; Listener blocker;
            @Override public void run(){
                try {
                    // With a one-tick period, 1600 ticks is about 80 seconds at 20 ticks per
                    // second. ticks is reset on each wall and on the map step, so each one gets
                    // its own budget.
                    if (++ticks > 1600) throw new IllegalStateException("timeout stage=" + stage);
                    if (!player.isOnline()) throw new IllegalStateException("client disconnected");
                    // Re-read every tick. A stage waits for this list to become non-empty after a
                    // create, and for it and the active set to both be empty after an undo.
                    final List<Integer> history = plugin.jobs().history(player.getUniqueId());
                    if (stage == -2 && ticks > 10) {
                        check(plugin.jobs().active().isEmpty() && history.isEmpty(), "permission-denied");
                        player.setOp(true); stage = 0;
                    } else if (stage == 0) {
                        player.performCommand("pp create South ppr-test.png 4 true true");
                        stage = 1;
                    } else if (stage == 1 && !history.isEmpty()) {
                        // Checks the block three above the base height at z 8, where the player
                        // stood, against the palette's nearest material.
                        check(world.getBlockAt(0, y + 3, 8).getType() == plugin.palette().nearest(0xDD4433).material, "command-create-world");
                        id = history.get(0);
                        player.performCommand("pp undo " + id);
                        stage = 2;
                    } else if (stage == 2 && plugin.jobs().active().isEmpty() && history.isEmpty()) {
                        check(plugin.jobs().reserved() == 0, "command-undo reserved=" + plugin.jobs().reserved());
                        // Cancels and counts every block placement by this player. Stage 3 can
                        // then confirm that the create fired at least one cancellable place event.
                        blocker = new Listener(){@EventHandler public void place(final BlockPlaceEvent event){if (event.getPlayer().getUniqueId().equals(player.getUniqueId())){eventCount++; event.setCancelled(true);}}};
                        Bukkit.getPluginManager().registerEvents(blocker, plugin);
                        player.performCommand("pp create South ppr-test.png 4");
                        stage = 3;
                    } else if (stage == 3 && !history.isEmpty()) {
                        HandlerList.unregisterAll(blocker);
                        check(eventCount > 0, "protection-event-fired");
                        id = history.get(0);
                        player.performCommand("pp undo " + id);
                        stage = 4;
                    } else if (stage == 4 && plugin.jobs().active().isEmpty() && history.isEmpty()) {
                        // Even with every placement cancelled, the undo must leave nothing
                        // reserved.
                        check(plugin.jobs().reserved() == 0, "protected-build-clean");
                        stage = 5;
                    } else if (stage == 5) {
                        if (wallIndex == directions.length) {
                            player.performCommand("pp map ppr-test.png 1");
                            stage = 8; ticks = 0;
                        } else {
                            // Moves six blocks along x for each wall: 0, 6, 12, 18.
                            player.teleport(new Location(world, wallIndex * 6, y, 0.0));
                            player.performCommand("pp mapwall " + directions[wallIndex] + " ppr-test.png 1");
                            stage = 6; ticks = 0;
                        }
                    } else if (stage == 6 && !history.isEmpty() && ticks > (Bukkit.getBukkitVersion().startsWith("1.7.") ? 125 : 10)) {
                        ItemFrame found = null;
                        // Keeps the last unseen item frame in iteration order. The next checks
                        // need it to hold a map and to face the wall direction, compared by enum
                        // name.
                        for (Entity e : world.getEntities()) if (e instanceof ItemFrame && !frames.contains(e.getUniqueId())) found = (ItemFrame) e;
                        check(found != null && found.getItem().getType() == (plugin.palette().modern() ? Material.getMaterial("FILLED_MAP") : Material.getMaterial("MAP")), "mapwall-" + directions[wallIndex] + " found=" + (found == null ? "none" : found.getItem().getType()));
                        // Recording the frame lets stage 7 check that it is gone after the undo,
                        // and keeps later walls from picking it again.
                        frames.add(found.getUniqueId());
                        check(found.getFacing().name().equals(directions[wallIndex].name()), "frame-facing-" + directions[wallIndex]);
                        player.performCommand("pp undo " + history.get(0));
                        stage = 7;
                    } else if (stage == 7 && plugin.jobs().active().isEmpty() && history.isEmpty()) {
                        boolean left = false;
                        // Any checked frame that is still present and valid after the undo fails
                        // the check for this direction.
                        for (final Entity entity : world.getEntities()) if (entity.isValid() && frames.contains(entity.getUniqueId())) left = true;
                        check(!left, "mapwall-undo-" + directions[wallIndex]);
                        wallIndex++;
                        stage = 5;
                    } else if (stage == 8 && ticks > 20) {
                        final Material type = plugin.palette().modern() ? Material.getMaterial("FILLED_MAP") : Material.getMaterial("MAP");
                        check(player.getInventory().contains(type), "map-command-inventory");
                        player.performCommand("pp createSkin South ppr-skin.png 1");
                        stage = 9;
                    } else if (stage == 9 && !history.isEmpty()) {
                        // Looks 31 blocks above the base height at the player's current x and at z
                        // 0. The player is still standing at the last wall spot.
                        check(world.getBlockAt(player.getLocation().getBlockX(), y + 31, 0).getType() != Material.AIR, "skin-command-world");
                        player.performCommand("pp undo " + history.get(0));
                        stage = 10;
                    } else if (stage == 10 && plugin.jobs().active().isEmpty() && history.isEmpty()) {
                        check(plugin.jobs().reserved() == 0, "player-final-memory");
                        plugin.getLogger().info("PLAYERTEST PASS checks=" + checks + " minecraft=" + Bukkit.getBukkitVersion());
                        // The chunk listener is removed and the timer cancelled only after the
                        // final check passes.
                        HandlerList.unregisterAll(testChunks); cancel();
                    }
                } catch (final Throwable ex) {
                    plugin.getLogger().severe("PLAYERTEST FAIL stage=" + stage + " " + ex);
                    ex.printStackTrace();
                    // blocker is still null if the failure came before stage 2 completed.
                    if (blocker != null) HandlerList.unregisterAll(blocker);
                    HandlerList.unregisterAll(testChunks);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }
}
