package pro.gravit.launcher;

import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.websockets.ClientWebSocketService;

/**
 * Declares no fields of its own; the request is identified only by type "fmStats".
 */
public class FmStatsRequest extends Request<FmStatsRequestEvent> {

    public FmStatsRequest() {
    }

    /** Names the fm* replies and pushed events in the host's registry, as FmInfoSupport does for fmInfo. */
    public static void registerTypes() {
        ClientWebSocketService.results.register("fmStats", FmStatsRequestEvent.class);
        ClientWebSocketService.results.register("fmDevicePoll", DevicePollEvent.class);
        ClientWebSocketService.results.register("fmPrintsWatch", PrintsWatchEvent.class);
        ClientWebSocketService.results.register("fmResetStart", FmResetStartEvent.class);
    }

    @Override
    public String getType() {
        // "fmStats" identifies this request; the reply has the generic parameter type.
        return "fmStats";
    }
}
