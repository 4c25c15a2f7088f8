package pro.gravit.launcher;

/**
 * The project's outside links (Telegram, VK, Discord, support) from the launcher config: system
 * property {@code launcher.link.<name>} or env {@code LAUNCHER_LINK_<NAME>}; unset means blank.
 */
public class LinkConfig {
    public final String tg = setting("tg");
    public final String vk = setting("vk");
    public final String ds = setting("ds");
    public final String support = setting("support");
    /** Where the wiki tiles of a profile lead when the profile names no page of its own. */
    public final String wiki = setting("wiki");

    private static String setting(String name) {
        String value = System.getProperty("launcher.link." + name);
        return value != null ? value : System.getenv("LAUNCHER_LINK_" + name.toUpperCase(java.util.Locale.ROOT));
    }
}
