/*
 * An immutable holder that pairs a response body of any type with an optional list of network
 * warnings. Either field may be null.
 */
package pro.gravit.launcher;

import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class NetworkBody {
    @Nullable
    private final Object body;
    @Nullable
    private final List<NetworkWarning> warnings;

    /**
     * The one-argument form leaves warnings null rather than empty, so callers of warnings() must
     * check for null.
     */
    public NetworkBody(@Nullable final Object body) {
        this(body, null);
    }

    public NetworkBody(@Nullable final Object body, @Nullable final List<NetworkWarning> warnings) {
        this.body = body;
        this.warnings = warnings;
    }

    @Nullable
    public Object body() {
        return body;
    }

    @Nullable
    public List<NetworkWarning> warnings() {
        return warnings;
    }

    @Override
    public String toString() {
        return "NetworkBody{" +
                "body=" + body +
                ", warnings=" + warnings +
                '}';
    }
}
