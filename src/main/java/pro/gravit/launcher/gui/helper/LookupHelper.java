package pro.gravit.launcher.gui.helper;

import javafx.scene.Node;

/** Finds nodes by CSS selector under a root, failing loudly when a view lacks one. */
public final class LookupHelper {
    private LookupHelper() {
    }

    /**
     * Each selector is looked up under the node found by the previous one, so
     * {@code lookup(layout, "#header", "#settings")} finds #settings inside #header.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T lookup(Node root, String... selectors) {
        Node current = root;
        for (String selector : selectors) {
            Node found = current == null ? null : current.lookup(selector);
            if (found == null) {
                throw new LookupException(selector);
            }
            current = found;
        }
        return (T) current;
    }

    public static final class LookupException extends RuntimeException {
        public LookupException(String selector) {
            super("Node " + selector + " not found");
        }
    }
}
