/*
 * Exercises the plugin end to end inside a TestServer, opened on a fresh temporary folder for each
 * test and closed by try-with-resources. Each test types chat or console lines, waits with await
 * or awaitOutput for jobs or messages that arrive later, then checks world blocks, the job
 * manager's active and history lists, and the printed output. Together the tests cover building
 * and undoing a PNG, a looping GIF and its stop, refused commands and job ownership, chunk holding
 * by a running job, and textures read at start into the palette.
 */
package fr.obrolor.pixelprinter;

import static fr.obrolor.pixelprinter.TestServer.fill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    @TempDir
    File folder;

    @Test
    void createBuildsThePngAtThePlayerAndUndoPutsTheWorldBack() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            // The 4x4 picture is blue with a white top row, so the check below can tell its top
            // from its bottom.
            BufferedImage image = fill(4, 4, 0xFF2040C0);
            for (int x = 0; x < 4; x++) image.setRGB(x, 0, 0xFFFFFFFF);
            image.setRGB(0, 3, 0x00000000);
            s.image("photo.png", image);
            // A sign with text stands where the picture goes.
            s.call(() -> { Block b = s.world.getBlockAt(1, 65, 0); b.setType(Material.OAK_SIGN); Sign sign = (Sign) b.getState(); sign.setLine(0, "Bonjour"); return sign.update(true, false); });
            UUID id = s.player.getUniqueId();
            s.type("/pp create South photo.png 4 true");
            // The record appears in the history only once the job has finished, so waiting on it
            // waits for the build to end.
            s.await("build", () -> !s.plugin.jobs().history(id).isEmpty());
            // Sixteen pixels minus the transparent one make 15 blocks. In the loop below, image
            // row r lands at y = 67 - r, so the picture spans y 64 to 67 from the player's feet.
            // The pixel at (0, 3) leaves air at x 0, y 64, and pixel (1, 2) covers the sign at
            // 1,65,0.
            assertTrue(s.output().contains("Travail #1 terminé (15 blocs)"));
            // Row 0 is the top: the player stands at 0,64,0 and the wall runs east.
            for (int x = 0; x < 4; x++) for (int row = 0; row < 4; row++)
                assertEquals(x == 0 && row == 3 ? Material.AIR : s.plugin.palette().nearest(image.getRGB(x, row)).material, s.type(x, 67 - row, 0));
            // Moving ten blocks east puts the second copy on x 10 to 13, which is why the check
            // after both undos scans x 0 to 13.
            s.type("tp 10 64 0");
            s.type("/pp create South photo.png 4 true");
            s.await("second build", () -> s.plugin.jobs().history(id).size() == 2);
            // Two undos in a row, the second while the first still runs: the newest job, then the one before.
            s.call(() -> { s.server.console("/pp undo"); s.server.console("/pp undo"); return null; });
            String out = s.output();
            // Both messages must be present and job #2's must come first, so the first undo took
            // the newest job and the second then found #1.
            assertTrue(out.indexOf("Annulation du travail #2 lancée.") >= 0 && out.indexOf("Annulation du travail #2 lancée.") < out.indexOf("Annulation du travail #1 lancée."), out);
            s.await("undo", () -> s.plugin.jobs().active().isEmpty() && s.plugin.jobs().history(id).isEmpty());
            // After both undos the whole 14 by 4 area is air again, except the sign that was there
            // before the first build.
            for (int x = 0; x < 14; x++) for (int y = 64; y < 68; y++) assertEquals(x == 1 && y == 65 ? Material.OAK_SIGN : Material.AIR, s.type(x, y, 0));
            // The sign's text coming back shows that the undo restores the saved block state, not
            // just its material.
            assertEquals("Bonjour", s.call(() -> ((Sign) s.world.getBlockAt(1, 65, 0).getState()).getLines()[0]));
            // A restore that fails stops the undo; the next /pp undo puts back the rest.
            BuildPlan two = new BuildPlan(new int[][] {{0, 0, 0}, {1, 0, 0}}, Collections.singletonList(new Palette.Swatch[] {s.plugin.palette().nearest(0), s.plugin.palette().nearest(0)}), new int[] {1});
            JobManager.Record r = s.call(() -> s.plugin.jobs().submit(id, "two", new Location(s.world, 20, 64, 0), two));
            s.await("two", () -> r.done);
            // originals holds, for each plan index, the block state saved before building; index 1
            // is the block at x 21.
            BlockState second = r.originals.get(1);
            boolean[] failed = {false};
            // The proxy answers false to the first update call and marks failed. It hands every
            // other call, including each later update, to the real saved state, so exactly one
            // restore fails.
            r.originals.put(1, (BlockState) Proxy.newProxyInstance(BlockState.class.getClassLoader(), new Class<?>[] {BlockState.class},
                    (proxy, method, arguments) -> method.getName().equals("update") && !failed[0] ? !(failed[0] = true) : method.invoke(second, arguments)));
            s.type("/pp undo");
            s.awaitOutput("Travail #" + r.id + " interrompu: IllegalStateException: Bloc impossible à restaurer.");
            // The block at x 20 is already air, so index 0 was restored before index 1 failed.
            assertEquals(Material.AIR, s.type(20, 64, 0));
            assertTrue(s.type(21, 64, 0) != Material.AIR);
            // The record can still be undone after the interruption; this time update reaches the
            // real state and x 21 clears.
            s.type("/pp undo");
            s.awaitOutput("Travail #" + r.id + " annulé.");
            assertEquals(Material.AIR, s.type(21, 64, 0));
            // No job has id 99, so the refusal is expected.
            s.type("/pp undo 99");
            assertTrue(s.output().contains("Aucun travail à annuler."));
        }
    }

    @Test
    void aGifKeepsSwitchingItsBlocksUntilStopped() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            // Two solid 2x2 frames, red then blue, both with delay 10 and no disposal. Built at
            // the player, they cover x 0 to 1 and y 64 to 65.
            TestServer.write(new File(s.plugin.getDataFolder(), "images/anim.gif"), TestServer.gif(new int[] {10, 10}, new int[][] {{0, 0}, {0, 0}},
                    new String[] {"none", "none"}, fill(2, 2, 0xFFFF0000), fill(2, 2, 0xFF0000FF)));
            Material red = s.plugin.palette().nearest(0xFF0000).material, blue = s.plugin.palette().nearest(0x0000FF).material;
            s.type("/pp create South anim.gif 2");
            // Seeing red, blue, red, blue in turn at one block shows the frames loop rather than
            // stop after the last one.
            for (Material m : new Material[] {red, blue, red, blue}) s.await("frame " + m, () -> s.world.getBlockAt(1, 65, 0).getType() == m);
            // The GIF is the first job on this server, hence id 1.
            s.type("/pp stop 1");
            Material stopped = s.type(1, 65, 0);
            // Half a second with no change shows that no frame switch follows the stop.
            Thread.sleep(500);
            assertEquals(stopped, s.type(1, 65, 0));
            assertTrue(s.plugin.jobs().active().isEmpty());
            // A stopped animation can still be undone, which clears its blocks back to air.
            s.type("/pp undo");
            s.await("undo", () -> s.world.getBlockAt(1, 65, 0).getType() == Material.AIR);
        }
    }

    @Test
    void refusalsStartNothingAndJobsAnswerToTheirOwnerOrAnAdmin() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            s.image("photo.png", fill(4, 4, 0xFF00FF00));
            // Without the leading slash this line draws the players-only refusal. Each of the next
            // lines breaks one rule in turn: direction, missing file, path outside images/,
            // non-numeric size, too large a size, and missing permission.
            s.type("pp create South photo.png 4");
            s.type("/pp create Sideways photo.png 4");
            s.type("/pp create South nothing.png 4");
            s.type("/pp create South ../config.yml 4");
            s.type("/pp create South photo.png abc");
            s.type("/pp create South photo.png 300");
            s.server.setPermission("pixelprinter.create", false);
            s.type("/pp create South photo.png 4");
            // Passing null lifts the override; the admin steps below show that a permission is
            // granted again after null.
            s.server.setPermission("pixelprinter.create", null);
            // awaitOutput returns the whole output once the size refusal has appeared, and that
            // text is then searched for every other refusal.
            String out = s.awaitOutput("Image trop grande");
            for (String refusal : new String[] {"Commande réservée aux joueurs.", "Direction inconnue: Sideways", "Image introuvable dans images/: nothing.png",
                    "Image introuvable dans images/: ../config.yml", "Nombre invalide: abc. /pp create", "Vous n'avez pas la permission."})
                assertTrue(out.contains(refusal), refusal);
            // No refused command left an active job or a history entry.
            assertTrue(s.call(() -> s.plugin.jobs().active().isEmpty() && s.plugin.jobs().history(s.player.getUniqueId()).isEmpty()));

            // Another player's job, who is offline, so it waits.
            Location origin = new Location(s.world, 1000, 64, 1000);
            BuildPlan one = new BuildPlan(new int[][] {{0, 0, 0}}, Collections.singletonList(new Palette.Swatch[] {s.plugin.palette().nearest(0)}), new int[] {1});
            JobManager.Record other = s.call(() -> s.plugin.jobs().submit(UUID.randomUUID(), "other", origin, one));
            s.server.setPermission("pixelprinter.admin", false);
            // With admin off, both stop and undo on someone else's job are refused, and the job
            // stays undone.
            s.type("/pp stop " + other.id);
            s.type("/pp undo " + other.id);
            assertTrue(s.output().contains("Ce travail appartient à un autre joueur."));
            assertFalse(other.done);
            s.server.setPermission("pixelprinter.admin", null);
            // With admin back, stop works on the other player's job and marks it done.
            s.type("/pp stop " + other.id);
            assertTrue(other.done);

            // The player's own paused job goes on after resume, then clearundo empties the history.
            JobManager.Record own = s.call(() -> { JobManager.Record r = s.plugin.jobs().submit(s.player.getUniqueId(), "own", origin, one); r.paused = true; return r; });
            Thread.sleep(200);
            assertFalse(own.done);
            s.type("/pp resume " + own.id);
            s.await("resumed", () -> own.done);
            // clearundo empties the history, so the undo that follows finds nothing and its
            // refusal is the last line of output.
            s.type("/pp clearundo");
            s.type("/pp undo");
            assertTrue(s.output().endsWith("Aucun travail à annuler.\n"));

            // The world starts at -64: a build from -60 fits, one from -66 does not.
            s.type("tp 0 -66 0");
            // A 4-high picture from y -66 would start two blocks below -64 and is refused; from
            // -60 it spans -60 to -57.
            s.type("/pp create South photo.png 4");
            s.awaitOutput("Construction hors des limites du monde.");
            s.type("tp 0 -60 0");
            s.type("/pp create South photo.png 4");
            s.await("low build", () -> s.world.getBlockAt(0, -60, 0).getType() != Material.AIR);
        }
    }

    @Test
    void theUnloadListenerKeepsTheChunksThatAJobHolds() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            Palette.Swatch[] red = {s.plugin.palette().nearest(0xFF0000)}, blue = {s.plugin.palette().nearest(0xFF)};
            // The owner is null, and the two frames with delay 1 make the plan animated, so the
            // job stays active and holds its chunk.
            JobManager.Record gif = s.call(() -> s.plugin.jobs().submit(null, "gif", new Location(s.world, 1000, 64, 1000),
                    new BuildPlan(new int[][] {{0, 0, 0}}, java.util.Arrays.asList(red, blue), new int[] {1, 1})));
            s.await("pinned", () -> !gif.chunks.isEmpty());
            // Block 1000,1000 sits in chunk 62,62, since 1000 / 16 rounds down to 62. That chunk's
            // unload is cancelled, while chunk 0,0, held by no job, unloads normally.
            assertTrue(s.call(() -> unloadCancelled(s, 62, 62)));
            assertFalse(s.call(() -> unloadCancelled(s, 0, 0)));
        }
    }

    @Test
    void texturesAtStartReplaceTheBuiltInColours() throws Exception {
        // Textures go into the plugin folder before the server starts. One is a loose PNG named
        // after a material, the other sits inside a zip at the resource-pack path of a block
        // texture.
        File textures = new File(folder, "plugins/PixelPrinterReforged/textures");
        textures.mkdirs();
        ImageIO.write(fill(4, 4, 0xFF112233), "png", new File(textures, "stone.png"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(textures, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("assets/minecraft/textures/block/oak_log_top.png"));
            ImageIO.write(fill(4, 4, 0xFF445566), "png", zip);
        }
        try (TestServer s = new TestServer(folder)) {
            // The solid colours of those files now map to their materials, over the built-in
            // colours.
            assertEquals(Material.STONE, s.plugin.palette().nearest(0x112233).material);
            assertEquals(Material.OAK_LOG, s.plugin.palette().nearest(0x445566).material);
        }
    }

    /**
     * Fires an unload event for chunk x,z through the plugin manager, so the plugin's listeners
     * see it, and reports whether any of them cancelled it.
     */
    private static boolean unloadCancelled(TestServer s, int x, int z) {
        ChunkUnloadEvent event = new ChunkUnloadEvent(s.world.getChunkAt(x, z));
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }
}
