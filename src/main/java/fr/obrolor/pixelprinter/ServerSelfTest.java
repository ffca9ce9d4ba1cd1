/*
 * Runs an in-game self-test of block printing, undo, pause and resume, orientation, skin statues,
 * map items and an offline-owner undo, plus fixtures for a job's persistence and a dump of packet
 * IDs. Every entry point refuses to run unless the pixelprinter.reforged.test system property is
 * true. run snapshots a region, then drives one BukkitRunnable through numbered stages, one step
 * per tick, each waiting for the previous job's done flag. The check method fails on the first
 * false condition, and cancelling the runnable puts the snapshot back and clears the jobs.
 * persistenceCheck expects the job that persistenceFixture submitted, found by its source name.
 */
package fr.obrolor.pixelprinter;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;
import org.bukkit.scheduler.BukkitRunnable;

public final class ServerSelfTest {
    private final PixelPrinterReforged plugin;
    private CommandSender sender;
    /**
     * Number of checks passed, reported in the final PASS line.
     */
    private int checks;

    ServerSelfTest(PixelPrinterReforged plugin) { this.plugin = plugin; }

    /**
     * Throws on the first failed condition, so the checks after it never run; the runnable's catch
     * block turns the exception into a FAIL log and a cancel.
     */
    private void check(boolean condition, String name) {
        if (!condition) throw new IllegalStateException("SELFTEST FAIL: " + name);
        checks++;
        plugin.getLogger().info("SELFTEST CHECK " + name);
    }

    public void run(final CommandSender sender) {
        // Refuses to run before touching the world unless the JVM was started with this property
        // set to true.
        if (!Boolean.getBoolean("pixelprinter.reforged.test")) throw new IllegalArgumentException("Activer -Dpixelprinter.reforged.test=true uniquement sur un serveur jetable.");
        this.sender = sender;
        final World world = Bukkit.getWorlds().get(0);
        // Keeps the 40-layer snapshot below the height limit: a max height of 256 gives y 120, and
        // 128 gives 88.
        final Location origin = new Location(world, 0, Math.min(world.getMaxHeight() - 40, 120), 0);
        final Palette palette = plugin.palette();
        final BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        // Checkerboard where pixels with an even x+y are opaque red and the rest opaque green.
        for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) image.setRGB(x, y, (x + y) % 2 == 0 ? 0xFFFF0000 : 0xFF00FF00);
        // A fully transparent pixel, so only 15 of the 16 pixels should be placed, which the
        // transparent-skip check expects.
        image.setRGB(3, 3, 0);
        final Images.Animation animation = new Images.Animation(Collections.<BufferedImage>singletonList(image), new int[]{1});
        final List<BlockState> original = new ArrayList<BlockState>();
        // Snapshots 40 layers by 28 x-columns by 20 z-rows, 22400 block states, which cancel
        // writes back.
        for (int y = 0; y < 40; y++) for (int x = -12; x < 16; x++) for (int z = -12; z < 8; z++) original.add(world.getBlockAt(x, origin.getBlockY() + y, z).getState());
        // Coffre garni pour vérifier que l'annulation restaure aussi son inventaire.
        Compat.set(origin.getBlock(), new Palette.Swatch(Material.CHEST, 0, 0));
        ((Chest) origin.getBlock().getState()).getBlockInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
        // The owner is null, and the single-frame image is planned facing SOUTH.
        final JobManager.Record record = plugin.jobs().submit(null, "selftest-static", origin,
                BuildPlan.image(animation, Direction.SOUTH, palette, true, false, 128));
        // Runs every tick after a one-tick delay, and the fields keep the stage, timers and jobs
        // between ticks; each branch fires once, then moves stage forward.
        new BukkitRunnable() {
            int stage, elapsed; JobManager.Record undo, gif; Material first; long pausedHash;
            MapService map; List<MapService.Tile> tiles; List<ItemStack> maps;
            public void run() {
                try {
                    elapsed++;
                    // elapsed counts ticks since it was last reset, so any stage waiting more than
                    // 1200 ticks fails.
                    if (elapsed > 1200) throw new IllegalStateException("SELFTEST timeout stage " + stage);
                    if (stage == 0 && record.done) {
                        check(record.failure == null, "static-placement");
                        check(record.originals.size() == 15, "transparent-skip");
                        Palette.Swatch red = palette.nearest(0xFF0000);
                        Block b = world.getBlockAt(0, origin.getBlockY() + 3, 0);
                        check(b.getType() == red.material, "color-material");
                        // On palettes that are not modern, the block's data byte is read through
                        // reflection and compared with the swatch's data value.
                        if (!palette.modern()) check(((Number) Block.class.getMethod("getData").invoke(b)).byteValue() == red.data, "legacy-data");
                        undo = plugin.jobs().undo(null, record.id, true); stage = 1;
                    } else if (stage == 1 && undo.done) {
                        // Once the undo is done, it must have emptied its originals map.
                        check(undo.originals.isEmpty(), "undo-releases-memory");
                        check(world.getBlockAt(0, origin.getBlockY() + 3, 0).getType()
                                == find(original, 0, origin.getBlockY() + 3, 0).getType(), "undo-restores-block");
                        // The chest placed before the job must come back with its 3 diamonds in
                        // slot 0.
                        check(origin.getBlock().getType() == Material.CHEST
                                && ((Chest) origin.getBlock().getState()).getBlockInventory().getItem(0).getAmount() == 3,
                                "undo-chest-inventory");
                        // Clears the origin to air, which later stages treat as the baseline.
                        Compat.set(origin.getBlock(), new Palette.Swatch(Material.AIR, 0, 0));
                        BufferedImage blue = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
                        for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) blue.setRGB(x, y, 0xFF0000FF);
                        // Two frames with delays of 2 and 2; the blue frame is fully opaque, and
                        // the check expects 16 originals, one per pixel position.
                        gif = plugin.jobs().submit(null, "selftest-gif", origin, BuildPlan.image(new Images.Animation(
                                Arrays.asList(image, blue), new int[]{2, 2}), Direction.SOUTH, palette, true, false, 128));
                        stage = 2; elapsed = 0;
                    } else if (stage == 2 && elapsed > 20) {
                        // After more than 20 ticks the animation must still be running, with no
                        // failure.
                        check(gif.failure == null && !gif.done && gif.originals.size() == 16, "gif-running");
                        first = world.getBlockAt(0, origin.getBlockY() + 3, 0).getType(); gif.paused = true;
                        // Fingerprints the 4x4 printed area so stage 3 can show that nothing
                        // changed while paused.
                        pausedHash = hash(world, origin); stage = 3; elapsed = 0;
                    } else if (stage == 3 && elapsed > 5) {
                        // More than 5 paused ticks must leave the hash unchanged; then the job is
                        // unpaused.
                        check(hash(world, origin) == pausedHash, "gif-pause"); gif.paused = false; stage = 4; elapsed = 0;
                    } else if (stage == 4 && elapsed > 15) {
                        // Once resumed, the job must still be running, with its cursor inside the
                        // plan.
                        check(!gif.done && gif.cursor < gif.plan.positions.length, "gif-resume");
                        undo = plugin.jobs().undo(null, gif.id, true); stage = 5;
                    } else if (stage == 5 && undo.done) {
                        // With every job undone, nothing may stay reserved in the job manager's
                        // budget.
                        check(plugin.jobs().reserved() == 0, "global-memory-budget");
                        // Chaque orientation doit conserver la longueur d'un décalage (3, 4).
                        for (Direction d : Direction.values()) {
                            // An offset of (3, 4) has length 5, so each rotated vector's squared
                            // length must be 9 + 16 = 25.
                            int[] p = d.at(3, 4);
                            check(p[0] * p[0] + p[1] * p[1] + p[2] * p[2] == 25, "direction-" + d.name());
                        }
                        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) skin.setRGB(x, y, 0xFF55AAFF);
                        // A uniformly coloured 64x64 skin at scale 1 must yield a statue plan of
                        // more than 600 positions.
                        BuildPlan statue = Skins.statue(new Skins.Skin(skin, false), Direction.SOUTH, palette, 1);
                        check(statue.positions.length > 600, "skin-3d-plan");
                        record.onComplete = null;
                        // The undo field is reused to hold the statue job; stage 6 waits for it,
                        // then undoes it.
                        undo = plugin.jobs().submit(null, "selftest-statue", origin, statue); stage = 6; elapsed = 0;
                    } else if (stage == 6 && undo.done) {
                        check(undo.failure == null && undo.originals.size() > 600, "skin-world-placement");
                        undo = plugin.jobs().undo(null, undo.id, true); stage = 7; elapsed = 0;
                    } else if (stage == 7 && undo.done) {
                        map = new MapService(plugin);
                        // Two 256x128 frames with delays of 2 and 5; the success callback stores
                        // the tiles and moves to stage 8, and the error callback logs and cancels.
                        plugin.worker(() -> map.prepare(new Images.Animation(Arrays.asList(
                                Images.resize(image, 256, 128), Images.resize(image, 256, 128)), new int[]{2, 5})),
                                prepared -> { tiles = prepared; stage = 8; },
                                error -> { plugin.getLogger().severe("SELFTEST FAIL map-prepare: " + error); cancel(); });
                        // No branch matches stage 70, so the runnable idles until the callback
                        // sets stage 8; elapsed is not reset, so the timeout counts from stage 7's
                        // reset.
                        stage = 70;
                    } else if (stage == 8) {
                        maps = map.create(world, tiles);
                        // A 256x128 image splits into 2 by 1 tiles of 128 pixels, hence 2 map
                        // items.
                        check(maps.size() == 2, "map-tiling");
                        // Materials are looked up by name, so a missing name gives null and the
                        // check fails instead of the code breaking.
                        check(maps.get(0).getType() == (palette.modern() ? Material.getMaterial("FILLED_MAP") : Material.getMaterial("MAP")),
                                "map-item-type");
                        ItemStack round = ItemStack.deserialize(maps.get(0).serialize());
                        // An item serialized and deserialized again must still be similar to the
                        // one created.
                        check(round.isSimilar(maps.get(0)), "map-item-serialization");
                        MapView view = Compat.mapView(maps.get(0));
                        check(view != null && view.getRenderers().size() == 1, "live-map-renderer");
                        // The map id read from the view must resolve back to a map.
                        check(Compat.map(Compat.mapId(view)) != null, "map-id-roundtrip");
                        map.restore();
                        BlockState baseline = origin.getBlock().getState();
                        // A random UUID stands for an owner who is not online; the plan places one
                        // red swatch at the origin, with delay 1.
                        JobManager.Record offline = plugin.jobs().submit(UUID.randomUUID(), "selftest-offline-owner", origin,
                                new BuildPlan(new int[][]{{0, 0, 0}}, Collections.singletonList(new Palette.Swatch[]{palette.nearest(0xFF0000)}), new int[]{1}));
                        // The baseline is injected as the original, and STONE then stands in for
                        // placed content. The undo must put back the baseline, which is air since
                        // stage 1.
                        offline.originals.put(0, baseline); Compat.set(origin.getBlock(), new Palette.Swatch(Material.STONE, 0, 0));
                        undo = plugin.jobs().undo(null, offline.id, true); stage = 9; elapsed = 0;
                    } else if (stage == 9 && elapsed > 10 && undo.done) {
                        // The origin must be air again, taken from the injected baseline rather
                        // than from the STONE.
                        check(origin.getBlock().getType() == Material.AIR, "admin-undo-offline-owner");
                        check(plugin.jobs().reserved() == 0, "final-memory-clean");
                        // Cancelling here also restores the snapshot, just as it does on failure
                        // or timeout.
                        plugin.getLogger().info("SELFTEST PASS checks=" + checks + " minecraft=" + Bukkit.getBukkitVersion()); cancel();
                    }
                } catch (Throwable ex) { plugin.getLogger().severe("SELFTEST FAIL stage=" + stage + " " + ex); ex.printStackTrace(); cancel(); }
            }
            // Runs on pass, failure, timeout and map-preparation error: it force-restores every
            // snapshot state without physics, then clears all jobs.
            public void cancel() { super.cancel(); for (BlockState state : original) state.update(true, false); plugin.jobs().clear(null); }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Linear search through the snapshot; throws if no state sits at the given coordinates.
     */
    private static BlockState find(List<BlockState> list, int x, int y, int z) {
        for (BlockState state : list) if (state.getX() == x && state.getY() == y && state.getZ() == z) return state;
        throw new IllegalStateException();
    }
    /**
     * Polynomial hash with multiplier 31 over the material names of the 4x4 blocks at x 0..3 and z
     * 0, starting from the origin's y.
     */
    private static long hash(World world, Location origin) {
        long hash = 1;
        for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++)
            hash = hash * 31 + world.getBlockAt(x, origin.getBlockY() + y, 0).getType().name().hashCode();
        return hash;
    }


    public void persistenceFixture() throws Exception {
        if (!Boolean.getBoolean("pixelprinter.reforged.test")) throw new IllegalArgumentException("Test only");
        World world = Bukkit.getWorlds().get(0); Location origin = new Location(world, 40, 120, 40);
        // STONE marks the original block, which persistenceCheck expects to find saved and
        // restored.
        Compat.set(origin.getBlock(), new Palette.Swatch(Material.STONE, 0, 0));
        BufferedImage red = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB), blue = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
        red.setRGB(0,0,0xFFFF0000); blue.setRGB(0,0,0xFF0000FF);
        File file = new File(plugin.getDataFolder(), "images/ppr-persist.png"); ImageIO.write(red, "png", file);
        // Writes a two-frame GIF, red then blue, using the image writer's sequence API; the writer
        // is disposed even if writing fails.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        File gifFile = new File(plugin.getDataFolder(), "images/ppr-persist.gif");
        try (ImageOutputStream out = ImageIO.createImageOutputStream(gifFile)) {
            writer.setOutput(out); writer.prepareWriteSequence(null); writer.writeToSequence(new IIOImage(red, null, null), null);
            writer.writeToSequence(new IIOImage(blue, null, null), null); writer.endWriteSequence();
        } finally { writer.dispose(); }
        // Decodes the GIF bytes back into an animation at 1 by 1.
        Images.Animation animation = plugin.images().decode(Files.readAllBytes(gifFile.toPath()), 1, 1);
        final JobManager.Record r = plugin.jobs().submit(null, "ppr-persist.gif", origin,
                BuildPlan.image(animation, Direction.SOUTH, plugin.palette(), true, false, 128));
        // The descriptor records the build settings under the keys direction, height, transparent
        // and dither.
        r.descriptor = new LinkedHashMap<String, Object>(); r.descriptor.put("direction", "SOUTH"); r.descriptor.put("height", 1);
        r.descriptor.put("transparent", true); r.descriptor.put("dither", false);
        // Polls each tick until the job reports that its first frame was saved, then logs
        // readiness and stops.
        new BukkitRunnable(){ public void run(){ if (r.savedFirstFrame){ plugin.getLogger().info("PERSISTENCE FIXTURE READY"); cancel(); } } }.runTaskTimer(plugin,1L,1L);
    }


    public void protocolInfo() throws Exception {
        if (!Boolean.getBoolean("pixelprinter.reforged.test")) throw new IllegalArgumentException("Test only");
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        // Loads server-internal protocol classes by name; if any is missing, the
        // ClassNotFoundException propagates to the caller.
        Class<?> provider = Class.forName("net.minecraft.network.ProtocolInfo$DetailsProvider");
        Class<?> detailsClass = Class.forName("net.minecraft.network.ProtocolInfo$Details");
        Class<?> visitor = Class.forName("net.minecraft.network.ProtocolInfo$Details$PacketVisitor");
        Class<?> packetType = Class.forName("net.minecraft.network.protocol.PacketType");
        for (String state : Arrays.asList("login", "configuration", "game")) {
            String className = state.equals("game") ? "Game" : state.equals("login") ? "Login" : "Configuration";
            Class<?> templates = Class.forName("net.minecraft.network.protocol." + state + "." + className + "Protocols");
            for (String flow : Arrays.asList("CLIENTBOUND", "SERVERBOUND")) {
                // Reads the static CLIENTBOUND_TEMPLATE or SERVERBOUND_TEMPLATE field for each
                // protocol state.
                Object template = templates.getField(flow + "_TEMPLATE").get(null);
                Object details = provider.getMethod("details").invoke(template);
                final Map<String, Integer> ids = new LinkedHashMap<String, Integer>();
                // A dynamic proxy implements the visitor interface; each accept call maps the
                // packet type's id text to the integer in its second argument, and every other
                // method returns null.
                Object instance = Proxy.newProxyInstance(visitor.getClassLoader(), new Class<?>[]{visitor}, (proxy, method, args) -> {
                    if (method.getName().equals("accept")) ids.put(packetType.getMethod("id").invoke(args[0]).toString(), (Integer) args[1]);
                    return null;
                });
                detailsClass.getMethod("listPackets", visitor).invoke(details, instance);
                // Keys look like game_clientbound, each holding that flow's id-to-number map in
                // visit order.
                data.put(state + "_" + flow.toLowerCase(Locale.ROOT), ids);
            }
        }
        // Written as UTF-8 JSON to protocol.json in the plugin's data folder, replacing any
        // earlier file.
        Files.write(new File(plugin.getDataFolder(), "protocol.json").toPath(), new Gson().toJson(data).getBytes(StandardCharsets.UTF_8));
        plugin.getLogger().info("PROTOCOL INFO READY");
    }

    public void persistenceCheck() {
        if (!Boolean.getBoolean("pixelprinter.reforged.test")) throw new IllegalArgumentException("Test only");
        // If several active jobs share the source name, the last one found is used.
        JobManager.Record r = null; for (JobManager.Record candidate : plugin.jobs().active()) if (candidate.source.equals("ppr-persist.gif")) r = candidate;
        if (r == null) throw new IllegalStateException("PERSISTENCE FAIL: GIF missing");
        // The job must hold exactly one original, and it must be the STONE block.
        check(r.originals.size() == 1 && r.originals.values().iterator().next().getType() == Material.STONE, "persisted-original-state");
        final JobManager.Record undo = plugin.jobs().undo(null, r.id, true);
        // Polls each tick until the undo is done, then logs PASS if the origin is STONE again and
        // FAIL otherwise.
        new BukkitRunnable(){ public void run(){ if(undo.done){ if(undo.origin.getBlock().getType()==Material.STONE) plugin.getLogger().info("PERSISTENCE PASS"); else plugin.getLogger().severe("PERSISTENCE FAIL original block"); cancel(); } } }.runTaskTimer(plugin,1L,1L);
    }
}
