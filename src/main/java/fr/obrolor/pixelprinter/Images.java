/*
 * Turns encoded image bytes into an Animation of same-sized ARGB frames, each with a delay in
 * ticks. decode picks an ImageIO reader and checks the frame count and pixel bounds from header
 * sizes before it decodes any pixel. It then draws each frame onto one shared canvas at its GIF
 * offset, stores a snapshot scaled to the requested height, and applies the frame's disposal
 * before the next frame. Formats other than GIF pass through the same loop as a single frame.
 */
package fr.obrolor.pixelprinter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * Decodes PNG, JPEG and GIF images into frames of the same size. The three bounds limit the source:
 * pixels of one frame, pixels of all frames together, and the number of frames.
 */
public final class Images {
    /**
     * Width and height come from the first frame. decode makes every frame the same size and never
     * returns an empty list.
     */
    public static final class Animation {
        public final List<BufferedImage> frames;
        /** Frame delays in ticks. */
        public final int[] delays;

        public Animation(List<BufferedImage> frames, int[] delays) {
            this.frames = frames;
            this.delays = delays;
        }

        public int width() { return frames.get(0).getWidth(); }
        public int height() { return frames.get(0).getHeight(); }
    }

    private final int maxSourcePixels;
    private final long maxTotalPixels;
    private final int maxFrames;

    public Images(int maxSourcePixels, long maxTotalPixels, int maxFrames) {
        this.maxSourcePixels = maxSourcePixels;
        this.maxTotalPixels = maxTotalPixels;
        this.maxFrames = maxFrames;
    }

    /**
     * Scales to height rows keeping the aspect ratio (0 keeps the size), and refuses a result over
     * maxPixels.
     */
    public Animation decode(byte[] bytes, int height, int maxPixels) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) throw new IOException("Format d'image inconnu.");
            ImageReader reader = readers.next();
            try {
                // Backward seeking stays allowed, because the frames are counted first and then
                // read by index.
                reader.setInput(in, false);
                boolean gif = reader.getFormatName().equalsIgnoreCase("gif");
                // For a GIF, the count scans the whole stream. Other formats are read as one
                // frame.
                int count = gif ? reader.getNumImages(true) : 1;
                if (count < 1 || count > maxFrames) throw new IOException("Trop d'images dans l'animation (max " + maxFrames + ").");
                // A GIF's frames are drawn on its logical screen, whose size the stream metadata gives.
                Node screen = gif ? child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor") : null;
                // Without a logical screen, the first frame's size is the canvas. A missing screen
                // attribute parses as 0.
                int w = screen == null ? reader.getWidth(0) : Integer.parseInt(attribute(screen, "logicalScreenWidth", "0"));
                int h = screen == null ? reader.getHeight(0) : Integer.parseInt(attribute(screen, "logicalScreenHeight", "0"));
                long total = 0;
                for (int i = 0; i < count; i++) {
                    long pixels = (long) reader.getWidth(i) * reader.getHeight(i);
                    // Each frame counts at least the full canvas, because every output frame is a
                    // canvas snapshot. For example, three 10x10 frames on a 100x50 screen add
                    // 15000.
                    total += Math.max(pixels, (long) w * h);
                    if (pixels > maxSourcePixels || (long) w * h > maxSourcePixels || total > maxTotalPixels) throw new IOException("Image source trop grande.");
                }
                // A positive height fixes the rows and scales the width. For example, 200x100 at
                // height 50 gives round(200*50/100) = 100 columns, while 1x1000 at height 10 would
                // round to 0 and is kept at 1 column.
                int outH = height > 0 ? height : h, outW = height > 0 ? Math.max(1, (int) Math.round((double) w * height / h)) : w;
                if ((long) outW * outH > maxPixels) throw new IOException("Image trop grande: " + outW + "x" + outH + " (max " + maxPixels + " pixels).");
                List<BufferedImage> frames = new ArrayList<>();
                int[] delays = new int[count];
                // A new ARGB canvas starts fully transparent. All frames share it, so each frame
                // draws over what the earlier ones left.
                BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                for (int i = 0; i < count; i++) {
                    BufferedImage frame = reader.read(i);
                    int x = 0, y = 0;
                    String disposal = "none";
                    // Frames that are not from a GIF last one tick.
                    delays[i] = 1;
                    if (gif) {
                        Node meta = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                        Node descriptor = child(meta, "ImageDescriptor"), control = child(meta, "GraphicControlExtension");
                        // Missing nodes or attributes fall back to offset 0, disposal none and
                        // delay 0. The delay is then kept at least one tick, so 7 hundredths gives
                        // round(1.4) = 1 tick and 0 also gives 1.
                        x = Integer.parseInt(attribute(descriptor, "imageLeftPosition", "0"));
                        y = Integer.parseInt(attribute(descriptor, "imageTopPosition", "0"));
                        disposal = attribute(control, "disposalMethod", "none");
                        // GIF delays are in hundredths of a second, five to a tick.
                        delays[i] = Math.max(1, Math.round(Integer.parseInt(attribute(control, "delayTime", "0")) / 5f));
                    }
                    // The snapshot is taken before drawing, so restoreToPrevious can put the
                    // canvas back as it was before this frame.
                    BufferedImage previous = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
                    Graphics2D g = canvas.createGraphics();
                    g.drawImage(frame, x, y, null);
                    // The stored frame is always a new image, never the canvas itself, so later
                    // drawing leaves it unchanged.
                    frames.add(outW == w && outH == h ? copy(canvas) : resize(canvas, outW, outH));
                    // The frame's disposal prepares the canvas for the next frame.
                    if (disposal.equals("restoreToBackgroundColor")) {
                        // Only this frame's rectangle is cleared to transparent. The Clear rule
                        // replaces those pixels rather than blending over them.
                        g.setComposite(AlphaComposite.Clear);
                        g.fillRect(x, y, frame.getWidth(), frame.getHeight());
                    }
                    g.dispose();
                    // The snapshot is swapped in only after this frame has been stored.
                    if (previous != null) canvas = previous;
                }
                return new Animation(frames, delays);
            } finally {
                reader.dispose();
            }
        }
    }

    private static Node child(Node parent, String name) {
        // A null parent, as for a missing metadata node, gives null.
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n.getNodeName().equals(name)) return n;
        return null;
    }

    private static String attribute(Node node, String name, String fallback) {
        // A null node, a node that is not an IIOMetadataNode, or an empty attribute all give the
        // fallback.
        String value = node instanceof IIOMetadataNode ? ((IIOMetadataNode) node).getAttribute(name) : "";
        return value.isEmpty() ? fallback : value;
    }

    /**
     * At the same size, resize draws the image directly, so this yields an ARGB copy.
     */
    private static BufferedImage copy(BufferedImage image) { return resize(image, image.getWidth(), image.getHeight()); }

    /** An ARGB copy of the image at the given size, each pixel the area average of the source. */
    public static BufferedImage resize(BufferedImage image, int width, int height) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(width == image.getWidth() && height == image.getHeight() ? image : image.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        g.dispose();
        return out;
    }
}
