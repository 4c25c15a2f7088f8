package pro.gravit.launcher;

import pro.gravit.launcher.core.LauncherNetworkAPI;

/**
 * Сегмент форматированного текста: текст {@code t}, флаги {@code b}, {@code i}, {@code u}
 * и необязательная ссылка {@code href}.
 */
public class LinkSegment {
    @LauncherNetworkAPI
    public String t;

    /**
     * The flags are independent; one segment can be bold, italic and underlined at once.
     */
    @LauncherNetworkAPI
    public boolean b;

    @LauncherNetworkAPI
    public boolean i;

    @LauncherNetworkAPI
    public boolean u;

    @LauncherNetworkAPI
    public String href;
}
