// Stand-in for the game's LaunchServer: its account store, a JSON file of users with salted
// SHA-256 password hashes (stubs/launchserver-data/accounts.json).
package stubs.launchserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

/**
 * Keeps accounts in one JSON file, read once in the constructor and rewritten whole on each add,
 * with each password stored as SHA-256 of a random hex salt followed by the password; the real
 * LaunchServer checks logins through the auth provider its configuration names instead.
 */
final class Accounts {
    static final class Account {
        String username;
        String uuid;
        String salt;
        String passwordHash;
    }

    private static final class Store {
        List<Account> accounts = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path file;
    private final Store store;

    Accounts(Path file) throws IOException {
        this.file = file;
        Store s = Files.exists(file) ? GSON.fromJson(Files.readString(file), Store.class) : null;
        this.store = s != null && s.accounts != null ? s : new Store();
    }

    /** The account when the login (any case) and password match, else null. */
    synchronized Account check(String login, String password) {
        Account a = find(login);
        return a != null && a.passwordHash.equals(hash(a.salt, password)) ? a : null;
    }

    /** Adds and saves a new account; null when the name is taken. */
    synchronized Account add(String username, String password) throws IOException {
        if (find(username) != null) return null;
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        Account a = new Account();
        a.username = username;
        a.uuid = UUID.randomUUID().toString();
        a.salt = HexFormat.of().formatHex(salt);
        a.passwordHash = hash(a.salt, password);
        store.accounts.add(a);
        Files.writeString(file, GSON.toJson(store) + "\n");
        return a;
    }

    private Account find(String login) {
        for (Account a : store.accounts) {
            if (a.username.equalsIgnoreCase(login.trim())) return a;
        }
        return null;
    }

    static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(md.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
