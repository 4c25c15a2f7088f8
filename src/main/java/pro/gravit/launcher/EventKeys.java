package pro.gravit.launcher;

/**
 * Field names of an event payload.
 */
public final class EventKeys {
    /**
     * The exact key strings used in the payload; renaming a constant's value renames that field.
     */
    public static final String EVENT_ID = "event_id";
    public static final String SDK = "sdk";
    public static final String TRACE = "trace";
    public static final String SENT_AT = "sent_at";
}
