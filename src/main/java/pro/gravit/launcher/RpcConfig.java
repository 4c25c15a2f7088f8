package pro.gravit.launcher;

import com.google.gson.internal.LinkedTreeMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds an on/off switch, a numeric client id and named presets; each preset is a flat map of
 * string fields with the keys filled in by the constructor.
 */
public class RpcConfig {
    public boolean enabled = true;



    /**
     * Kept only by objects built with the no-arg constructor; createDefault overwrites it with a
     * different id.
     */
    public long clientId = 933398022354792518L;

    /**
     * Keys are preset names such as "login", "authorized" and "client"; every value is a string,
     * including the button flags.
     */
    public Map<String, Map<String, String>> presets;

    /**
     * Runs the constructor first, then replaces everything it set, so its presets are dropped.
     */
    public static Object createDefault() {
        RpcConfig config = new RpcConfig();
        config.enabled = true;
        config.clientId = 810913859371532298L;
        // A fresh map rather than additions to the old one, so only the three entries put below
        // remain.
        config.presets = new LinkedHashMap<>();
        config.presets.put("login", new RpcPreset("Лучший проект Minecraft", "Авторизуется", "large",
                "small", "Everything", "Everything", false, "Site", "https://example.com",
                false, "Forum", "https://example.com").toMap());
        config.presets.put("authorized", new RpcPreset("Лучший проект Minecraft", "Выбирает сервер",
                "large", "small", "Everything", "Everything", false, "Site", "https://example.com", false, "Forum", "https://example.com")
                .toMap());
        // %profileName% stays literal text; no code in this class substitutes it.
        config.presets.put("client", new RpcPreset("Лучший проект Minecraft", "Играет на %profileName%",
                "large", "small", "Everything", "Everything", false, "Site", "https://example.com", false, "Forum", "https://example.com")
                .toMap());
        return config;
    }

    /**
     * Presets go in as login, authorized, client. Gson's LinkedTreeMap keeps insertion order, so
     * keys iterate in the order written.
     */
    public RpcConfig() {
        presets = new LinkedTreeMap<>();


        // login
        Map<String, String> loginPreset = new LinkedTreeMap<>();
        loginPreset.put("details", ""); //Строка 1
        loginPreset.put("state", "Авторизуется"); // Строка 2 БЕЗ плейсхолдеров!
        loginPreset.put("largeImageKey", "logo2_1_");
        loginPreset.put("smallImageKey", "small");
        loginPreset.put("largeImageText", "Сервер - mc-server.example"); //Текст при наведении большного изображения
        loginPreset.put("smallImageText", "Сервер - mc-server.example"); //Текст при наведении маленького изображения
        loginPreset.put("firstButtonEnable", "false");//Разрешено ли отображать кнопку 1
        loginPreset.put("firstButtonName", "Site");//Имя кнопки 1
        loginPreset.put("firstButtonUrl", "https://example.com"); //URL кнопки 1
        loginPreset.put("secondButtonEnable", "false");//Разрешено ли отображать кнопку 2
        loginPreset.put("secondButtonName", "Forum");//Имя кнопки 2
        loginPreset.put("secondButtonUrl", "https://example.com"); //URL кнопки 2
        presets.put("login", loginPreset);


        //authorized
        Map<String, String> authorizedPreset = new LinkedTreeMap<>();
        authorizedPreset.put("details", "Выбирает сервер"); //Строка 1
        // %username% is stored unreplaced; substitution is not done here.
        authorizedPreset.put("state", "Ник: %username%"); // Строка 2
        authorizedPreset.put("largeImageKey", "logo2_1_");
        authorizedPreset.put("smallImageKey", "small");
        authorizedPreset.put("largeImageText", "Сервер - mc-server.example"); //Текст при наведении большного изображения
        authorizedPreset.put("smallImageText", "Сервер - mc-server.example"); //Текст при наведении маленького изображения
        // Flags are the strings "true" or "false", not booleans, because the map holds only
        // strings.
        authorizedPreset.put("firstButtonEnable", "true");//Разрешено ли отображать кнопку 1
        authorizedPreset.put("firstButtonName", "C\u0430мый не уникальный сервер СНГ");//Имя кнопки 1
        authorizedPreset.put("firstButtonUrl", "https://mc-server.example"); //URL кнопки 1
        authorizedPreset.put("secondButtonEnable", "false");//Разрешено ли отображать кнопку 2
        authorizedPreset.put("secondButtonName", "Forum");//Имя кнопки 2
        authorizedPreset.put("secondButtonUrl", "https://example.com"); //URL кнопки 2
        presets.put("authorized", authorizedPreset);

        //client
        Map<String, String> clientPreset = new LinkedTreeMap<>();
        clientPreset.put("details", "Сервер - mc-server.example"); //Строка 1
        clientPreset.put("state", "Играет на %profileName%"); // Строка 2
        clientPreset.put("largeImageKey", "logo_1_");
        clientPreset.put("smallImageKey", "logo2_1_");
        clientPreset.put("largeImageText", "Сервер - mc-server.example"); //Текст при наведении большного изображения
        clientPreset.put("smallImageText", "Сервер - mc-server.example"); //Текст при наведении маленького изображения
        clientPreset.put("firstButtonEnable", "true");//Разрешено ли отображать кнопку 1
        clientPreset.put("firstButtonName", "C\u0430мый не уникальный сервер СНГ");//Имя кнопки 1
        clientPreset.put("firstButtonUrl", "https://mc-server.example"); //URL кнопки 1
        clientPreset.put("secondButtonEnable", "false");//Разрешено ли отображать кнопку 2
        clientPreset.put("secondButtonName", "Forum");//Имя кнопки 2
        clientPreset.put("secondButtonUrl", "https://example.com"); //URL кнопки 2
        presets.put("client", clientPreset);

    }
}
