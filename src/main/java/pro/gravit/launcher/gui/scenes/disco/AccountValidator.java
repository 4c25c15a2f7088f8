package pro.gravit.launcher.gui.scenes.disco;

import java.util.regex.Pattern;

/**
 * Checks of the register form before anything is sent. Each check returns the message to show, or
 * null when the value passes.
 */
public final class AccountValidator {
    public static final int LOGIN_MIN = 3;
    public static final int LOGIN_MAX = 16;
    public static final int PASSWORD_MIN = 6;
    public static final int PASSWORD_MAX = 64;
    private static final Pattern LOGIN_CHARS = Pattern.compile("[A-Za-z0-9_]+");

    private AccountValidator() {
    }

    /** The login is checked as it is sent: trimmed. */
    public static String validateUsername(String login) {
        String value = login == null ? "" : login.trim();
        if (value.isEmpty()) return "Введите логин";
        if (value.length() < LOGIN_MIN || value.length() > LOGIN_MAX)
            return "Логин должен быть от " + LOGIN_MIN + " до " + LOGIN_MAX + " символов";
        if (!LOGIN_CHARS.matcher(value).matches())
            return "Логин может содержать только латинские буквы, цифры и _";
        return null;
    }

    /** The password is checked exactly as typed. */
    public static String validatePassword(String password) {
        if (password == null || password.isEmpty()) return "Введите пароль";
        if (password.length() < PASSWORD_MIN || password.length() > PASSWORD_MAX)
            return "Пароль должен быть от " + PASSWORD_MIN + " до " + PASSWORD_MAX + " символов";
        return null;
    }

    public static String validatePasswordConfirmation(String password, String confirmation) {
        if (confirmation == null || confirmation.isEmpty()) return "Повторите пароль";
        if (!confirmation.equals(password)) return "Пароли не совпадают";
        return null;
    }
}
