package fr.obrolor.pixelprinter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Block offsets from the origin, one swatch per offset for each frame (null leaves or puts back the
 * original block), and each frame's delay in ticks.
 */
public final class BuildPlan {
    public final int[][] positions;
    public final List<Palette.Swatch[]> frames;
    public final int[] delays;

    public BuildPlan(int[][] positions, List<Palette.Swatch[]> frames, int[] delays) {
        this.positions = positions;
        this.frames = frames;
        this.delays = delays;
    }

    public boolean animated() { return frames.size() > 1; }

    /**
     * Pixel (x, row) stands at dir.at(x, height-1-row), so row 0 is the top. A position is kept when
     * any frame has a pixel there.
     */
    public static BuildPlan image(Images.Animation animation, Direction dir, Palette palette, boolean transparent, boolean dither, int alpha) {
        int w = animation.width(), h = animation.height();
        List<Palette.Swatch[]> pixels = new ArrayList<>();
        for (BufferedImage frame : animation.frames) pixels.add(palette.quantize(frame, transparent, dither, alpha));
        List<Integer> kept = new ArrayList<>();
        for (int i = 0; i < w * h; i++) for (Palette.Swatch[] f : pixels) if (f[i] != null) { kept.add(i); break; }
        int[][] positions = new int[kept.size()][];
        List<Palette.Swatch[]> frames = new ArrayList<>();
        for (Palette.Swatch[] f : pixels) frames.add(new Palette.Swatch[kept.size()]);
        for (int n = 0; n < kept.size(); n++) {
            int i = kept.get(n);
            positions[n] = dir.at(i % w, h - 1 - i / w);
            for (int f = 0; f < pixels.size(); f++) frames.get(f)[n] = pixels.get(f)[i];
        }
        return new BuildPlan(positions, frames, animation.delays.clone());
    }
}
