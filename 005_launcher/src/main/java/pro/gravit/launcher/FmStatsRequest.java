package pro.gravit.launcher;

import pro.gravit.launcher.base.request.Request;

/**
 * Declares no fields of its own; the request is identified only by type "fmStats".
 */
public class FmStatsRequest extends Request<FINemiNeFNq10a> {
    @Override
    public String getType() {
        return "fmStats";
    }
}
