package pro.gravit.launcher.gui;

import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.gravit.launcher.ClientService;
import pro.gravit.launcher.FmStatsRequest;
import pro.gravit.launcher.LinkConfig;
import pro.gravit.launcher.RequestEventHandler;
import pro.gravit.launcher.base.Launcher;
import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.RequestOfflineModeAPIImpl;
import pro.gravit.launcher.base.request.RequestService;
import pro.gravit.launcher.base.request.websockets.OfflineRequestService;
import pro.gravit.launcher.base.request.websockets.StdWebSocketService;
import pro.gravit.launcher.core.api.LauncherAPIHolder;
import pro.gravit.launcher.gui.config.GuiModuleConfig;
import pro.gravit.launcher.gui.config.RuntimeSettings;
import pro.gravit.launcher.gui.impl.GuiObjectsContainer;
import pro.gravit.launcher.gui.impl.MessageManager;
import pro.gravit.launcher.gui.impl.TriggerManager;
import pro.gravit.launcher.gui.pc.PcAutostart;
import pro.gravit.launcher.gui.pc.PcConnection;
import pro.gravit.launcher.gui.pc.PcI18n;
import pro.gravit.launcher.gui.pc.PcTheme;
import pro.gravit.launcher.gui.pc.PcTray;
import pro.gravit.launcher.gui.pc.PcSingleInstance;
import pro.gravit.launcher.gui.service.AuthService;
import pro.gravit.launcher.gui.service.LaunchService;
import pro.gravit.launcher.gui.service.ProfilesService;
import pro.gravit.launcher.gui.stage.PrimaryStage;
import pro.gravit.launcher.runtime.JavaRuntimeLauncher;

/** The launcher's JavaFX application: its settings, services, window and scenes. */
public class JavaFXApplication extends Application {
    public static final Logger logger = LoggerFactory.getLogger(JavaFXApplication.class);
    private static volatile JavaFXApplication instance;

    public RuntimeSettings runtimeSettings;
    public GuiModuleConfig guiModuleConfig;
    public MessageManager messageManager;
    public TriggerManager triggerManager;
    public ProfilesService profilesService;
    public LaunchService launchService;
    public AuthService authService;
    public GuiObjectsContainer gui;
    /** The project's outside links (maintenance screen). */
    public final LinkConfig links = new LinkConfig();
    private PrimaryStage mainStage;

    public JavaFXApplication() {
        instance = this;
    }

    public static JavaFXApplication getInstance() {
        return instance;
    }

    /** The runtime's resource (view, stylesheet, image) by its path, or null when absent. */
    public static URL getResourceURL(String name) {
        return JavaFXApplication.class.getClassLoader().getResource(name);
    }

    /**
     * The launcher's data directory: system property {@code launcher.dataDir}, env
     * {@code LAUNCHER_DATA_DIR}, otherwise {@code ~/.launcher}.
     */
    public static Path getDataDir() {
        String dir = System.getProperty("launcher.dataDir", System.getenv("LAUNCHER_DATA_DIR"));
        return dir != null && !dir.isBlank() ? Path.of(dir) : Path.of(System.getProperty("user.home"), ".launcher");
    }

    public static Path getSettingsFile() {
        return getDataDir().resolve(RuntimeSettings.FILE_NAME);
    }

    @Override
    public void init() {
        runtimeSettings = RuntimeSettings.load(getSettingsFile());
        if (runtimeSettings.locale != null) setLocale(runtimeSettings.locale.code);
        guiModuleConfig = new GuiModuleConfig();
        messageManager = new MessageManager(this);
        triggerManager = new TriggerManager();
        profilesService = new ProfilesService();
        launchService = new LaunchService(this);
        authService = new AuthService(this);
        ClientService.INSTANCE.addListener(authService);
        connect();
    }

    /**
     * Opens the link to the LaunchServer ({@code Launcher.getConfig().address}) and registers the
     * handler of what the server sends. When the server does not answer, the launcher starts
     * offline; PcConnection restarts it when the server is back.
     */
    private void connect() {
        FmStatsRequest.registerTypes();
        String address = Launcher.getConfig().address;
        RequestService service;
        try {
            service = StdWebSocketService.initWebSockets(address).get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.warn("LaunchServer {} does not answer, starting offline: {}", address, e.toString());
            service = new OfflineRequestService();
            LauncherAPIHolder.setCoreAPI(new RequestOfflineModeAPIImpl());
        }
        service.registerEventHandler(new RequestEventHandler());
        Request.setRequestService(service);
    }

    @Override
    public void start(Stage stage) throws Exception {
        mainStage = new PrimaryStage(this, stage, Launcher.getConfig().projectName);
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> {
            logger.info("Launcher window shown");
            JavaRuntimeLauncher.closeSplash();
            PcSingleInstance.windowReady(this);
        });
        gui = new GuiObjectsContainer(this);
        gui.init();
        mainStage.setScene(gui.loginScene);
        // Closing the window hides the launcher to the tray when that is set and possible.
        stage.setOnCloseRequest(event -> {
            if (PcTray.hideToTray(this)) event.consume();
        });
        // Started by autostart or a restart from the tray: the window stays hidden where there is a tray.
        // (No parameters when the application is started other than by Application.launch.)
        if (getParameters() != null && getParameters().getRaw().contains(PcAutostart.TRAY_ARG) && PcTray.install(this)) {
            JavaRuntimeLauncher.closeSplash();
        } else {
            mainStage.show();
        }
        PcConnection.install(this);
    }

    /** Back to the login scene, e.g. after the server ended the session. */
    public void showLogin() {
        if (mainStage == null || gui == null) return;
        try {
            mainStage.clearHistory();
            PcTheme.apply(this, PcTheme.CLASSIC);
            if (mainStage.getScene() == gui.loginScene) return;
            boolean shownBefore = gui.loginScene.isInit();
            mainStage.setScene(gui.loginScene);
            if (shownBefore) gui.loginScene.reset();
        } catch (Exception e) {
            errorHandle(e);
        }
    }

    @Override
    public void stop() {
        saveSettings();
        PcSingleInstance.release();
    }

    public void saveSettings() {
        try {
            runtimeSettings.save(getSettingsFile());
        } catch (Exception e) {
            logger.error("Cannot save settings", e);
        }
    }

    /** Switches the language of the texts (PcI18n, getTranslation, views loaded from now on), e.g. "uk". */
    public void setLocale(String code) {
        PcI18n.setLocale(java.util.Locale.forLanguageTag(code));
    }

    public PrimaryStage getMainStage() {
        return mainStage;
    }

    /** The UI text for the key in the current language; the key itself when there is none. */
    public String getTranslation(String key) {
        return PcI18n.t(key);
    }

    /** The UI text for the key, or def when the key has no text. */
    public String getTranslation(String key, String def) {
        String text = PcI18n.t(key);
        return text.equals(key) ? def : text;
    }

    /** Logs the error and shows it to the player. */
    public void errorHandle(Throwable e) {
        logger.error("Launcher error", e);
        // A lost LaunchServer link is shown by the maintenance screen rather than as an error.
        if (PcConnection.isConnectionError(e) && PcConnection.report(this)) return;
        String message = e.getMessage();
        messageManager.createNotification("Ошибка", message == null || message.isBlank() ? e.getClass().getSimpleName() : message, true);
    }
}
