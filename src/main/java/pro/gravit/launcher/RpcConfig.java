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
        Map<String, String> presetMap0 = new LinkedTreeMap<>();
        presetMap0.put("details", ""); //Строка 1
        presetMap0.put("state", "Авторизуется"); // Строка 2 БЕЗ плейсхолдеров!
        presetMap0.put("largeImageKey", "logo2_1_");
        presetMap0.put("smallImageKey", "small");
        presetMap0.put("largeImageText", "Сервер - mc-server.example"); //Текст при наведении большного изображения
        presetMap0.put("smallImageText", "Сервер - mc-server.example"); //Текст при наведении маленького изображения
        presetMap0.put("firstButtonEnable", "false");//Разрешено ли отображать кнопку 1
        presetMap0.put("firstButtonName", "Site");//Имя кнопки 1
        presetMap0.put("firstButtonUrl", "https://example.com"); //URL кнопки 1
        presetMap0.put("secondButtonEnable", "false");//Разрешено ли отображать кнопку 2
        presetMap0.put("secondButtonName", "Forum");//Имя кнопки 2
        presetMap0.put("secondButtonUrl", "https://example.com"); //URL кнопки 2
        presets.put("login", presetMap0);


        //authorized
        Map<String, String> presetMap00 = new LinkedTreeMap<>();
        presetMap00.put("details", "Выбирает сервер"); //Строка 1
        // %username% is stored unreplaced; substitution is not done here.
        presetMap00.put("state", "Ник: %username%"); // Строка 2
        presetMap00.put("largeImageKey", "logo2_1_");
        presetMap00.put("smallImageKey", "small");
        presetMap00.put("largeImageText", "Сервер - mc-server.example"); //Текст при наведении большного изображения
        presetMap00.put("smallImageText", "Сервер - mc-server.example"); //Текст при наведении маленького изображения
        // Flags are the strings "true" or "false", not booleans, because the map holds only
        // strings.
        presetMap00.put("firstButtonEnable", "true");//Разрешено ли отображать кнопку 1
        presetMap00.put("firstButtonName", "C\u0430мый не уникальный сервер СНГ");//Имя кнопки 1
        presetMap00.put("firstButtonUrl", "https://mc-server.example"); //URL кнопки 1
        presetMap00.put("secondButtonEnable", "false");//Разрешено ли отображать кнопку 2
        presetMap00.put("secondButtonName", "Forum");//Имя кнопки 2
        presetMap00.put("secondButtonUrl", "https://example.com"); //URL кнопки 2
        presets.put("authorized", presetMap00);

        //client
        Map<String, String> presetMap1 = new LinkedTreeMap<>();
        presetMap1.put("details", "Сервер - mc-server.example"); //Строка 1
        presetMap1.put("state", "Играет на %profileName%"); // Строка 2
        presetMap1.put("largeImageKey", "logo_1_");
        presetMap1.put("smallImageKey", "logo2_1_");
        presetMap1.put("largeImageText", "Сервер - mc-server.example"); //Текст при наведении большного изображения
        presetMap1.put("smallImageText", "Сервер - mc-server.example"); //Текст при наведении маленького изображения
        presetMap1.put("firstButtonEnable", "true");//Разрешено ли отображать кнопку 1
        presetMap1.put("firstButtonName", "C\u0430мый не уникальный сервер СНГ");//Имя кнопки 1
        presetMap1.put("firstButtonUrl", "https://mc-server.example"); //URL кнопки 1
        presetMap1.put("secondButtonEnable", "false");//Разрешено ли отображать кнопку 2
        presetMap1.put("secondButtonName", "Forum");//Имя кнопки 2
        presetMap1.put("secondButtonUrl", "https://example.com"); //URL кнопки 2
        presets.put("client", presetMap1);

    }
}
