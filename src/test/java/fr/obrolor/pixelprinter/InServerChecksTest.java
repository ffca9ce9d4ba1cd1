/*
 * Checks the plugin's built-in test commands. Without the pixelprinter.reforged.test property each
 * one is refused. With it set, selftest, playertest and the protocol dump pass, and a persistence
 * fixture written by one server is checked by a second server on the same folder.
 */
package fr.obrolor.pixelprinter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InServerChecksTest {
    @TempDir
    File folder;

    @Test
    void theChecksRefuseWithoutTheTestProperty() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            s.type("pp selftest");
            s.type("/pp playertest");
            s.type("pp selftest protocol");
            String out = s.output();
            assertTrue(out.contains("Activer -Dpixelprinter.reforged.test=true uniquement sur un serveur jetable."));
            assertTrue(out.contains("Serveur jetable uniquement."));
            assertTrue(out.contains("Test only"));
        }
    }

    @Test
    void selftestPlayertestProtocolAndPersistencePassOnTheStandIn() throws Exception {
        // The property is global to the JVM, so the finally below clears it for later tests.
        System.setProperty("pixelprinter.reforged.test", "true");
        try {
            try (TestServer s = new TestServer(folder)) {
                s.type("pp selftest");
                s.awaitOutput("SELFTEST PASS checks=");
                s.type("/pp playertest");
                s.awaitOutput("PLAYERTEST PASS checks=");
                s.type("pp selftest protocol");
                s.awaitOutput("PROTOCOL INFO READY");
                String json = new String(Files.readAllBytes(new File(s.plugin.getDataFolder(), "protocol.json").toPath()), StandardCharsets.UTF_8);
                // The dump must hold the login, configuration and game packet sections, plus the
                // minecraft:hello entry exactly as quoted.
                for (String key : new String[] {"login_clientbound", "configuration_serverbound", "game_serverbound", "\"minecraft:hello\":1"}) assertTrue(json.contains(key), key);
                s.type("pp selftest persist");
                s.awaitOutput("PERSISTENCE FIXTURE READY");
            }
            // A new server on the same folder reads what persist wrote.
            try (TestServer s = new TestServer(folder)) {
                s.type("pp selftest check");
                s.awaitOutput("PERSISTENCE PASS");
            }
        } finally { System.clearProperty("pixelprinter.reforged.test"); }
    }
}
