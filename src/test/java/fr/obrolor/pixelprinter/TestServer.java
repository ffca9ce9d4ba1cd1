package fr.obrolor.pixelprinter;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.standin.StandInServer;

/** Starts the stand-in server with the plug-in in a folder, types console lines and waits on the main thread. */
final class TestServer implements AutoCloseable {
    final StandInServer server;
    final PixelPrinterReforged plugin;
    final Player player;
    final World world;
    /**
     * Gathers everything printed after construction, whether by System.out or by the log handler;
     * output() decodes it as UTF-8.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * The real standard output, kept before the constructor replaces it, so the tee can still echo
     * to it and close can restore it.
     */
    private final PrintStream console = System.out;
    /**
     * Logger.getLogger hands back the one logger held under a name, so a handler added here sees
     * records logged under this name anywhere.
     */
    private final Logger logger = Logger.getLogger("PixelPrinterReforged");
    private final Handler handler = new Handler() {
        // Prints the raw message only, with no level and no parameter substitution.
        public void publish(LogRecord r) { System.out.println(r.getMessage()); }
        public void flush() { }
        public void close() { }
    };

    TestServer(File folder) throws Exception {
        // Replaced before the server starts so its start-up lines are captured too.
        System.setOut(new PrintStream(new OutputStream() {
            // Synchronized so that text printed from several threads lands in the console and the
            // buffer in the same order.
            public synchronized void write(byte[] b, int off, int len) { console.write(b, off, len); output.write(b, off, len); }
            // Single bytes go through the array write, so they take the same lock and reach both
            // copies.
            public void write(int b) { write(new byte[] {(byte) b}, 0, 1); }
        }, true));
        logger.addHandler(handler);
        server = StandInServer.start(folder);
        plugin = (PixelPrinterReforged) server.getPlugin();
        player = server.getPlayer();
        world = player.getWorld();
    }

    String output() { return new String(output.toByteArray(), StandardCharsets.UTF_8); }
    <T> T call(Callable<T> work) throws Exception { return server.call(work); }
    /**
     * The lambda returns null only to fit Callable.
     */
    void type(String line) throws Exception { call(() -> { server.console(line); return null; }); }
    Material type(int x, int y, int z) throws Exception { return call(() -> world.getBlockAt(x, y, z).getType()); }

    void await(String what, BooleanSupplier condition) throws Exception {
        // Checks the condition through call every 50 ms for at most 60 000 ms. The sleep runs only
        // after a false check, so a condition that is already true returns at once.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(50)) if (call(condition::getAsBoolean)) return;
        // On timeout the whole captured output goes into the failure message.
        fail("timeout: " + what + "\n" + output());
    }

    /** Waits for the line in the console output, and returns the whole output. */
    String awaitOutput(String text) throws Exception { await(text, () -> output().contains(text)); return output(); }

    File image(String name, BufferedImage image) throws IOException {
        File file = new File(plugin.getDataFolder(), "images/" + name);
        // The last three characters of the name choose the ImageIO format, so "a.png" is written
        // as png.
        ImageIO.write(image, name.substring(name.length() - 3), file);
        return file;
    }

    static BufferedImage fill(int w, int h, int argb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, argb);
        return image;
    }

    /** A GIF whose frames have the given delays (hundredths), offsets and disposal methods. */
    static byte[] gif(int[] delays, int[][] offsets, String[] disposals, BufferedImage... frames) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            // With null stream metadata the writer uses its defaults. Each frame is then added by
            // writeToSequence.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames.length; i++) {
                // The default metadata for this frame's image type is read as a native GIF tree
                // and edited, so each frame carries its own delay, disposal and offset. delays,
                // offsets and disposals need at least frames.length entries.
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frames[i]), null);
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                // In hundredths of a second: 10 gives 0.1 s.
                control.setAttribute("delayTime", String.valueOf(delays[i]));
                control.setAttribute("disposalMethod", disposals[i]);
                IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                // offsets[i][0] is the left x and offsets[i][1] the top y, in pixels.
                descriptor.setAttribute("imageLeftPosition", String.valueOf(offsets[i][0]));
                descriptor.setAttribute("imageTopPosition", String.valueOf(offsets[i][1]));
                // The edited tree takes effect only when it is set back on the metadata.
                meta.setFromTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(frames[i], null, meta), null);
            }
            // Ends the sequence. The bytes are read only after the try block has closed the
            // stream.
            writer.endWriteSequence();
        } finally { writer.dispose(); }
        return bytes.toByteArray();
    }

    static void write(File file, byte[] bytes) throws IOException { Files.write(file.toPath(), bytes); }

    @Override
    public void close() throws Exception {
        // The server stops first, so its shutdown lines still reach the handler and the buffer
        // before both redirections are undone.
        server.shutdown();
        logger.removeHandler(handler);
        System.setOut(console);
    }
}
