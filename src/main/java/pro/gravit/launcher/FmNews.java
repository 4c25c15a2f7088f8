/*
 * Plain data holder for one news item; FmInfoSupport.newsToJson reads its six network-serialized
 * string fields under the same names.
 */
package pro.gravit.launcher;

import pro.gravit.launcher.core.LauncherNetworkAPI;

/**
 * Новость лаунчера из ответа fmInfo.
 */
public class FmNews {
    @LauncherNetworkAPI public String id;
    @LauncherNetworkAPI public String title;
    @LauncherNetworkAPI public String text;
    @LauncherNetworkAPI public String date;
    @LauncherNetworkAPI public String url;
    @LauncherNetworkAPI public String server;
}
