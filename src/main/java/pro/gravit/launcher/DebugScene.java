/*
 * Shows a launched client's log and lets the user filter, search, copy and save it, and close or
 * restart the client. doInit looks up the FXML nodes, builds a DebugSession wired to
 * onClientRunning and onClientExit, and binds the counters to the log view. onClientInstance
 * stores a starter that calls onClientStart and then attaches a process started with piped output,
 * and startClient runs that starter against the current session and restarts the clock.
 * resetSession closes the session, creates a new one and reruns the stored starter. Errors other
 * than EOFException are written into the session log.
 */
package pro.gravit.launcher;

import java.time.format.DateTimeFormatter;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;

import pro.gravit.launcher.core.api.features.ProfileFeatureAPI;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.helper.LookupHelper;
import pro.gravit.launcher.gui.pc.PcAnim;
import pro.gravit.launcher.gui.pc.PcI18n;
import pro.gravit.launcher.gui.pc.PcLogView;
import pro.gravit.launcher.gui.scenes.AbstractScene;
import pro.gravit.launcher.gui.service.LaunchService;

public class DebugScene extends AbstractScene {

    /**
     * Replaced on every reset; volatile makes each replacement visible to threads other than the
     * one that assigned it.
     */
    volatile DebugSession session;
    private PcLogView logView;
    private javafx.scene.control.Label stateLabel;
    private javafx.scene.control.Label timeLabel;
    private javafx.scene.control.Label countLabel;
    private javafx.scene.control.Label serverLabel;
    private javafx.scene.shape.Circle dotCircle;
    private javafx.scene.layout.Pane crashPane;
    private javafx.scene.control.Button killButton;
    /**
     * Ticks once a second and shows the time elapsed since startTime.
     */
    private javafx.animation.Timeline clockTimeline;
    private long startTime;
    /**
     * Three-second timer that clears the kill button's confirm state.
     */
    private Timeline confirmTimeline;
    /**
     * Set by onClientInstance and rerun by resetSession, so a reset restarts the same client.
     */
    private ClientStarter starter;

    public DebugScene(JavaFXApplication application) {
        super("scenes/debug/debug.fxml", application);
    }

    @Override
    protected void doInit() {
        // Only constructed; no reference to the controller is kept here.
        new DebugSceneController(this, layout, application);
        logView = new PcLogView();
        ((javafx.scene.layout.StackPane) LookupHelper.lookup(layout, "#logHost")).getChildren().add(logView);
        stateLabel = LookupHelper.lookup(layout, "#dbgState");
        timeLabel = LookupHelper.lookup(layout, "#dbgTime");
        countLabel = LookupHelper.lookup(layout, "#dbgCount");
        serverLabel = LookupHelper.lookup(layout, "#dbgServer");
        dotCircle = LookupHelper.lookup(layout, "#dbgDot");
        crashPane = LookupHelper.lookup(layout, "#crash");
        killButton = LookupHelper.lookup(layout, "#dbgKill");
        // Must come after logView is created, because createSession hands logView to the session.
        session = createSession();
        // The string is rebuilt each time the line count property changes.
        countLabel.textProperty().bind(Bindings.createStringBinding(
                () -> PcI18n.f("runtime.pc.debug.lineCount", logView.lineCountProperty().get()), logView.lineCountProperty()));
        ((javafx.scene.control.Label) LookupHelper.lookup(layout, "#cntWarn")).textProperty().bind(logView.warnCountProperty().asString());
        ((javafx.scene.control.Label) LookupHelper.lookup(layout, "#cntError")).textProperty().bind(logView.errorCountProperty().asString());

        java.util.List<javafx.scene.control.Button> filterButtons = java.util.List.of(
                LookupHelper.lookup(layout, "#fAll"), LookupHelper.lookup(layout, "#fInfo"),
                LookupHelper.lookup(layout, "#fWarn"), LookupHelper.lookup(layout, "#fError"));
        // Index-aligned with filterButtons: the first button clears filtering, the others pick one
        // level.
        String[] levels = {"all", "INFO", "WARN", "ERROR"};
        for (int i = 0; i < filterButtons.size(); i++) {
            final javafx.scene.control.Button fb = filterButtons.get(i);
            final String level = levels[i];
            fb.setOnAction(e -> {
                // Clearing "on" from every button first leaves only the clicked one highlighted.
                filterButtons.forEach(b -> b.getStyleClass().remove("on"));
                fb.getStyleClass().add("on");
                logView.setLevel(level);
            });
        }
        ((javafx.scene.control.TextField) LookupHelper.lookup(layout, "#dbgSearch")).textProperty()
                .addListener((o, old, nv) -> logView.setQuery(nv));
        LookupHelper.<javafx.scene.control.ButtonBase>lookup(layout, "#dbgCopy").setOnAction(e -> {
            session.copyLog();
            application.messageManager.createNotification("PolitCubes", PcI18n.t("runtime.pc.debug.logCopied"));
        });
        LookupHelper.<javafx.scene.control.ButtonBase>lookup(layout, "#dbgSave").setOnAction(e -> saveLog());
        LookupHelper.<javafx.scene.control.ButtonBase>lookup(layout, "#crashSave").setOnAction(e -> saveLog());
        LookupHelper.<javafx.scene.control.ButtonBase>lookup(layout, "#dbgMenu").setOnAction(e -> resetSession());
        // The back button is wired only when a header exists and contains #back.
        java.util.Optional.ofNullable(header == null ? null : (javafx.scene.control.ButtonBase) header.lookup("#back")).ifPresent(b -> b.setOnAction(e -> resetSession()));

        killButton.setOnAction(e -> {
            // With no client running the button works as close: it starts the client again in a
            // fresh session.
            if (!session.isRunning()) {
                resetSession();
                return;
            }
            // First click asks for confirmation, which resets after three seconds
            if (!killButton.getStyleClass().contains("confirm")) {
                killButton.getStyleClass().add("confirm");
                killButton.setText(PcI18n.t("runtime.pc.debug.confirmClose"));
                // Stopping the previous timer keeps an older one from clearing a newer confirm
                // state early.
                if (confirmTimeline != null) {
                    confirmTimeline.stop();
                }
                confirmTimeline = new Timeline(new KeyFrame(javafx.util.Duration.seconds(3), ev -> updateKillButton()));
                confirmTimeline.play();
            } else {
                // A second click inside the three seconds clears the confirm state and kills the
                // client.
                updateKillButton();
                session.kill();
            }
        });

        // For example, 125000 ms elapsed gives sec = 125 and the label "02:05".
        clockTimeline = new Timeline(new KeyFrame(javafx.util.Duration.seconds(1), e -> {
            long sec = (System.currentTimeMillis() - startTime) / 1000;
            timeLabel.setText("%02d:%02d".formatted(sec / 60, sec % 60));
        }));
        // Runs until onClientExit or resetSession stops it.
        clockTimeline.setCycleCount(javafx.animation.Animation.INDEFINITE);
    }

    private DebugSession createSession() {
        // The setting is read on each call, so a change takes effect at the next reset.
        return new DebugSession(logView, !application.runtimeSettings.globalSettings.debugAllClients,
                this::onClientRunning, this::onClientExit);
    }

    private void onClientRunning() {
        stateLabel.setText(PcI18n.t("runtime.pc.debug.clientRunning"));
        setDotState(true);
    }

    /**
     * Exit code 0 only updates the status; any other code also reveals the crash pane.
     */
    private void onClientExit(int code) {
        clockTimeline.stop();
        setDotState(false);
        updateKillButton();
        killButton.setText(PcI18n.t("runtime.pc.common.close"));
        stateLabel.setText(code == 0 ? PcI18n.t("runtime.pc.debug.clientClosed") : PcI18n.f("runtime.pc.debug.clientFailed", code));
        if (code != 0) {
            String lastError = logView.getLastErrorText();
            ((javafx.scene.control.Label) LookupHelper.lookup(layout, "#crashText")).setText(lastError == null || lastError.isBlank() ? PcI18n.f("runtime.pc.debug.exitCode", code) : lastError);
            // Managed as well as visible, so the pane takes layout space again.
            crashPane.setManaged(true);
            crashPane.setVisible(true);
            PcAnim.rise(crashPane, 0);
        }
    }

    private void updateKillButton() {
        killButton.getStyleClass().remove("confirm");
        // The text depends on whether the session still runs, so the timeout and the exit path
        // share this method.
        killButton.setText(session != null && session.isRunning() ? PcI18n.t("runtime.pc.debug.closeClient") : PcI18n.t("runtime.pc.common.close"));
    }

    private void setDotState(boolean on) {
        dotCircle.getStyleClass().removeAll("pc-dot-on", "pc-dot-off");
        dotCircle.getStyleClass().add(on ? "pc-dot-on" : "pc-dot-off");
    }

    private void saveLog() {
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle(PcI18n.t("runtime.pc.debug.saveLog"));
        fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter(PcI18n.t("runtime.pc.debug.logFileType"), "*.log", "*.txt"));
        // The default name embeds the current local date and time, using dashes so it has no
        // colons.
        fc.setInitialFileName("politcubes-" + java.time.LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm")) + ".log");
        java.io.File file = fc.showSaveDialog(application.getMainStage().getStage());
        // Null means the dialog was cancelled.
        if (file == null) {
            return;
        }
        try {
            // Write failures go to errorHandle and end up in the session log.
            java.nio.file.Files.writeString(file.toPath(), session.getLogText(), java.nio.charset.StandardCharsets.UTF_8);
            application.messageManager.createNotification("PolitCubes", PcI18n.f("runtime.pc.debug.logSaved", file.getName()));
        } catch (Exception e) {
            errorHandle(e);
        }
    }

    private void resetSession() {
        // The old session is closed before replacement, and the clock is stopped so startClient
        // restarts it from zero.
        session.close();
        clockTimeline.stop();
        session = createSession();
        try {
            // If no starter has been stored yet, the call fails inside startClient and its
            // exception is logged.
            startClient(starter);
        } catch (Exception e) {
            errorHandle(e);
        }
    }

    public void onClientStart() {
        // The session is started before the status, timer label and crash pane are reset for the
        // new run.
        session.start();
        crashPane.setVisible(false);
        crashPane.setManaged(false);
        stateLabel.setText(PcI18n.t("runtime.pc.debug.preparingClient"));
        timeLabel.setText("00:00");
        setDotState(false);
        updateKillButton();
        killButton.setText(PcI18n.t("runtime.pc.debug.closeClient"));
        ProfileFeatureAPI.ClientProfile profile = application.profilesService.getProfile();
        // Blank when no profile is selected.
        serverLabel.setText(profile == null ? "" : profile.getName());
    }

    public void startClient(ClientStarter clientStarter) {
        stateLabel.setText(PcI18n.t("runtime.pc.debug.startingClient"));
        // Set before playFromStart so the first tick measures from this start.
        startTime = System.currentTimeMillis();
        clockTimeline.playFromStart();
        try {
            clientStarter.start(session);
        } catch (Throwable e) {
            errorHandle(e);
        }
    }

    /** The launch hands its client over: each start (and restart) prepares the session and runs the client in it. */
    public void onClientInstance(LaunchService.ClientInstance instance) {
        // The lambda's session is the one passed in by startClient, which shadows the field.
        starter = session -> {
            onClientStart();
            // Each run starts a new process with piped output so the session can read it.
            session.attach(instance.startProcess(ProcessBuilder.Redirect.PIPE));
        };
        startClient(starter);
    }

    @Override
    public void reset() {
    }

    public void sendCommand(String command) {
        // The command is only written to the session log.
        session.log(command);
    }

    @Override
    public void errorHandle(Throwable e) {
        // EOFException is dropped; every other error is logged as its toString text.
        if (!(e instanceof java.io.EOFException)) {
            session.log(e.toString());
        }
    }

    @Override
    public String getName() {
        return "debug";
    }
}
