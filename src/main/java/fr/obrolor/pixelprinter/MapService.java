/*
 * Cuts an animated image into 128×128 map tiles, writes each tile frame as a PNG under the
 * plugin's maps folder, and keeps a YAML registry from map id to tile asset and frame delays.
 * prepare slices and writes the frames, create allocates map views and registers them, and wall
 * submits a job that builds a stone backing with air in front, then hangs framed maps when the job
 * completes. A stored-pixel count, seeded from the registry at construction and raised by create,
 * caps disk use. restore reloads registered maps one at a time on the plugin's worker and
 * reattaches their renderers.
 */
package fr.obrolor.pixelprinter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public final class MapService {
    /**
     * One map-sized slice: asset is "<folder uuid>/<x>-<y>", the prefix of its frame files, and x,
     * y are the tile's column and row counted from the top-left, as prepare fills them.
     */
    public static final class Tile {
        public final String asset;
        public final Images.Animation animation;
        public final int x;
        public final int y;

        Tile(String asset, Images.Animation animation, int x, int y) {
            this.asset = asset;
            this.animation = animation;
            this.x = x;
            this.y = y;
        }
    }

    private final PixelPrinterReforged plugin;
    private final File assets;
    private final File registryFile;
    private final YamlConfiguration registry;
    /**
     * Pixels of every registered map frame at 128 × 128 each; only create raises it, while prepare
     * and create compare it with maxStoredPixels.
     */
    private volatile long storedPixels;
    private final int maxStoredPixels;

    public MapService(PixelPrinterReforged plugin) {
        this.plugin = plugin;
        assets = new File(plugin.getDataFolder(), "maps");
        assets.mkdirs();
        registryFile = new File(assets, "registry.yml");
        registry = YamlConfiguration.loadConfiguration(registryFile);
        maxStoredPixels = plugin.getConfig().getInt("max-stored-map-pixels", 8 * 1024 * 1024);
        // Each registry entry counts 16384 pixels per delay listed under it.
        for (String id : registry.getKeys(false)) storedPixels += (long) 128 * 128 * registry.getIntegerList(id + ".delays").size();
    }

    public List<Tile> prepare(Images.Animation image) throws IOException {
        // Rounds up to whole tiles: a 300-pixel-wide image gives (300 + 127) / 128 = 3 columns,
        // the last one partly empty.
        int cols = (image.width() + 127) / 128;
        int rows = (image.height() + 127) / 128;
        if ((long) cols * rows > plugin.maxMapTiles()) throw new IOException("Trop de cartes.");
        // Checks the budget without reserving it; storedPixels grows only in create, which repeats
        // the check.
        if (storedPixels + (long) cols * rows * image.frames.size() * 128 * 128 > maxStoredPixels)
            throw new IOException("Mémoire des cartes persistantes pleine (max-stored-map-pixels).");
        List<Tile> tiles = new ArrayList<>();
        String id = UUID.randomUUID().toString();
        // The folder is named by a random UUID, the shape that restore's asset pattern accepts.
        File folder = new File(assets, id);
        if (!folder.mkdirs()) throw new IOException("Création du dossier cartes impossible.");
        for (int y = 0; y < rows; y++) for (int x = 0; x < cols; x++) {
            List<BufferedImage> frames = new ArrayList<>();
            for (int f = 0; f < image.frames.size(); f++) {
                // Each frame starts white so transparent areas and the part past the image edge
                // render white; the source is shifted by the tile's offset so only its 128×128
                // window lands on this frame.
                BufferedImage frame = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = frame.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(image.frames.get(f), -x * 128, -y * 128, null);
                g.dispose();
                frames.add(frame);
                // Naming files x-y-f.png lets restore rebuild each path as asset + "-" + frame
                // index.
                ImageIO.write(frame, "png", new File(folder, x + "-" + y + "-" + f + ".png"));
            }
            // Each tile gets its own copy of the delay array.
            tiles.add(new Tile(id + "/" + x + "-" + y, new Images.Animation(frames, image.delays.clone()), x, y));
        }
        return tiles;
    }

    @SuppressWarnings("deprecation")
    public List<ItemStack> create(World world, List<Tile> tiles) {
        long pixels = 0;
        for (Tile t : tiles) pixels += 128L * 128 * t.animation.frames.size();
        if (storedPixels + pixels > maxStoredPixels) throw new IllegalArgumentException("Mémoire des cartes persistantes pleine.");
        List<ItemStack> result = new ArrayList<>();
        for (Tile tile : tiles) {
            MapView view = Bukkit.createMap(world);
            attach(view, tile.animation);
            int id = Compat.mapId(view);
            registry.set(id + ".asset", tile.asset);
            List<Integer> delays = new ArrayList<>();
            for (int delay : tile.animation.delays) delays.add(delay);
            registry.set(id + ".delays", delays);
            result.add(Compat.mapItem(view));
        }
        storedPixels += pixels;
        save();
        return result;
    }

    private void attach(MapView view, Images.Animation image) {
        // Iterates over a copy because removeRenderer changes the view's renderer list; afterwards
        // the animation is the only renderer.
        for (MapRenderer r : new ArrayList<>(view.getRenderers())) view.removeRenderer(r);
        view.addRenderer(new AnimationRenderer(image));
    }

    public void restore() { restore(null); }
    /**
     * Loaders are only queued inside the loop and started afterwards by restoreNext, so maps
     * decode on the worker one at a time and complete runs once, after the last success or error
     * callback. The loop stops at the first entry that would push the restored total past
     * maxStoredPixels, leaving later entries unattached.
     */
    public void restore(Runnable complete) {
        Deque<Runnable> loaders = new ArrayDeque<>();
        long restoredPixels = 0;
        for (String id : registry.getKeys(false)) {
            String asset = registry.getString(id + ".asset");
            List<Integer> times = registry.getIntegerList(id + ".delays");
            // The asset must be "<uuid>/<x>-<y>" so it cannot point outside the maps folder
            if (asset == null || !asset.matches("[a-f0-9-]{36}/[0-9]+-[0-9]+") || times.isEmpty() || times.size() > 128) {
                plugin.getLogger().warning("Entrée carte invalide: " + id);
                continue;
            }
            // Only entries with 1 to 128 delays reach this sum; a 10-frame map adds 163840.
            restoredPixels += 128L * 128 * times.size();
            if (restoredPixels > maxStoredPixels) {
                plugin.getLogger().warning("Limite de mémoire des cartes atteinte pendant la restauration.");
                break;
            }
            // Maps are loaded one after another; each loader starts the next one when it finishes
            loaders.add(() -> plugin.worker(() -> {
                List<BufferedImage> frames = new ArrayList<>();
                for (int i = 0; i < times.size(); i++) {
                    File file = new File(assets, asset + "-" + i + ".png");
                    // Each frame file is decoded with 128 × 128 as the pixel limit, and only the
                    // decoded image's first frame is kept.
                    BufferedImage frame = plugin.images().decode(Files.readAllBytes(file.toPath()), 0, 128 * 128).frames.get(0);
                    frames.add(frame);
                }
                int[] delays = times.stream().mapToInt(Integer::intValue).toArray();
                return new Images.Animation(frames, delays);
            }, animation -> {
                // A map id the server no longer returns is skipped; the chain moves on either way.
                MapView view = Compat.map(Integer.parseInt(id));
                if (view != null) attach(view, animation);
                restoreNext(loaders, complete);
            }, error -> {
                plugin.getLogger().warning("Restauration carte " + id + ": " + error.getMessage());
                restoreNext(loaders, complete);
            }));
        }
        restoreNext(loaders, complete);
    }
    private void restoreNext(Deque<Runnable> loaders, Runnable complete) {
        // Takes the next queued loader; once the queue is empty the completion callback, if any,
        // runs.
        Runnable next = loaders.pollFirst();
        if (next != null) next.run();
        else if (complete != null) complete.run();
    }

    private void save() {
        // Write failures are logged rather than thrown, so create still returns its items when the
        // registry could not be saved.
        try { registry.save(registryFile); } catch (IOException ex) { plugin.getLogger().severe("Sauvegarde des cartes: " + ex.getMessage()); }
    }

    /**
     * Tile rows are flipped so row 0, the top of the image, lands on the highest wall row. Each
     * tile gets stone at its wall position and air one block along the normal, where its frame
     * will hang; maps are created and frames spawned only in the job's onComplete callback.
     */
    public JobManager.Record wall(Player player, Location origin, Direction dir, List<Tile> tiles) {
        if (dir.flat()) throw new IllegalArgumentException("Le mur de cartes exige South/North/East/West.");
        int rows = tiles.stream().mapToInt(t -> t.y).max().orElse(0) + 1;
        // The normal is built from the direction's ux and uz components: ux = 1, uz = 0 gives nx =
        // 0, nz = 1.
        int nx = -dir.uz, nz = dir.ux;
        // Two entries per tile: even indexes hold the backing block, odd ones the air block in
        // front of it.
        int[][] coords = new int[tiles.size() * 2][];
        Palette.Swatch[] values = new Palette.Swatch[coords.length];
        Palette.Swatch backing = new Palette.Swatch(Material.STONE, 0, 0x7D7D7D), air = new Palette.Swatch(Material.AIR, 0, 0);
        int index = 0;
        for (Tile tile : tiles) {
            int[] p = dir.at(tile.x, rows - 1 - tile.y);
            coords[index] = p; values[index++] = backing;
            coords[index] = new int[] {p[0] + nx, p[1], p[2] + nz}; values[index++] = air;
            Location loc = origin.clone().add(p[0] + nx + .5, p[1] + .5, p[2] + nz + .5);
            // Any hanging entity within one block of the air block's centre aborts before the job
            // is submitted.
            for (Entity e : origin.getWorld().getEntities()) if (e instanceof Hanging && e.getLocation().distanceSquared(loc) < 1.0) throw new IllegalArgumentException("Un cadre ou tableau occupe déjà le mur.");
        }
        JobManager.Record record = plugin.jobs().submit(player.getUniqueId(), "mapwall", origin, new BuildPlan(coords,
                Collections.singletonList(values), new int[] {Integer.MAX_VALUE}));
        record.onComplete = () -> {
            List<ItemStack> stacks = create(origin.getWorld(), tiles);
            // Requires Direction constant names to match BlockFace names such as SOUTH, otherwise
            // valueOf throws.
            BlockFace face = BlockFace.valueOf(dir.name());
            for (int i = 0; i < tiles.size(); i++) {
                Tile tile = tiles.get(i);
                int[] p = dir.at(tile.x, rows - 1 - tile.y);
                Location loc = origin.clone().add(p[0] + nx, p[1], p[2] + nz);
                // On 1.7 servers the frame is spawned at the backing block's position instead of
                // the air block in front of it.
                if (Bukkit.getBukkitVersion().startsWith("1.7.")) loc = origin.clone().add(p[0], p[1], p[2]);
                ItemFrame frame = (ItemFrame) origin.getWorld().spawnEntity(loc, EntityType.ITEM_FRAME);
                // A frame facing the wrong way is turned with setFacingDirection(face, true); if
                // that is refused, the frame is removed and the callback throws.
                if (frame.getFacing() != face && !frame.setFacingDirection(face, true)) {
                    frame.remove(); throw new IllegalStateException("Orientation du cadre refusée.");
                }
                Compat.repairLegacyFrame(frame, origin.clone().add(p[0], p[1], p[2]));
                record.entities.put(frame.getUniqueId(), frame.getLocation());
                // The event names the backing block and face so protection handlers can veto the
                // frame; a cancelled event removes it and throws.
                HangingPlaceEvent event = Compat.hangingEvent(frame, player, origin.clone().add(p[0], p[1], p[2]).getBlock(), face, stacks.get(i));
                Bukkit.getPluginManager().callEvent(event);
                if (event.isCancelled()) { frame.remove(); throw new IllegalStateException("Cadre refusé par la protection de zone."); }
                frame.setItem(stacks.get(i));
            }
        };
        return record;
    }

    /**
     * Non-contextual renderer (super(false)) whose frame depends only on time elapsed since it was
     * created, not on the viewing player.
     */
    private static final class AnimationRenderer extends MapRenderer {
        private final Images.Animation animation;
        private final long start = System.nanoTime();
        /**
         * -1 matches no frame index, so the first render always draws.
         */
        private int last = -1;
        AnimationRenderer(Images.Animation image) { super(false); this.animation = image; }
        @Override
        public void render(MapView view, MapCanvas canvas, Player player) {
            int index = 0;
            if (animation.frames.size() > 1) {
                // Delays below 1 count as 1 tick. With delays {2, 3}, total is 5: 120 ms elapsed
                // gives 2 ticks, which passes frame 0's 2 ticks and lands on frame 1, while 260 ms
                // gives 5 ticks, which wraps to 0 and frame 0.
                long total = 0;
                for (int delay : animation.delays) total += Math.max(1, delay);
                // Delays are counted in 50 ms ticks
                long time = ((System.nanoTime() - start) / 50_000_000L) % total;
                while (index < animation.delays.length - 1 && time >= Math.max(1, animation.delays[index])) time -= Math.max(1, animation.delays[index++]);
            }
            // Draws only when the frame index changes, so a frame that has not changed is not
            // copied onto the canvas on every render call.
            if (index != last) {
                canvas.drawImage(0, 0, animation.frames.get(index));
                last = index;
            }
        }
    }
}
