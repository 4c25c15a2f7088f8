package pro.gravit.launcher;

import pro.gravit.launcher.base.request.Request;

/**
 * Declares no fields of its own; the request is identified only by type "fmStats".
 */
public class FmStatsRequest extends Request<FmStatsRequestEvent> {

    public FmStatsRequest() {
    }

    @Override
    public String getType() {
        // "fmStats" identifies this request; the reply has the generic parameter type.
        return "fmStats";
    }
}
