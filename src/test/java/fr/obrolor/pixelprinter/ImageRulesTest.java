/*
 * Unit checks that run without a server. They cover how each Direction places a pixel, how
 * BuildPlan.image turns frames into positions and swatches under the transparency flag and alpha
 * threshold, and that dithering in Palette.quantize mixes materials. They also cover how
 * Images.decode composes GIF frames and applies its size limits, and the byte cap of
 * HttpSource.read. The tests share a palette built from no names and an Images with wide limits.
 */
package fr.obrolor.pixelprinter;

import static fr.obrolor.pixelprinter.TestServer.fill;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class ImageRulesTest {
    private final Palette palette = new Palette(Collections.<String>emptyList());
    /**
     * These limits are large enough for every image used here; the decode test builds its own
     * tighter Images to reach each limit.
     */
    private final Images images = new Images(1 << 20, 1 << 21, 8);

    @Test
    void directionsPutColumnsAlongTheirAxisAndRowsUpOrAcross() {
        // at(column, row) for a wall: SOUTH lays columns along +x and NORTH along -x, EAST along
        // -z and WEST along +z, with rows going up y. UP and DOWN are flat and send rows along -z
        // and +z at y 0.
        assertArrayEquals(new int[] {3, 4, 0}, Direction.SOUTH.at(3, 4));
        assertArrayEquals(new int[] {-3, 4, 0}, Direction.NORTH.at(3, 4));
        assertArrayEquals(new int[] {0, 4, -3}, Direction.EAST.at(3, 4));
        assertArrayEquals(new int[] {0, 4, 3}, Direction.WEST.at(3, 4));
        assertArrayEquals(new int[] {3, 0, -4}, Direction.UP.at(3, 4));
        assertArrayEquals(new int[] {3, 0, 4}, Direction.DOWN.at(3, 4));
        assertTrue(Direction.UP.flat() && Direction.DOWN.flat() && !Direction.SOUTH.flat());
    }

    @Test
    void transparencyAlphaAndFramesDecideThePositions() {
        // Pixel (0,0) is fully transparent, (1,0) is black at alpha 128, and the other two are
        // opaque black.
        BufferedImage image = fill(2, 2, 0xFF000000);
        image.setRGB(0, 0, 0x00FFFFFF);
        image.setRGB(1, 0, 0x80000000);
        // The half-transparent black pixel stays under a threshold of 128 and blends onto white.
        BuildPlan plan = BuildPlan.image(new Images.Animation(Collections.singletonList(image), new int[] {1}), Direction.SOUTH, palette, true, false, 128);
        assertEquals(3, plan.positions.length);
        // The first kept pixel is (1,0); on a 2-high image row 0 is the top, so it sits at y 1.
        assertArrayEquals(new int[] {1, 1, 0}, plan.positions[0]);
        assertEquals(palette.nearest(0x7F7F7F), plan.frames.get(0)[0]);
        // At threshold 129 the alpha-128 pixel is dropped too, leaving 2 positions; with the
        // transparency flag off all 4 pixels stay.
        assertEquals(2, BuildPlan.image(new Images.Animation(Collections.singletonList(image), new int[] {1}), Direction.SOUTH, palette, true, false, 129).positions.length);
        assertEquals(4, BuildPlan.image(new Images.Animation(Collections.singletonList(image), new int[] {1}), Direction.SOUTH, palette, false, false, 128).positions.length);
        // A pixel that only the second frame has is kept, empty in the first frame.
        BuildPlan gif = BuildPlan.image(new Images.Animation(Arrays.asList(image, fill(2, 2, 0xFFFF0000)), new int[] {2, 3}), Direction.SOUTH, palette, true, false, 128);
        // Both frames together give 4 positions, and the transparent pixel's slot in frame 0 is
        // null.
        assertEquals(4, gif.positions.length);
        assertNull(gif.frames.get(0)[0]);
        assertTrue(gif.animated());
        assertArrayEquals(new int[] {2, 3}, gif.delays);
    }

    @Test
    void ditheringSpreadsAMidGreyOverSeveralMaterials() {
        Palette wool = new Palette(Arrays.asList("WHITE_WOOL", "BLACK_WOOL"));
        BufferedImage grey = fill(8, 8, 0xFF808080);
        Set<Material> plain = new HashSet<>(), dithered = new HashSet<>();
        for (Palette.Swatch s : wool.quantize(grey, false, false, 128)) plain.add(s.material);
        for (Palette.Swatch s : wool.quantize(grey, false, true, 128)) dithered.add(s.material);
        // Without dithering a flat grey maps to one wool; with dithering both wools appear.
        assertEquals(1, plain.size());
        assertEquals(2, dithered.size());
    }

    @Test
    void gifFramesAreComposedWithTheirOffsetsDisposalAndDelays() throws IOException {
        byte[] gif = TestServer.gif(new int[] {10, 0, 7}, new int[][] {{0, 0}, {2, 2}, {0, 0}}, new String[] {"none", "restoreToBackgroundColor", "none"},
                fill(4, 4, 0xFFFF0000), fill(2, 2, 0xFF0000FF), fill(1, 1, 0xFF00FF00));
        // GIF delays of 10, 0 and 7 come back as 2, 1 and 1, so a zero delay still gets 1.
        Images.Animation a = images.decode(gif, 0, 16);
        assertArrayEquals(new int[] {2, 1, 1}, a.delays);
        // Frame 1 draws its 2x2 blue patch at offset 2,2 over the red frame before it, so 3,3 is
        // blue and 0,0 stays red.
        assertEquals(0xFF0000FF, a.frames.get(1).getRGB(3, 3));
        assertEquals(0xFFFF0000, a.frames.get(1).getRGB(0, 0));
        // The second frame was cleared after showing, so its area is transparent in the third.
        assertEquals(0, a.frames.get(2).getRGB(3, 3) >>> 24);
        assertEquals(0xFF00FF00, a.frames.get(2).getRGB(0, 0));
    }

    @Test
    void decodeScalesKeepingTheAspectAndRefusesPastItsBounds() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(fill(300, 100, 0xFF123456), "png", png);
        // Height 10 scales 300x100 to 30x10, which is 300 pixels. Height 20 would make 60x20, or
        // 1,200 pixels, above the last argument of 1000, and is refused.
        Images.Animation a = images.decode(png.toByteArray(), 10, 1000);
        assertEquals(30, a.width());
        assertEquals(10, a.height());
        assertThrows(IOException.class, () -> images.decode(png.toByteArray(), 20, 1000));
        // 300x100 is 30,000 source pixels, one more than this Images allows.
        assertThrows(IOException.class, () -> new Images(29_999, 1 << 20, 1).decode(png.toByteArray(), 10, 1000));
        byte[] gif = TestServer.gif(new int[] {1, 1}, new int[][] {{0, 0}, {0, 0}}, new String[] {"none", "none"}, fill(2, 2, -1), fill(2, 2, -1));
        // A limit of one frame refuses the two-frame GIF. A second limit of 7 refuses its two 2x2
        // frames, 8 pixels in all.
        assertThrows(IOException.class, () -> new Images(100, 100, 1).decode(gif, 0, 100));
        assertThrows(IOException.class, () -> new Images(100, 7, 2).decode(gif, 0, 100));
        assertThrows(IOException.class, () -> images.decode(new byte[] {1, 2, 3}, 0, 100));
        // read returns the bytes when there are no more than the cap, and fails on a sixth byte
        // with a cap of 5.
        assertArrayEquals(new byte[5], HttpSource.read(new ByteArrayInputStream(new byte[5]), 5));
        assertThrows(IOException.class, () -> HttpSource.read(new ByteArrayInputStream(new byte[6]), 5));
        assertEquals(0xFF123456, a.frames.get(0).getRGB(0, 0));
    }
}
