/*
 * Wires the plug-in together and serves the /pp commands. onEnable builds the palette, the bounded
 * image decoder, a job manager ticked every server tick and the map service, then restores saved
 * map and animation work before it listens for chunk unloads. Commands check their arguments on
 * the main thread, decode and plan on a worker thread through worker, and submit the result back
 * on the main thread. Animated jobs carry the descriptor map that create fills. saveAnimations
 * writes it at disable, and restoreAnimations feeds it back through plan at the next enable, so
 * both sides must agree on its keys.
 */
package fr.obrolor.pixelprinter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in: builds its parts at start, runs the job manager every tick and answers /pp.
 * Animated builds are saved in animations.yml and started again at the next start.
 */
public final class PixelPrinterReforged extends JavaPlugin implements Listener {
    /**
     * Set in onEnable. It stays null if enabling failed before that point, which onDisable checks.
     */
    private JobManager jobs;
    private Palette palette;
    private Images images;
    private MapService maps;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // image() only accepts files directly inside this folder.
        new File(getDataFolder(), "images").mkdirs();
        palette = new Palette(getConfig().getStringList("allowed-blocks"));
        // The same pixel bound goes to the textures and becomes the decoder's per-frame source
        // bound.
        int maxPixels = getConfig().getInt("max-image-pixels", 4194304);
        // Textures are optional: a bad file or pack is logged and the built-in colours stay.
        try { palette.textures(new File(getDataFolder(), "textures"), maxPixels); }
        catch (IOException | RuntimeException ex) { getLogger().warning("Textures ignorées: " + ex.getMessage()); }
        images = new Images(maxPixels, getConfig().getInt("max-image-total-pixels", 33554432), getConfig().getInt("max-image-frames", 256));
        jobs = new JobManager(this);
        // The manager's tick runs once per server tick, starting from the first tick.
        getServer().getScheduler().runTaskTimer(this, jobs::tick, 1L, 1L);
        maps = new MapService(this);
        maps.restore();
        // The job manager must exist before animations are restored, because each restored
        // animation is submitted to it.
        restoreAnimations();
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        // If enabling stopped early, nothing was built, so there is nothing to save or close.
        if (jobs == null) return;
        // Saving reads the active records, so it comes before the manager is closed.
        saveAnimations();
        jobs.close();
    }

    public JobManager jobs() { return jobs; }
    public Palette palette() { return palette; }
    public Images images() { return images; }
    public int maxMapTiles() { return getConfig().getInt("max-map-tiles", 64); }
    public void message(CommandSender sender, String text) { sender.sendMessage("[PixelPrinter] " + text); }

    /** Runs the task off the main thread; its result or its exception comes back on the main thread. */
    public <T> void worker(Callable<T> task, Consumer<T> onSuccess, Consumer<Exception> onError) {
        // Both callbacks are scheduled as main-thread tasks. Only the task itself runs off the
        // main thread.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                T value = task.call();
                getServer().getScheduler().runTask(this, () -> onSuccess.accept(value));
            } catch (Exception ex) { getServer().getScheduler().runTask(this, () -> onError.accept(ex)); }
        });
    }

    /** Keeps a chunk that a job is working in loaded. */
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        if (jobs.holds(event.getChunk().getWorld(), event.getChunk().getX(), event.getChunk().getZ())) Compat.preventUnload(event);
    }

    /**
     * Writes the animated jobs that have a descriptor and a saved first frame, and are not being
     * undone: owner, source, world, origin, descriptor and the original blocks by position index.
     */
    public void saveAnimations() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JobManager.Record r : jobs.active()) {
            // Single-frame plans are skipped. Skins are skipped too, because start gives a
            // descriptor only to animated plans and createskin passes none. A job being undone is
            // not brought back.
            if (!r.plan.animated() || r.descriptor == null || !r.savedFirstFrame || r.undoing) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            // A console sender has no UUID, so its jobs are saved with a null owner.
            m.put("owner", r.owner == null ? null : r.owner.toString());
            m.put("source", r.source);
            m.put("world", r.origin.getWorld().getName());
            m.put("x", r.origin.getBlockX());
            m.put("y", r.origin.getBlockY());
            m.put("z", r.origin.getBlockZ());
            // The copies keep the YAML from sharing the job's live maps.
            m.put("descriptor", new LinkedHashMap<>(r.descriptor));
            m.put("originals", new LinkedHashMap<>(r.durableOriginals));
            list.add(m);
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("animations", list);
        // The whole file is rewritten each time, so jobs that are no longer active drop out of it.
        // A failed write is only logged.
        try { yaml.save(new File(getDataFolder(), "animations.yml")); }
        catch (IOException ex) { getLogger().severe("Sauvegarde des animations: " + ex.getMessage()); }
    }

    /** Rebuilds each saved animation from its image and descriptor, with its saved original blocks. */
    private void restoreAnimations() {
        for (Map<?, ?> m : YamlConfiguration.loadConfiguration(new File(getDataFolder(), "animations.yml")).getMapList("animations")) {
            try {
                World world = null;
                // Worlds are matched by name. A world that is not loaded fails only this entry.
                for (World w : getServer().getWorlds()) if (w.getName().equals(m.get("world"))) world = w;
                if (world == null) throw new IOException("monde absent: " + m.get("world"));
                Map<String, Object> descriptor = new LinkedHashMap<>();
                // Keys are turned into strings, so the descriptor has the same shape as the one
                // create builds.
                for (Map.Entry<?, ?> e : ((Map<?, ?>) m.get("descriptor")).entrySet()) descriptor.put(String.valueOf(e.getKey()), e.getValue());
                // The plan is rebuilt from the image file and the current config. The saved
                // position indices are then read against this rebuilt plan.
                BuildPlan plan = plan(image(String.valueOf(m.get("source"))), descriptor);
                int x = ((Number) m.get("x")).intValue(), y = ((Number) m.get("y")).intValue(), z = ((Number) m.get("z")).intValue();
                Map<Integer, Map<String, Object>> saved = new LinkedHashMap<>();
                Map<Integer, BlockState> states = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) m.get("originals")).entrySet()) {
                    // Each key is an index into plan.positions. An index outside it throws, and
                    // the whole entry is skipped.
                    int i = ((Number) e.getKey()).intValue();
                    Map<String, Object> data = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> d : ((Map<?, ?>) e.getValue()).entrySet()) data.put(String.valueOf(d.getKey()), d.getValue());
                    int[] p = plan.positions[i];
                    // The block at the origin plus the offset is handed to OriginalBlock.load with
                    // its saved data. Both the loaded state and the raw data are kept by index.
                    states.put(i, OriginalBlock.load(world.getBlockAt(x + p[0], y + p[1], z + p[2]), data));
                    saved.put(i, data);
                }
                Object owner = m.get("owner");
                // The record is submitted first and then given the saved fields. Marking it as
                // saved lets the next saveAnimations write it again.
                JobManager.Record r = jobs.submit(owner == null ? null : UUID.fromString(owner.toString()), String.valueOf(m.get("source")), new Location(world, x, y, z), plan);
                r.descriptor = descriptor;
                r.savedFirstFrame = true;
                r.durableOriginals.putAll(saved);
                r.originals.putAll(states);
                getLogger().info("Animation #" + r.id + " restaurée: " + r.source);
            } catch (IOException | RuntimeException ex) { getLogger().warning("Animation " + m.get("source") + " non restaurée: " + ex.getMessage()); }
        }
    }

    /** A file directly inside the data folder's images/. */
    private File image(String name) throws IOException {
        // Canonical paths resolve .. and links, so the parent check applies to the real location.
        // For example, ../config.yml or sub/a.png have another parent and are refused.
        File folder = new File(getDataFolder(), "images").getCanonicalFile(), file = new File(folder, name).getCanonicalFile();
        if (!folder.equals(file.getParentFile()) || !file.isFile()) throw new IOException("Image introuvable dans images/: " + name);
        return file;
    }

    /** The plan of an image built as its descriptor says: direction, height, transparent, dither. */
    private BuildPlan plan(File file, Map<String, Object> descriptor) throws IOException {
        // max-blocks bounds the scaled image's pixels, since each kept pixel becomes one block. A
        // missing or non-true transparent or dither value reads as false.
        return BuildPlan.image(images.decode(Files.readAllBytes(file.toPath()), ((Number) descriptor.get("height")).intValue(), getConfig().getInt("max-blocks", 65536)),
                Direction.valueOf(String.valueOf(descriptor.get("direction"))), palette, Boolean.TRUE.equals(descriptor.get("transparent")),
                Boolean.TRUE.equals(descriptor.get("dither")), getConfig().getInt("alpha-threshold", 128));
    }

    /** The map tiles of an image scaled to a height in maps. */
    private List<MapService.Tile> tiles(File file, int height) throws IOException {
        // Each map is 128x128 pixels. Height 2 asks for 256 rows, and the default of 64 tiles
        // allows 64*128*128 = 1048576 pixels.
        return maps.prepare(images.decode(Files.readAllBytes(file.toPath()), height * 128, maxMapTiles() * 128 * 128));
    }

    private static int number(String text, String usage) {
        // Only positive values pass. 0, negatives and non-numbers all give the usage message.
        try { int n = Integer.parseInt(text); if (n > 0) return n; } catch (NumberFormatException ignored) { }
        throw new IllegalArgumentException("Nombre invalide: " + text + ". " + usage);
    }

    private static Direction direction(String name, String usage) {
        // Case is ignored, so south and SOUTH both match.
        try { return Direction.valueOf(name.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ex) { throw new IllegalArgumentException("Direction inconnue: " + name + " (South, North, East, West, Up, Down). " + usage); }
    }

    private File source(String name, String usage) {
        // The IOException becomes an IllegalArgumentException, so onCommand reports it to the
        // sender as a message.
        try { return image(name); } catch (IOException ex) { throw new IllegalArgumentException(ex.getMessage() + ". " + usage); }
    }

    /** Submits a plan on the main thread; a GIF keeps its descriptor so it is saved and restored. */
    private void start(CommandSender sender, UUID owner, String source, Location origin, BuildPlan plan, Map<String, Object> descriptor) {
        try {
            // A refused submission is reported to the sender rather than thrown, because this runs
            // in a scheduled task outside onCommand's handler.
            JobManager.Record r = jobs.submit(owner, source, origin, plan);
            // Single-frame plans drop the descriptor, so they are never saved as animations.
            if (plan.animated()) r.descriptor = descriptor;
            message(sender, "Travail #" + r.id + " lancé (" + plan.positions.length + " blocs).");
        } catch (IllegalArgumentException ex) { message(sender, ex.getMessage()); }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false lets the server show the command's usage.
        if (args.length == 0) return false;
        String sub = args[0].toLowerCase(Locale.ROOT);
        Player player = sender instanceof Player ? (Player) sender : null;
        UUID owner = player == null ? null : player.getUniqueId();
        boolean admin = sender.hasPermission("pixelprinter.admin");
        Consumer<Exception> failed = ex -> message(sender, ex.getMessage());
        try {
            // These commands need a player's world, position or inventory.
            if (player == null && (sub.equals("create") || sub.equals("createskin") || sub.equals("map") || sub.equals("mapwall") || sub.equals("playertest"))) {
                message(sender, "Commande réservée aux joueurs.");
                return true;
            }
            // Every subcommand needs pixelprinter.create. Any subcommand ending in test, such as
            // selftest and playertest, also needs pixelprinter.admin.
            if (!sender.hasPermission("pixelprinter.create") || (sub.endsWith("test") && !admin)) {
                message(sender, "Vous n'avez pas la permission.");
                return true;
            }
            // The origin is the block the player stands in, at whole coordinates.
            Location origin = player == null ? null : player.getLocation().getBlock().getLocation();
            switch (sub) {
                case "create": {
                    String usage = "/pp create <direction> <image> <hauteur> [transparent] [dither]";
                    if (args.length < 4) throw new IllegalArgumentException(usage);
                    Direction dir = direction(args[1], usage);
                    File file = source(args[2], usage);
                    int height = number(args[3], usage);
                    Map<String, Object> descriptor = new LinkedHashMap<>();
                    descriptor.put("direction", dir.name());
                    descriptor.put("height", height);
                    // Boolean.parseBoolean is true only for the word true, in any case, so any
                    // other word reads as false.
                    descriptor.put("transparent", args.length > 4 && Boolean.parseBoolean(args[4]));
                    descriptor.put("dither", args.length > 5 && Boolean.parseBoolean(args[5]));
                    // The file is resolved now, on the main thread, while decoding and planning
                    // run on the worker. Only the file name is kept as source, and image()
                    // resolves it again at restore.
                    worker(() -> plan(file, descriptor), plan -> start(sender, owner, file.getName(), origin, plan, descriptor), failed);
                    return true;
                }
                case "createskin": {
                    String usage = "/pp createSkin <direction> <image> <échelle> [slim]";
                    if (args.length < 4) throw new IllegalArgumentException(usage);
                    Direction dir = direction(args[1], usage);
                    File file = source(args[2], usage);
                    int scale = number(args[3], usage);
                    boolean slim = args.length > 4 && Boolean.parseBoolean(args[4]);
                    // The skin is read at its own size (height 0) and refused above 64*64 pixels.
                    // Only its first frame is used, and no descriptor is kept.
                    worker(() -> Skins.statue(new Skins.Skin(images.decode(Files.readAllBytes(file.toPath()), 0, 64 * 64).frames.get(0), slim), dir, palette, scale),
                            plan -> start(sender, owner, file.getName(), origin, plan, null), failed);
                    return true;
                }
                case "map": {
                    String usage = "/pp map <image> <hauteur en cartes>";
                    if (args.length < 3) throw new IllegalArgumentException(usage);
                    File file = source(args[1], usage);
                    int height = number(args[2], usage);
                    worker(() -> tiles(file, height), tiles -> {
                        try {
                            // Map creation and the inventory update run in the success callback,
                            // which is on the main thread.
                            List<ItemStack> items = maps.create(player.getWorld(), tiles);
                            player.getInventory().addItem(items.toArray(new ItemStack[0]));
                            message(sender, items.size() + " carte(s) ajoutée(s) à l'inventaire.");
                        } catch (IllegalArgumentException ex) { message(sender, ex.getMessage()); }
                    }, failed);
                    return true;
                }
                case "mapwall": {
                    String usage = "/pp mapwall <direction> <image> <hauteur en cartes>";
                    if (args.length < 4) throw new IllegalArgumentException(usage);
                    Direction dir = direction(args[1], usage);
                    File file = source(args[2], usage);
                    int height = number(args[3], usage);
                    worker(() -> tiles(file, height), tiles -> {
                        // The wall job's number is read from the record that maps.wall returns.
                        try { message(sender, "Travail #" + maps.wall(player, origin, dir, tiles).id + " lancé (mur de " + tiles.size() + " cartes)."); }
                        catch (IllegalArgumentException ex) { message(sender, ex.getMessage()); }
                    }, failed);
                    return true;
                }
                case "undo": {
                    Integer id = args.length > 1 ? number(args[1], "/pp undo [numéro]") : null;
                    // Without a number, the sender's newest job is undone, finished or still running (a GIF).
                    if (id == null) {
                        // The candidates are the owner's history plus its active jobs not already
                        // being undone. The largest number is taken as the newest. With no
                        // candidates, the id stays null when passed to undo.
                        List<Integer> ids = new ArrayList<>(jobs.history(owner));
                        // Objects.equals lets a console sender, whose owner is null, match jobs
                        // that have no owner.
                        for (JobManager.Record r : jobs.active()) if (!r.undoing && Objects.equals(owner, r.owner)) ids.add(r.id);
                        if (!ids.isEmpty()) id = Collections.max(ids);
                    }
                    JobManager.Record r = jobs.undo(owner, id, admin);
                    message(sender, "Annulation du travail #" + r.id + " lancée.");
                    return true;
                }
                case "stop":
                case "resume": {
                    String usage = "/pp " + sub + " <numéro>";
                    if (args.length < 2) throw new IllegalArgumentException(usage);
                    // Only active jobs are found here. stop goes through the manager, while resume
                    // only clears the paused flag.
                    JobManager.Record r = jobs.get(number(args[1], usage));
                    if (r == null) throw new IllegalArgumentException("Aucun travail actif #" + args[1] + ".");
                    // Admins may act on any job. Other senders may act only on their own jobs.
                    if (!admin && !Objects.equals(owner, r.owner)) throw new IllegalArgumentException("Ce travail appartient à un autre joueur.");
                    if (sub.equals("stop")) jobs.stop(r); else r.paused = false;
                    message(sender, "Travail #" + r.id + (sub.equals("stop") ? " arrêté." : " repris."));
                    return true;
                }
                case "clearundo":
                    jobs.clear(owner);
                    message(sender, "Historique d'annulation vidé.");
                    return true;
                case "selftest": {
                    ServerSelfTest test = new ServerSelfTest(this);
                    // Without a mode, the full self-test runs and reports to the sender.
                    String mode = args.length > 1 ? args[1] : "";
                    if (mode.equals("persist")) test.persistenceFixture();
                    else if (mode.equals("check")) test.persistenceCheck();
                    else if (mode.equals("protocol")) test.protocolInfo();
                    else test.run(sender);
                    return true;
                }
                case "playertest":
                    new ServerPlayerTest(this).run(player);
                    return true;
                default:
                    return false;
            }
        } catch (IllegalArgumentException | IOException ex) {
            message(sender, ex.getMessage());
            return true;
        } catch (Exception ex) { throw new IllegalStateException(ex); }
    }
}
