/*
 * Mutable launcher settings: a string-keyed user settings map that starts empty, and a console
 * unlock key that is null until set.
 */
package pro.gravit.launcher.runtime;

import java.util.HashMap;
import java.util.Map;

import pro.gravit.launcher.hIVETeCHLm3PdE;
import pro.gravit.launcher.hiVETECh5GBHFi;

public class LauncherSettings {
    @hiVETECh5GBHFi
    public Map<String, hIVETeCHLm3PdE> userSettings = new HashMap<>();
    @hiVETECh5GBHFi
    public String consoleUnlockKey;
}
