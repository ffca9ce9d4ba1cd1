/*
 * Checks Skins.statue through the createSkin command and by direct calls. Each region of the skin
 * is painted its own colour, so the checks show which colours land on the head, body and legs.
 * They also cover the statue's height, how each direction turns the face, how scale grows the
 * statue, and the mirroring, slim arms and size rule of the skin.
 */
package fr.obrolor.pixelprinter;

import static fr.obrolor.pixelprinter.TestServer.fill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkinTest {
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;
    private final Palette palette = new Palette(Collections.<String>emptyList());

    @TempDir
    File folder;

    /** A skin with a red face, a blue shirt and green legs. */
    private static BufferedImage skin(int height) {
        // Every unpainted region stays yellow, so any voxel that reads one shows yellow; the red
        // square at 8 to 15 is the head's front face.
        BufferedImage skin = fill(64, height, 0xFFFFFF00);
        for (int y = 8; y < 16; y++) for (int x = 8; x < 16; x++) skin.setRGB(x, y, RED);
        // In rows 16 to 31, x below 16 is the leg texture, painted green, and x 16 to 39 is blue,
        // which covers the body.
        for (int y = 16; y < 32; y++) for (int x = 0; x < 40; x++) skin.setRGB(x, y, x < 16 ? GREEN : BLUE);
        return skin;
    }

    private Palette.Swatch at(BuildPlan plan, int x, int y, int z) {
        // Searches linearly for a voxel at x,y,z and returns its frame-0 swatch, or null when
        // there is none.
        for (int i = 0; i < plan.positions.length; i++) if (plan.positions[i][0] == x && plan.positions[i][1] == y && plan.positions[i][2] == z) return plan.frames.get(0)[i];
        return null;
    }

    @Test
    void createSkinBuildsTheStatueFacingSouth() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            s.image("skin.png", skin(64));
            s.image("small.png", fill(50, 50, RED));
            s.type("/pp createSkin South small.png 1");
            s.type("/pp createSkin South skin.png 1");
            s.await("statue", () -> !s.plugin.jobs().history(s.player.getUniqueId()).isEmpty());
            assertTrue(s.output().contains("Un skin doit mesurer 64x64 ou 64x32 pixels (reçu 50x50)."));
            // The player stands at y 64, and the head's top is 32 * 1 - 1 = 31 blocks above that.
            assertNotEquals(Material.AIR, s.type(0, 64 + 31, 0));
            assertEquals(Material.AIR, s.type(0, 64 + 32, 0));
            // On the head's front, c 0 gives n = 8 / 2 - 1 = 3, which is z 3 when facing South. y
            // 28 is head row b 3 from the top, inside the red face.
            assertEquals(palette.nearest(RED).material, s.type(0, 64 + 28, 3));
            // The body's front is at n = 4 / 2 - 1 = 1, and y 18 lies within the body's 12 to 23.
            assertEquals(palette.nearest(BLUE).material, s.type(0, 64 + 18, 1));
            assertEquals(palette.nearest(GREEN).material, s.type(-1, 64 + 5, 1));
        }
    }

    @Test
    void eachDirectionTurnsTheFaceAndScaleGrowsIt() {
        for (Direction d : new Direction[] {Direction.SOUTH, Direction.NORTH, Direction.EAST, Direction.WEST}) {
            BuildPlan plan = Skins.statue(new Skins.Skin(skin(64), false), d, palette, 1);
            // With x 0 and the front at n 3, the head's front centre is (-uz * 3, 28, ux * 3) for
            // each direction. Its back at n -4 reads the yellow back texture.
            assertEquals(palette.nearest(RED), at(plan, -d.uz * 3, 28, d.ux * 3), d.name());
            assertEquals(palette.nearest(0xFFFF00), at(plan, d.uz * 4, 28, -d.ux * 4), d.name());
        }
        int top = 0;
        // At scale 2 the top is 32 * 2 - 1 = 63.
        for (int[] p : Skins.statue(new Skins.Skin(skin(64), false), Direction.SOUTH, palette, 2).positions) top = Math.max(top, p[1]);
        assertEquals(63, top);
    }

    @Test
    void oldSkinsMirrorTheRightLimbsAndSlimArmsAreThreeWide() {
        BufferedImage old = skin(32);
        // The right leg's front has a red column on its outer side, the player's right.
        for (int y = 20; y < 32; y++) old.setRGB(4, y, RED);
        BuildPlan plan = Skins.statue(new Skins.Skin(old, false), Direction.SOUTH, palette, 1);
        // The right leg's left edge is u -4, whose front column t 0 reads x 4. The mirrored left
        // leg reads t 0 at a 3, which is u 3. u 0 on the left leg reads t 3, which is green.
        assertEquals(palette.nearest(RED), at(plan, -4, 5, 1));
        assertEquals(palette.nearest(RED), at(plan, 3, 5, 1));
        assertEquals(palette.nearest(GREEN), at(plan, 0, 5, 1));
        int wide = 0, slim = 0;
        for (int[] p : plan.positions) wide = Math.min(wide, p[0]);
        for (int[] p : Skins.statue(new Skins.Skin(skin(64), true), Direction.SOUTH, palette, 1).positions) slim = Math.min(slim, p[0]);
        // Wide arms reach -4 - 4 = -8, and slim ones -4 - 3 = -7.
        assertEquals(-8, wide);
        assertEquals(-7, slim);
        // A 64x48 image has neither of the two allowed heights.
        assertThrows(IllegalArgumentException.class, () -> new Skins.Skin(fill(64, 48, RED), false));
    }
}
