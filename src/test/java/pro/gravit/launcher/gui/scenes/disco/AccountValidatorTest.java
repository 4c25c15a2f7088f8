/*
 * Checks the registration form's rules through AccountValidator's three static checks, each of
 * which returns an error message for a bad value and null for one that passes.
 */
package pro.gravit.launcher.gui.scenes.disco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AccountValidatorTest {
    @Test
    void registerFormRules() {
        // Two spaces get a different message than the two-letter name below, so a blank login is
        // caught before the length rule is applied.
        assertEquals("Введите логин", AccountValidator.validateUsername("  "));
        assertEquals("Логин должен быть от 3 до 16 символов", AccountValidator.validateUsername("ab"));
        assertEquals("Логин может содержать только латинские буквы, цифры и _", AccountValidator.validateUsername("игрок"));
        // Checked as sent: trimmed.
        assertNull(AccountValidator.validateUsername(" Player_1 "));

        assertEquals("Введите пароль", AccountValidator.validatePassword(""));
        assertEquals("Пароль должен быть от 6 до 64 символов", AccountValidator.validatePassword("12345"));
        // A leading space counts toward the password length: " 12345" has six characters and
        // passes where "12345" fails, so passwords are not trimmed the way logins are.
        assertNull(AccountValidator.validatePassword(" 12345"));

        assertEquals("Повторите пароль", AccountValidator.validatePasswordConfirmation("secret1", ""));
        assertEquals("Пароли не совпадают", AccountValidator.validatePasswordConfirmation("secret1", "secret2"));
        assertNull(AccountValidator.validatePasswordConfirmation("secret1", "secret1"));
    }
}
