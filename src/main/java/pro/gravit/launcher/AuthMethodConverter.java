/*
 * Converts auth methods to text for a JavaFX StringConverter: toString shows the method's display
 * name, or the literal "null" when it is given null.
 */
package pro.gravit.launcher;

import javafx.util.StringConverter;

import pro.gravit.launcher.base.events.request.GetAvailabilityAuthRequestEvent;
import pro.gravit.launcher.core.api.method.AuthMethod;

class AuthMethodConverter extends StringConverter<AuthMethod> {

        @Override
        public String toString(AuthMethod object) {
            return methodName(object);
        }

        public String methodName(AuthMethod method) {
            // Checking for null first avoids a NullPointerException when no method is passed.
            return method == null ? "null" : method.getDisplayName();
        }

        @Override
        public AuthMethod fromString(String string) {
            return parseAvailability(string);
        }

        public GetAvailabilityAuthRequestEvent.AuthAvailability parseAvailability(String string) {
            return null;
        }
    }
