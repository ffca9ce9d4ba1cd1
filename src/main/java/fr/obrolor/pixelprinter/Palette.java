/*
 * Holds the blocks usable as pixel colours, each with an RGB value and its Lab form, and maps
 * image colours to the nearest block. The constructor detects modern or legacy material names,
 * registers built-in colours for the blocks the server knows, then applies an allow list. textures
 * can later replace or add colours from averaged resource-pack textures. quantize turns an image
 * into one swatch per pixel, calling nearest for each distinct corrected colour.
 */
package fr.obrolor.pixelprinter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Material;

public final class Palette {
    /**
     * A candidate block with its material, legacy data value and colour; lab is computed once so
     * nearest does not convert every entry on each lookup.
     */
    public static final class Swatch {
        public final Material material;
        public final byte data;
        public final int rgb;
        public final double[] lab;

        Swatch(Material m, int data, int rgb) {
            this.material = m;
            this.data = (byte) data;
            this.rgb = rgb;
            this.lab = ColorMath.lab(rgb);
        }

        /**
         * Gives keys such as "WOOL:14", which filter matches against the allow list.
         */
        public String key() { return material.name() + ":" + data; }
    }

    private final List<Swatch> entries = new ArrayList<>();
    /**
     * Keyed by modern material name even on legacy servers, which is how texture file names reach
     * legacy material and data pairs.
     */
    private final Map<String, Swatch> textureNames = new HashMap<>();
    private final boolean modern;

    @SuppressWarnings("deprecation")
    public Palette(List<String> allow) {
        // Servers whose Material has WHITE_WOOL use flattened names, so add stores data 0 for
        // every swatch.
        modern = Material.getMaterial("WHITE_WOOL") != null;
        String[] colors = {"WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME", "PINK", "GRAY", "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN", "GREEN", "RED", "BLACK"};
        int[] wool = {0xE9ECEC,0xF07613,0xBD44B3,0x3AAFD9,0xF8C527,0x70B919,0xED8DAC,0x3E4447,0x8E8E86,0x158991,0x792AAC,0x35399D,0x724728,0x546D1B,0xA12722,0x141519};
        int[] clay = {0xD1B1A1,0xA15325,0x95576C,0x706C8A,0xBA8523,0x677535,0xA14E4E,0x392A23,0x876B62,0x575B5B,0x764656,0x4A3B5B,0x4D3323,0x4C532A,0x8F3D2F,0x251610};
        int[] concrete = {0xCFD5D6,0xE06101,0xA9309F,0x2389C6,0xF1AF15,0x5EA818,0xD5658E,0x36393D,0x7D7D73,0x157788,0x64209C,0x2D2F8F,0x603B1F,0x495B24,0x8E2020,0x080A0F};
        // Index i is passed as the legacy data value, so each array position names one dye colour
        // in both naming schemes.
        for (int i = 0; i < 16; i++) {
            add(colors[i] + "_WOOL", "WOOL", i, wool[i]);
            add(colors[i] + "_TERRACOTTA", "STAINED_CLAY", i, clay[i]);
            add(colors[i] + "_CONCRETE", "CONCRETE", i, concrete[i]);
        }
        add("STONE", "STONE", 0, 0x7D7D7D); add("COBBLESTONE", "COBBLESTONE", 0, 0x747474);
        add("DIRT", "DIRT", 0, 0x866043); add("OAK_PLANKS", "WOOD", 0, 0xA2834F);
        add("SPRUCE_PLANKS", "WOOD", 1, 0x725430); add("BIRCH_PLANKS", "WOOD", 2, 0xC0AF79);
        add("JUNGLE_PLANKS", "WOOD", 3, 0xA07350); add("ACACIA_PLANKS", "WOOD", 4, 0xA85832);
        add("DARK_OAK_PLANKS", "WOOD", 5, 0x422B14); add("OBSIDIAN", "OBSIDIAN", 0, 0x100B18);
        add("NETHERRACK", "NETHERRACK", 0, 0x612626); add("END_STONE", "ENDER_STONE", 0, 0xDBDE9E);
        add("BRICKS", "BRICK", 0, 0x97614F); add("STONE_BRICKS", "SMOOTH_BRICK", 0, 0x7A797A);
        add("QUARTZ_BLOCK", "QUARTZ_BLOCK", 0, 0xECE6DC); add("GOLD_BLOCK", "GOLD_BLOCK", 0, 0xF6CF42);
        add("IRON_BLOCK", "IRON_BLOCK", 0, 0xDCDCDC); add("DIAMOND_BLOCK", "DIAMOND_BLOCK", 0, 0x62E4DA);
        add("EMERALD_BLOCK", "EMERALD_BLOCK", 0, 0x2ACB57); add("LAPIS_BLOCK", "LAPIS_BLOCK", 0, 0x1E438C);
        add("COAL_BLOCK", "COAL_BLOCK", 0, 0x111111); add("SNOW_BLOCK", "SNOW_BLOCK", 0, 0xF9FEFE);
        add("PRISMARINE", "PRISMARINE", 0, 0x64A99B); add("DARK_PRISMARINE", "PRISMARINE", 2, 0x335B4B);
        add("DEEPSLATE", "DEEPSLATE", 0, 0x505052); add("TUFF", "TUFF", 0, 0x6C6D65);
        add("CALCITE", "CALCITE", 0, 0xDFE0DC); add("MUD_BRICKS", "MUD_BRICKS", 0, 0x89674F);
        add("CHERRY_PLANKS", "CHERRY_PLANKS", 0, 0xE3B1AD); add("BAMBOO_PLANKS", "BAMBOO_PLANKS", 0, 0xC2AE51);
        add("CRIMSON_PLANKS", "CRIMSON_PLANKS", 0, 0x653046); add("WARPED_PLANKS", "WARPED_PLANKS", 0, 0x2B6963);
        add("PALE_OAK_PLANKS", "PALE_OAK_PLANKS", 0, 0xE4DBC8); add("POPLAR_PLANKS", "POPLAR_PLANKS", 0, 0xBCB091);
        add("PACKED_MUD", "PACKED_MUD", 0, 0x896B4F); add("MOSS_BLOCK", "MOSS_BLOCK", 0, 0x596D2D);
        filter(allow);
    }

    /**
     * Names missing on this server, or that are not blocks, are skipped silently, so newer blocks
     * just do not appear on older servers.
     */
    private void add(String modernName, String legacy, int data, int rgb) {
        Material m = Material.getMaterial(modern ? modernName : legacy);
        if (m != null && m.isBlock()) {
            Swatch s = new Swatch(m, modern ? 0 : data, rgb);
            entries.add(s);
            textureNames.put(modernName, s);
        }
    }

    public boolean modern() { return modern; }
    public List<Swatch> entries() { return Collections.unmodifiableList(entries); }

    public void filter(List<String> allowed) {
        // An empty list keeps every entry; otherwise an entry stays if its material name or its
        // key is listed, e.g. "WOOL:14" keeps one legacy wool colour while "WOOL" keeps all of
        // them.
        if (!allowed.isEmpty()) entries.removeIf(s -> !allowed.contains(s.material.name()) && !allowed.contains(s.key()));
    }

    /**
     * Scans only the folder's top level: .png files are read directly, and .zip packs contribute
     * block textures under assets/minecraft/textures/block/ or blocks/. Each image is read with a
     * 4 MiB cap, archives over 64 MiB or with more than 4096 matching entries are refused, any
     * exception stops the scan, and an unlistable folder changes nothing.
     */
    public void textures(File folder, int maxPixels) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().endsWith(".png")) {
                try (InputStream in = new FileInputStream(file)) { texture(file.getName(), HttpSource.read(in, 4 << 20), maxPixels); }
            } else if (file.getName().endsWith(".zip")) {
                if (file.length() > 64L << 20) throw new IOException("Resource pack trop grand.");
                try (ZipFile zip = new ZipFile(file)) {
                    Enumeration<? extends ZipEntry> en = zip.entries();
                    int count = 0;
                    while (en.hasMoreElements()) {
                        ZipEntry e = en.nextElement();
                        if (!e.getName().matches("assets/minecraft/textures/blocks?/[^/]+\\.png")) continue;
                        if (++count > 4096) throw new IOException("Trop de textures.");
                        try (InputStream in = zip.getInputStream(e)) {
                            texture(e.getName().substring(e.getName().lastIndexOf('/') + 1), HttpSource.read(in, 4 << 20), maxPixels);
                        }
                    }
                }
            }
        }
    }

    // Replaces the colour of a known block with the average opaque colour of its texture
    private void texture(String name, byte[] bytes, int maxPixels) throws IOException {
        // Names become keys by dropping .png, upper-casing and removing one _SIDE, _TOP or _BOTTOM
        // suffix: quartz_block_side.png gives QUARTZ_BLOCK.
        String key = name.substring(0, name.length() - 4).toUpperCase(Locale.ROOT);
        key = key.replaceFirst("_(SIDE|TOP|BOTTOM)$", "");
        Swatch existing = textureNames.get(key);
        // Known names reuse their registered material and data; other names are looked up
        // directly, so a texture for a solid block absent from the palette adds it with data 0.
        Material m = existing == null ? Material.getMaterial(key) : existing.material;
        // Non-solid blocks and keys containing any of these words are never used.
        if (m == null || !m.isBlock() || !m.isSolid() || key.contains("SAND") || key.contains("GRAVEL")
                || key.contains("POWDER") || key.contains("ANVIL") || key.contains("TNT")
                || key.contains("COMMAND") || key.contains("SPAWNER") || key.contains("STRUCTURE")) return;
        Images.Animation animation = new Images(maxPixels, maxPixels * 2, 1).decode(bytes, 0, maxPixels);
        BufferedImage image = animation.frames.get(0);
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
            int c = image.getRGB(x, y);
            // Pixels with alpha below 128 are left out of the average; a texture with none left
            // changes nothing.
            if ((c >>> 24) < 128) continue;
            r += (c >> 16) & 255; g += (c >> 8) & 255; b += c & 255; n++;
        }
        if (n == 0) return;
        // Averages truncate by integer division, e.g. a red sum of 700 over 3 pixels gives 233.
        int rgb = ((int) (r / n) << 16) | ((int) (g / n) << 8) | (int) (b / n);
        int variant = existing == null ? 0 : existing.data;
        // Any entry with the same material and data is replaced, so when several files map to one
        // key, such as a _top and a _side texture, the last one read wins; the new entry goes to
        // the end of the list.
        entries.removeIf(s -> s.material == m && s.data == variant);
        entries.add(new Swatch(m, variant, rgb));
    }

    /**
     * Scans every entry by ColorMath.distance in Lab space; with a strict less-than, the earliest
     * entry wins a tie.
     */
    public Swatch nearest(int rgb) {
        if (entries.isEmpty()) throw new IllegalStateException("Palette vide.");
        double[] lab = ColorMath.lab(rgb);
        double best = Double.MAX_VALUE; Swatch result = null;
        for (Swatch s : entries) {
            double d = ColorMath.distance(lab, s.lab);
            if (d < best) { best = d; result = s; }
        }
        return result;
    }

    // Floyd-Steinberg dithering over two rolling error rows, blending partial alpha onto white
    public Swatch[] quantize(BufferedImage image, boolean transparent, boolean dither, int alpha) {
        int w = image.getWidth(), h = image.getHeight();
        Swatch[] result = new Swatch[w * h];
        Map<Integer, Swatch> cache = new HashMap<>();
        // Each error row pads one pixel at each end, three channels per pixel, so writes to x - 1
        // and x + 1 stay in bounds at the image edges.
        double[][] errors = new double[2][(w + 2) * 3];
        for (int y = 0; y < h; y++) {
            double[] row = errors[y % 2], next = errors[(y + 1) % 2];
            // The next row is cleared before use because its array still holds the row processed
            // two lines earlier.
            Arrays.fill(next, 0);
            for (int x = 0; x < w; x++) {
                int c = image.getRGB(x, y), a = c >>> 24;
                // Pixels under the alpha threshold are skipped only when transparent is set, and
                // they neither take nor pass on error.
                if (transparent && a < alpha) continue;
                int p = (x + 1) * 3;
                // Red 200 at alpha 128 blends to (200·128 + 255·127) / 255 ≈ 227.4 before the
                // carried error is added and the sum clamped.
                int r = ColorMath.clamp(((c >> 16 & 255) * a + 255 * (255 - a)) / 255.0 + row[p]);
                int g = ColorMath.clamp(((c >> 8 & 255) * a + 255 * (255 - a)) / 255.0 + row[p + 1]);
                int b = ColorMath.clamp(((c & 255) * a + 255 * (255 - a)) / 255.0 + row[p + 2]);
                int rgb = (r << 16) | (g << 8) | b;
                Swatch s = cache.get(rgb);
                // The cache is keyed by the corrected colour and stops growing at 65536 entries,
                // after which misses call nearest each time.
                if (s == null) { s = nearest(rgb); if (cache.size() < 65536) cache.put(rgb, s); }
                result[y * w + x] = s;
                if (dither) {
                    // The error is the clamped colour minus the chosen swatch, spread 7/16 to the
                    // right and 3/16, 5/16 and 1/16 to the lower-left, lower and lower-right
                    // pixels.
                    double[] e = {r - (s.rgb >> 16 & 255), g - (s.rgb >> 8 & 255), b - (s.rgb & 255)};
                    for (int k = 0; k < 3; k++) {
                        row[p + 3 + k] += e[k] * 7 / 16; next[p - 3 + k] += e[k] * 3 / 16;
                        next[p + k] += e[k] * 5 / 16; next[p + 3 + k] += e[k] / 16;
                    }
                }
            }
        }
        return result;
    }
}
