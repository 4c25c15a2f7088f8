/*
 * Holds a player's profile name and UUID, rank with its index and end time, play time, last join
 * and wipe date as public fields marked for network serialization.
 */
package pro.gravit.launcher;

import pro.gravit.launcher.core.LauncherNetworkAPI;

/** Мини-профиль игрока: звание, статистика. */
public class PlayerProfileInfo {
    @LauncherNetworkAPI
    public String profile;
    @LauncherNetworkAPI
    public String profileUUID;
    @LauncherNetworkAPI
    public String rank;
    @LauncherNetworkAPI
    public int rankIndex;
    @LauncherNetworkAPI
    public long rankEnd;
    @LauncherNetworkAPI
    public long playTime;
    @LauncherNetworkAPI
    public String lastJoin;
    @LauncherNetworkAPI
    public String wipeDate;
}
