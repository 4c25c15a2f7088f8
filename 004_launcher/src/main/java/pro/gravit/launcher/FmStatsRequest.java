package pro.gravit.launcher;

import pro.gravit.launcher.base.request.Request;

public class FmStatsRequest extends Request<FiNemInEq7DFJ2> {

    public FmStatsRequest() {
    }

    @Override
    public String getType() {
        // "fmStats" identifies this request; the reply has the generic parameter type.
        return "fmStats";
    }
}
