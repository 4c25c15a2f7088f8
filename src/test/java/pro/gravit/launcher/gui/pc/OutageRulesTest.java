package pro.gravit.launcher.gui.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

import pro.gravit.launcher.LocaleDefaults;
import pro.gravit.launcher.UiLocale;
import pro.gravit.launcher.base.request.RequestException;
import pro.gravit.launcher.core.api.features.ProfileFeatureAPI;

/** Rules the outage screen and the window features rest on. */
class OutageRulesTest {
    @Test
    void onlyALostLinkCountsAsAConnectionError() {
        assertTrue(PcConnection.isConnectionError(new CompletionException(new RequestException("Connection failed"))));
        // The server answered (with an error): not an outage.
        assertFalse(PcConnection.isConnectionError(new RequestException("Неверный логин или пароль")));
        assertFalse(PcConnection.isConnectionError(new IllegalStateException("Connection failed")));
        RuntimeException loop = new RuntimeException("loop");
        loop.initCause(new RuntimeException("inner", loop));
        assertFalse(PcConnection.isConnectionError(loop));
    }

    @Test
    void themeComesFromThePropertyElseFromTheName() {
        assertEquals(PcTheme.MODERN, PcTheme.themeFor(profile("DiscoTowns", " MODERN ")));
        assertEquals(PcTheme.CLASSIC, PcTheme.themeFor(profile("Modern Town", "classic")));
        assertEquals(PcTheme.MODERN, PcTheme.themeFor(profile("Modern Town", null)));
        assertEquals(PcTheme.CLASSIC, PcTheme.themeFor(profile(null, "  ")));
        assertEquals(PcTheme.CLASSIC, PcTheme.themeFor(null));
    }

    @Test
    void uploadIsUnknownWithoutAReadableP2pStatus() throws Exception {
        String before = System.getProperty("launcher.dataDir");
        Path dir = Files.createTempDirectory("p2p");
        System.setProperty("launcher.dataDir", dir.toString());
        try {
            assertTrue(PcP2P.uploadedMiB() < 0);
            Files.writeString(dir.resolve("p2p-status.json"), "{\"uploadedBytes\":" + (5L * 1024 * 1024 + 10) + ",\"seeding\":true}");
            assertEquals(5, PcP2P.uploadedMiB());
            Files.writeString(dir.resolve("p2p-status.json"), "{broken");
            assertTrue(PcP2P.uploadedMiB() < 0);
        } finally {
            if (before == null) System.clearProperty("launcher.dataDir");
            else System.setProperty("launcher.dataDir", before);
        }
    }

    @Test
    void defaultLanguageIsTheSystemOneWhenTheLauncherHasIt() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.forLanguageTag("uk-UA"));
            assertEquals(UiLocale.UKRAINIAN, LocaleDefaults.current());
            Locale.setDefault(Locale.GERMANY);
            assertEquals(UiLocale.RUSSIAN, LocaleDefaults.current());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    void restartCommandStartsTheSameClassPathWhenRunFromClasses() {
        // Tests run from a classes folder, as the launcher does under its Maven start.
        List<String> command = PcAutostart.commandLine(true);
        assertEquals(List.of("-cp", System.getProperty("java.class.path"), "pro.gravit.launcher.runtime.JavaRuntimeLauncher", "--tray"),
                command.subList(1, command.size()));
        assertTrue(Files.isExecutable(Path.of(command.get(0))));
        assertFalse(PcAutostart.commandLine(false).contains("--tray"));
    }

    private static ProfileFeatureAPI.ClientProfile profile(String name, String theme) {
        return new ProfileFeatureAPI.ClientProfile() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getProperty(String property) {
                return "pc.theme".equals(property) ? theme : null;
            }
        };
    }
}
