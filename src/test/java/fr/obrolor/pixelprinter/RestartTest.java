/*
 * Checks that an animated build survives a server restart. The first server builds a two-frame GIF
 * over stone, then closes once the job has saved its first frame. The second server on the same
 * folder reports the animation restored and keeps switching its blocks. On undo it puts the stone
 * back and saves an empty animation list.
 */
package fr.obrolor.pixelprinter;

import static fr.obrolor.pixelprinter.TestServer.fill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestartTest {
    @TempDir
    File folder;

    @Test
    void aGifBuildAnimatesAgainAfterARestartAndUndoPutsTheStoneBack() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            TestServer.write(new File(s.plugin.getDataFolder(), "images/anim.gif"), TestServer.gif(new int[] {10, 10}, new int[][] {{0, 0}, {0, 0}},
                    new String[] {"none", "none"}, fill(2, 2, 0xFFFF0000), fill(2, 2, 0xFF0000FF)));
            // Stone under the whole 2x2 picture gives the undo something to restore.
            s.call(() -> { for (int x = 0; x < 2; x++) for (int y = 64; y < 66; y++) s.world.getBlockAt(x, y, 0).setType(Material.STONE); return null; });
            s.type("/pp create South anim.gif 2");
            // The first server is closed only after the job reports its first frame saved.
            s.await("first frame saved", () -> !s.plugin.jobs().active().isEmpty() && s.plugin.jobs().active().iterator().next().savedFirstFrame);
        }
        // The stand-in keeps no blocks across a restart: the saved originals alone bring the stone back.
        try (TestServer s = new TestServer(folder)) {
            assertTrue(s.output().contains("Animation #1 restaurée: anim.gif"));
            Material red = s.plugin.palette().nearest(0xFF0000).material, blue = s.plugin.palette().nearest(0x0000FF).material;
            for (Material m : new Material[] {red, blue, red}) s.await("frame " + m, () -> s.world.getBlockAt(0, 64, 0).getType() == m);
            s.type("/pp undo");
            s.await("undo", () -> s.plugin.jobs().active().isEmpty());
            for (int x = 0; x < 2; x++) for (int y = 64; y < 66; y++) assertEquals(Material.STONE, s.type(x, y, 0));
            // After the undo, the saved file holds an empty animations list.
            assertEquals("animations: []\n", new String(Files.readAllBytes(new File(s.plugin.getDataFolder(), "animations.yml").toPath()), StandardCharsets.UTF_8));
        }
    }
}
