/*
 * Collects an input stream into one byte array, and fails with an IOException as soon as the bytes
 * read would pass maxBytes.
 */
package fr.obrolor.pixelprinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a source whole, refusing it past a byte limit. */
final class HttpSource {
    private HttpSource() {}

    static byte[] read(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            // The check runs before each write, so a source of exactly maxBytes is accepted.
            if (out.size() + n > maxBytes) throw new IOException("Fichier trop grand (max " + maxBytes + " octets).");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
