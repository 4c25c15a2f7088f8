package pro.gravit.launcher.gui.pc;

import pro.gravit.launcher.gui.JavaFXApplication;

/** Open a configured external link, or warn the user it is not set up. */
public final class PcLinks {
    private PcLinks() {
    }

    public static void open(JavaFXApplication launcher, String url, String typeForMsg) {
        // A null or blank URL shows the not-set message naming typeForMsg, and nothing is opened.
        if (url == null || url.isBlank()) {
            launcher.messageManager.createNotification("ExampleLauncher", PcI18n.f("runtime.pc.link.notSet", typeForMsg));
            return;
        }
        launcher.getHostServices().showDocument(url);
    }
}
