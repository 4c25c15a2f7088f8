package pro.gravit.launcher;

/**
 * Сегмент форматированного текста: текст {@code t}, флаги {@code b}, {@code i}, {@code u}
 * и необязательная ссылка {@code href}.
 */
public class LinkSegment {
    @NetworkField
    public String t;

    /**
     * The flags are independent; one segment can be bold, italic and underlined at once.
     */
    @NetworkField
    public boolean b;

    @NetworkField
    public boolean i;

    @NetworkField
    public boolean u;

    @NetworkField
    public String href;
}
