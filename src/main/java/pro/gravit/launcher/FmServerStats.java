package pro.gravit.launcher;

/** A player's stats on one server, one element of the fmStats answer. */
public record FmServerStats(String name, String server, String status, String statusEnd, String playTime,
                            String wipeDate, String lastJoined) {
}
