// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.events.request;

import java.util.List;

import pro.gravit.launcher.base.events.RequestEvent;

/** Stand-in for the launcher core API (the host that loads this runtime): the reply to {@code updateList}, the files of a profile's folder. */
public class UpdateListRequestEvent extends RequestEvent {
    public String dirName;
    /** HTTP base of the files, ending in "/". */
    public String url;
    public List<FileEntry> files;

    @Override
    public String getType() {
        return "updateList";
    }

    public static class FileEntry {
        public String path;
        public long size;
        public String sha1;
    }
}
