package pro.gravit.launcher;

import java.util.UUID;

/** The signed-in player as the runtime shows it. */
public record UserProfile(UUID uuid, String username) {
}
