// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request.update;

import pro.gravit.launcher.base.events.request.UpdateListRequestEvent;
import pro.gravit.launcher.base.request.Request;

/** Stand-in for the launcher core API (the host that loads this runtime): asks for the file listing of a profile's folder (the profile's dir). */
public class UpdateListRequest extends Request<UpdateListRequestEvent> {
    public final String dirName;

    public UpdateListRequest(String dirName) {
        this.dirName = dirName;
    }

    @Override
    public String getType() {
        return "updateList";
    }
}
