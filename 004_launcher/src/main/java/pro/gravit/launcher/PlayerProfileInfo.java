package pro.gravit.launcher;

/** Мини-профиль игрока: звание, статистика. */
public class PlayerProfileInfo {
    /**
     * Every field carries this annotation; keep it on fields added later.
     */
    @FInemiNe6SsGoA
    public String profile;
    @FInemiNe6SsGoA
    public String profileUUID;
    @FInemiNe6SsGoA
    public String rank;
    @FInemiNe6SsGoA
    public int rankIndex;
    @FInemiNe6SsGoA
    public long rankEnd;
    @FInemiNe6SsGoA
    public long playTime;
    @FInemiNe6SsGoA
    public String lastJoin;
    @FInemiNe6SsGoA
    public String wipeDate;
}
