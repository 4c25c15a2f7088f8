/*
 * Holds player counts and a description. The constructor rejects negative counts through
 * VerifyHelper. isFull is true once online reaches max, so a max of 0 always counts as full, for
 * example 0 of 0.
 */
package pro.gravit.launcher;

import java.util.List;

import pro.gravit.utils.helper.VerifyHelper;

public final class ServerStatus implements pOLItcUbESdEvM {
    public final int onlinePlayers;
    public final int maxPlayers;
    public final String description;

    public ServerStatus(int onlinePlayers, int maxPlayers, String description) {
        this.onlinePlayers = VerifyHelper.verifyInt(onlinePlayers, VerifyHelper.NOT_NEGATIVE, "onlinePlayers can't be < 0");
        this.maxPlayers = VerifyHelper.verifyInt(maxPlayers, VerifyHelper.NOT_NEGATIVE, "maxPlayers can't be < 0");
        this.description = description;
    }

    public boolean isFull() {
        return onlinePlayers >= maxPlayers;
    }

    // max players
    @Override
    public int PolITcUbeSdevW() {
        return maxPlayers;
    }

    // online players
    @Override
    public int pOLiTcUBesDEvu() {
        return onlinePlayers;
    }

    // player samples
    @Override
    public List<String> PolItcUbESDEvX() {
        // No player samples are kept, so this always returns an empty immutable list.
        return List.of();
    }
}
