package pro.gravit.launcher;

/**
 * Новость лаунчера из ответа fmInfo.
 */
public class FmNews {
    /**
     * Fields are copied unchanged into JSON by FmInfoSupport.newsToJson; null becomes JSON null.
     */
    @FInemiNe6SsGoA public String id;
    @FInemiNe6SsGoA public String title;
    @FInemiNe6SsGoA public String text;
    @FInemiNe6SsGoA public String date;
    @FInemiNe6SsGoA public String url;
    @FInemiNe6SsGoA public String server;
}
