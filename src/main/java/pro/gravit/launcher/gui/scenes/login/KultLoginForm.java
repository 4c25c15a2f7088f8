/*
 * Opens the login-only (nickname) input as the first step of an auth flow, but only when the
 * method's first details entry is AuthLoginOnlyDetails and the flow has a handler registered for
 * that class. The asynchronous show result is only logged; the caller gets nothing back.
 */
package pro.gravit.launcher.gui.scenes.login;

import org.slf4j.LoggerFactory;

import pro.gravit.launcher.core.api.method.AuthMethod;
import pro.gravit.launcher.core.api.method.details.AuthLoginOnlyDetails;
import pro.gravit.launcher.gui.scenes.login.methods.AbstractAuthMethod;

public final class KultLoginForm {
    private KultLoginForm() {}

    @SuppressWarnings("unchecked")
    public static void showFirstStep(AuthFlow authFlow, AuthMethod method) {
        // Only the first details entry is inspected, and a null or empty details list returns
        // quietly.
        if (method == null || method.getDetails() == null || method.getDetails().isEmpty()
                || !(method.getDetails().get(0) instanceof AuthLoginOnlyDetails details)) {
            return;
        }
        AbstractAuthMethod impl = authFlow.authMethods.get(AuthLoginOnlyDetails.class);
        if (impl == null) {
            return;
        }
        impl.show(details).whenComplete((ignored, error) -> {
            if (error != null) {
                LoggerFactory.getLogger(KultLoginForm.class).error("Cannot show nickname input", error);
            } else {
                LoggerFactory.getLogger(KultLoginForm.class).info("Nickname input ready before Continue");
            }
        });
    }
}
