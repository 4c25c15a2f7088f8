/*
 * A repository that starts from the context's default directory and has no cache. Entries can
 * still be added, but clear and load always throw UnsupportedOperationException. A result counts
 * as successful only when its status is SUCCESS.
 */
package pro.gravit.launcher;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

public final class ReadOnlyRepository extends AbstractRepository {
    public ReadOnlyRepository() {
        super(null, null, LauncherContext.instance().defaultDir);
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void load(Path dir) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LauncherItem add(LauncherItem entry) {
        return super.add(entry);
    }

    public List<LauncherItem> getEntries() {
        // Gives a read-only view of the entries, so later adds still show through it.
        return Collections.unmodifiableList(entries);
    }

    @Override
    protected LauncherCache createCache() {
        return null;
    }

    @Override
    public boolean isSuccess(Result result) {
        return result.status == Status.SUCCESS;
    }
}
