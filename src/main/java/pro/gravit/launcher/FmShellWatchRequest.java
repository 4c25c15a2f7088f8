package pro.gravit.launcher;

import pro.gravit.launcher.base.request.Request;

/**
 * Запрос подписки на вывод оболочки сервера.
 */
public class FmShellWatchRequest extends Request<FinEMINeqr8wJV> {
    @Override
    public String getType() {
        // Shares WATCH_TYPE with the registration in FmShellSession.registerTypes, keeping both
        // names in step.
        return FmShellSession.WATCH_TYPE;
    }
}
