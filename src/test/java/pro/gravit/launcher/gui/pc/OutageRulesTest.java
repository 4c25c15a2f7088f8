/*
 * Pins down two rules that work with no window or server. The first is which exceptions
 * PcConnection treats as a lost link. The second is how PcTheme picks a theme from a profile. Both
 * are static calls, checked with inputs built by hand.
 */
package pro.gravit.launcher.gui.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

import pro.gravit.launcher.base.request.RequestException;
import pro.gravit.launcher.core.api.features.ProfileFeatureAPI;

/** Rules the outage screen and the window features rest on. */
class OutageRulesTest {
    @Test
    void onlyALostLinkCountsAsAConnectionError() {
        // Only a RequestException that says the connection failed counts, and it must still be
        // found when wrapped in a CompletionException.
        assertTrue(PcConnection.isConnectionError(new CompletionException(new RequestException("Connection failed"))));
        // The server answered (with an error): not an outage.
        assertFalse(PcConnection.isConnectionError(new RequestException("Неверный логин или пароль")));
        // The same message on another exception type is not enough.
        assertFalse(PcConnection.isConnectionError(new IllegalStateException("Connection failed")));
        RuntimeException loop = new RuntimeException("loop");
        // loop and inner are each other's cause, so walking the cause chain must stop at the cycle
        // and return false.
        loop.initCause(new RuntimeException("inner", loop));
        assertFalse(PcConnection.isConnectionError(loop));
    }

    @Test
    void themeComesFromThePropertyElseFromTheName() {
        // The property wins over the name, and it is read trimmed and without regard to case.
        assertEquals(PcTheme.MODERN, PcTheme.themeFor(profile("DiscoTowns", " MODERN ")));
        assertEquals(PcTheme.CLASSIC, PcTheme.themeFor(profile("Modern Town", "classic")));
        // With no property, a name containing Modern picks the modern theme; a blank property
        // counts as absent, and a null name or a null profile gives classic.
        assertEquals(PcTheme.MODERN, PcTheme.themeFor(profile("Modern Town", null)));
        assertEquals(PcTheme.CLASSIC, PcTheme.themeFor(profile(null, "  ")));
        assertEquals(PcTheme.CLASSIC, PcTheme.themeFor(null));
    }

    private static ProfileFeatureAPI.ClientProfile profile(String name, String theme) {
        return new ProfileFeatureAPI.ClientProfile() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getProperty(String property) {
                // Answers only the theme key, so every other property reads as null.
                return "pc.theme".equals(property) ? theme : null;
            }
        };
    }
}
