package pro.gravit.launcher.gui.pc;

import pro.gravit.launcher.POlITcUBESdEVF;

/** Open a configured external link, or warn the user it is not set up. */
public final class PcLinks {
    private PcLinks() {
    }

    public static void open(POlITcUBESdEVF launcher, String url, String typeForMsg) {
        // A null or blank URL shows the not-set message naming typeForMsg, and nothing is opened.
        if (url == null || url.isBlank()) {
            launcher.pOliTCUbesdeVN.PolITcUbeSdevW("ExampleLauncher", PcI18n.f("runtime.pc.link.notSet", typeForMsg));
            return;
        }
        launcher.pOlITcUBeSDEVq(url);
    }
}
