package fr.obrolor.pixelprinter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Builds a player skin as a 3D statue: head 8x8x8 over a body 8x12x4, arms and legs 4x12x4. */
public final class Skins {
    private Skins() {}

    public static final class Skin {
        final BufferedImage image;
        final boolean slim;

        /** A 64x64 skin, or an old 64x32 one whose left arm and leg mirror the right ones. */
        public Skin(BufferedImage image, boolean slim) {
            if (image.getWidth() != 64 || (image.getHeight() != 64 && image.getHeight() != 32))
                throw new IllegalArgumentException("Un skin doit mesurer 64x64 ou 64x32 pixels (reçu " + image.getWidth() + "x" + image.getHeight() + ").");
            this.image = image;
            this.slim = slim;
        }
    }

    /**
     * Each visible voxel takes the nearest palette colour of the skin pixel on its face, front first.
     * The statue's front faces dir; the head stands over the origin column, its top at 32*scale-1.
     */
    public static BuildPlan statue(Skin skin, Direction dir, Palette palette, int scale) {
        int arm = skin.slim ? 3 : 4;
        boolean old = skin.image.getHeight() == 32;
        List<int[]> positions = new ArrayList<>();
        List<Palette.Swatch> swatches = new ArrayList<>();
        // Each part: texture origin, width, height, depth, then its left edge, bottom and mirroring.
        int[][] parts = {
            {0, 0, 8, 8, 8, -4, 24, 0}, {16, 16, 8, 12, 4, -4, 12, 0},
            {40, 16, arm, 12, 4, -4 - arm, 12, 0}, old ? new int[] {40, 16, arm, 12, 4, 4, 12, 1} : new int[] {32, 48, arm, 12, 4, 4, 12, 0},
            {0, 16, 4, 12, 4, -4, 0, 0}, old ? new int[] {0, 16, 4, 12, 4, 0, 0, 1} : new int[] {16, 48, 4, 12, 4, 0, 0, 0}};
        for (int[] p : parts) {
            int ox = p[0], oy = p[1], w = p[2], h = p[3], d = p[4];
            for (int a = 0; a < w; a++) for (int b = 0; b < h; b++) for (int c = 0; c < d; c++) {
                // a runs to the viewer's right, b down from the top, c back from the front face.
                int t = p[7] == 1 ? w - 1 - a : a, tx, ty;
                if (c == 0) { tx = ox + d + t; ty = oy + d + b; }
                else if (c == d - 1) { tx = ox + 2 * d + 2 * w - 1 - t; ty = oy + d + b; }
                else if (t == 0) { tx = ox + d - 1 - c; ty = oy + d + b; }
                else if (t == w - 1) { tx = ox + d + w + c; ty = oy + d + b; }
                else if (b == 0) { tx = ox + d + t; ty = oy + d - 1 - c; }
                else if (b == h - 1) { tx = ox + d + w + t; ty = oy + d - 1 - c; }
                else continue;
                int argb = skin.image.getRGB(tx, ty);
                if (argb >>> 24 < 128) continue;
                Palette.Swatch swatch = palette.nearest(argb);
                int u = p[5] + a, v = p[6] + h - 1 - b, n = d / 2 - 1 - c;
                for (int su = 0; su < scale; su++) for (int sv = 0; sv < scale; sv++) for (int sn = 0; sn < scale; sn++) {
                    int x = u * scale + su, z = n * scale + sn;
                    // x runs along the direction's axis, z along its normal (-uz, ux), towards the front.
                    positions.add(new int[] {x * dir.ux - z * dir.uz, v * scale + sv, x * dir.uz + z * dir.ux});
                    swatches.add(swatch);
                }
            }
        }
        return new BuildPlan(positions.toArray(new int[0][]), Collections.singletonList(swatches.toArray(new Palette.Swatch[0])), new int[] {1});
    }
}
