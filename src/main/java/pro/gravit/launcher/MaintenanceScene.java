/*
 * Runs the maintenance screen: a progress bar fills over a fixed countdown, and when it runs out
 * or the retry button is pressed a connection check starts through PcConnection.check. While a
 * check runs, the checking flag blocks a second one and the status text says a check is in
 * progress. The public scheduleRetry, showMaintenance and stopChecks calls end or cancel that
 * check. Every status change goes through updateStatus, which restarts the countdown. doInit must
 * run before any other method here, because they all use the timeline, labels and button it looks
 * up.
 */
package pro.gravit.launcher;

import java.util.function.Supplier;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.util.Duration;

import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.helper.LookupHelper;
import pro.gravit.launcher.gui.pc.PcAnim;
import pro.gravit.launcher.gui.pc.PcConnection;
import pro.gravit.launcher.gui.pc.PcI18n;
import pro.gravit.launcher.gui.pc.PcLinks;
import pro.gravit.launcher.gui.pc.PcTooltips;
import pro.gravit.launcher.gui.scenes.AbstractScene;

public class MaintenanceScene extends AbstractScene {
    /**
     * Countdown length in seconds; it sets both the timeline length and the number shown in the
     * status label.
     */
    private static final double PROGRESS_SECONDS = 15.0;
    /**
     * Shortest time, in milliseconds, that the "checking" text stays on screen before a failed
     * check is reported.
     */
    private static final double RETRY_DELAY_MS = 700.0;
    private static final String SUPPORT_EMAIL = "support@launcher.example";
    private static final double LOGO_SIZE = 144.0;
    private static final double LOGO_SMALL_SIZE = 88.0;
    /**
     * Runs from 0 to 1 while textTimeline plays; the fill width and the countdown digits are both
     * derived from it.
     */
    private final DoubleProperty progress = new SimpleDoubleProperty();
    private Timeline textTimeline;
    private Timeline logoTimeline;
    private Label statusPre;
    private Label statusNum;
    private Label statusPost;
    private Button retryButton;
    /**
     * True from startCheck until showState, onCheckTimeout or stopChecks clears it; pending retry
     * delays act only while it is set.
     */
    private boolean checking;
    /**
     * Chooses the "still blocked" message over the first "blocked" one; set only by onCheckTimeout
     * and cleared by showState.
     */
    private boolean stillBlocked;
    /**
     * Start time of the current check, which also identifies it, so a delay scheduled by an older
     * check can tell it is stale.
     */
    private long checkStartNanos;

    public MaintenanceScene(JavaFXApplication application) {
        super("scenes/maintenance/maintenance.fxml", application);
    }

    @Override
    protected void doInit() {
        Region track = LookupHelper.lookup(layout, "#maintTrack");
        Region fill = LookupHelper.lookup(layout, "#maintFill");
        // The fill's width follows the track width times progress, for example a 400 px track at
        // progress 0.25 allows a 100 px fill.
        fill.maxWidthProperty().bind(track.widthProperty().multiply(progress));
        statusPre = LookupHelper.lookup(layout, "#maintStatusPre");
        statusNum = LookupHelper.lookup(layout, "#maintStatusNum");
        statusPost = LookupHelper.lookup(layout, "#maintStatusPost");
        retryButton = LookupHelper.lookup(layout, "#maintRetry");
        retryButton.setOnAction(e -> startCheck());
        setupControls();
        // Fires on every animation pulse; updateCountdown turns each value into whole seconds and
        // only writes when the digit changes.
        progress.addListener((obs, o, n) -> updateCountdown());
        // Countdown bar; when it runs out a new check is started automatically. A reload (gui.refresh)
        // stops the countdown of the view it replaces.
        if (textTimeline != null) textTimeline.stop();
        textTimeline = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(progress, 0)),
                new KeyFrame(Duration.seconds(PROGRESS_SECONDS), new KeyValue(progress, 1, Interpolator.LINEAR)));
        textTimeline.setOnFinished(e -> startCheck());
        // The suppliers read the link fields when a button is clicked, not now, so later changes
        // to this LinkConfig object's fields are picked up.
        LinkConfig links = application.links;
        setupLink("#maintTg", () -> links.tg, PcI18n.t("runtime.pc.maint.tg"));
        setupLink("#maintVk", () -> links.vk, PcI18n.t("runtime.pc.link.vk"));
        setupLink("#maintDs", () -> links.ds, "Discord");
        setupLink("#maintMail", () -> "mailto:" + SUPPORT_EMAIL, PcI18n.f("runtime.pc.maint.mail", SUPPORT_EMAIL));
        PcTooltips.apply(layout);
    }

    private void setupControls() {
        // Controls inside ".pc-maint-locked" containers, and their inputs and buttons, are taken
        // out of keyboard focus traversal so Tab cannot reach them.
        for (Node node : layout.lookupAll(".pc-maint-locked")) {
            node.setFocusTraversable(false);
            for (Node child : node.lookupAll(".text-input, .button")) {
                child.setFocusTraversable(false);
            }
        }
        ((CheckBox) LookupHelper.lookup(layout, "#autoenter")).setSelected(application.runtimeSettings.autoAuth);
        Text forgot = LookupHelper.lookup(layout, "#forgotPass");
        forgot.setOnMouseClicked(e -> PcLinks.open(application, application.links.support, forgot.getText()));
        String[] ids = {"#langRu", "#langUk", "#langEn"};
        UiLocale[] locales = {UiLocale.RUSSIAN, UiLocale.UKRAINIAN, UiLocale.ENGLISH};
        // With no stored locale, the default locale decides which language button gets the
        // "active" class.
        UiLocale current = application.runtimeSettings.locale == null ? LocaleDefaults.current() : application.runtimeSettings.locale;
        // ids and locales are parallel arrays; entry i of one pairs with entry i of the other.
        for (int i = 0; i < ids.length; i++) {
            Button button = LookupHelper.lookup(layout, ids[i]);
            UiLocale locale = locales[i];
            if (locale == current) {
                button.getStyleClass().add("active");
            }
            button.setOnAction(e -> {
                // This compares against the stored locale, not the fallback used for the "active"
                // class. So while runtimeSettings.locale is null, clicking the highlighted language still
                // applies it.
                if (locale == application.runtimeSettings.locale) {
                    return;
                }
                // If setLocale throws, the stored locale is left unchanged and refresh is skipped;
                // the error goes to errorHandle.
                try {
                    application.setLocale(locale.code);
                    application.runtimeSettings.locale = locale;
                    application.gui.refresh();
                } catch (Exception err) {
                    errorHandle(err);
                }
            });
        }
    }

    @Override
    public void onShow() {
        // Shows the non-animated state only while a connection is active; otherwise the current
        // status and logo are left as they are.
        if (PcConnection.isActive()) {
            showState(false);
        }
    }

    /**
     * Both branches end in the same pose: a small, raised logo, the wordmark and greeting hidden,
     * and the banner shown. The false branch jumps straight there, while the true branch resets to
     * the full logo and animates the change.
     */
    private void applyLogoState(boolean maintenance) {
        Node logo = LookupHelper.lookup(layout, "#logo");
        Node wordmark = LookupHelper.lookup(layout, "#wordmark");
        Node greeting = LookupHelper.lookup(layout, "#greeting");
        Node maintenanceBanner = LookupHelper.lookup(layout, "#maintBanner");
        // 88 / 144 gives a scale of about 0.611.
        double authScale = LOGO_SMALL_SIZE / LOGO_SIZE;
        double authTy = -28.0;
        // Stops any running logo animation so two timelines do not fight over the same properties.
        if (logoTimeline != null) {
            logoTimeline.stop();
        }
        if (!maintenance) {
            logo.setScaleX(authScale);
            logo.setScaleY(authScale);
            logo.setTranslateY(authTy);
            wordmark.setOpacity(0);
            greeting.setOpacity(0);
            maintenanceBanner.setOpacity(1);
            maintenanceBanner.setTranslateY(0);
            return;
        }
        logo.setScaleX(1);
        logo.setScaleY(1);
        logo.setTranslateY(0);
        wordmark.setOpacity(1);
        wordmark.setTranslateY(0);
        greeting.setOpacity(1);
        greeting.setTranslateY(0);
        maintenanceBanner.setOpacity(0);
        maintenanceBanner.setTranslateY(14);
        // The wordmark and greeting fade and rise 14 px by 260 ms, and the logo shrinks by 520 ms.
        // The 200 ms keyframe holds the banner hidden, so its fade-in runs from 200 to 720 ms
        // rather than from zero.
        logoTimeline = new Timeline(
                new KeyFrame(Duration.millis(260),
                        new KeyValue(wordmark.opacityProperty(), 0, PcAnim.EASE_OUT),
                        new KeyValue(wordmark.translateYProperty(), -14, PcAnim.EASE_OUT),
                        new KeyValue(greeting.opacityProperty(), 0, PcAnim.EASE_OUT),
                        new KeyValue(greeting.translateYProperty(), -14, PcAnim.EASE_OUT)),
                new KeyFrame(Duration.millis(200),
                        new KeyValue(maintenanceBanner.opacityProperty(), 0),
                        new KeyValue(maintenanceBanner.translateYProperty(), 14)),
                new KeyFrame(Duration.millis(520),
                        new KeyValue(logo.scaleXProperty(), authScale, PcAnim.EASE_IN_OUT),
                        new KeyValue(logo.scaleYProperty(), authScale, PcAnim.EASE_IN_OUT),
                        new KeyValue(logo.translateYProperty(), authTy, PcAnim.EASE_IN_OUT)),
                new KeyFrame(Duration.millis(720),
                        new KeyValue(maintenanceBanner.opacityProperty(), 1, PcAnim.EASE_OUT),
                        new KeyValue(maintenanceBanner.translateYProperty(), 0, PcAnim.EASE_OUT)));
        // With the 320 ms delay, the whole change finishes 1040 ms after play.
        logoTimeline.setDelay(Duration.millis(320));
        logoTimeline.play();
    }

    private void setupLink(String id, Supplier<String> url, String label) {
        Button button = LookupHelper.lookup(layout, id);
        button.setTooltip(new Tooltip(label));
        button.setOnAction(e -> PcLinks.open(application, url.get(), label));
    }

    public void showMaintenance() {
        showState(true);
    }

    /**
     * Clearing checking abandons any check in progress, so its pending delay then does nothing;
     * updateStatus restarts the countdown.
     */
    private void showState(boolean maintenance) {
        applyLogoState(maintenance);
        checking = false;
        stillBlocked = false;
        retryButton.setDisable(false);
        updateStatus();
    }

    /**
     * Unlike showState, this halts the countdown without restarting it, so no automatic check
     * follows.
     */
    public void stopChecks() {
        checking = false;
        textTimeline.stop();
    }

    public void scheduleRetry() {
        if (!checking) {
            return;
        }
        // Keep the "checking" state visible for at least RETRY_DELAY_MS
        double wait = RETRY_DELAY_MS - (System.nanoTime() - checkStartNanos) / 1_000_000.0;
        if (wait <= 0) {
            onCheckTimeout();
        } else {
            PauseTransition delay = new PauseTransition(Duration.millis(wait));
            // The delay belongs to the check that scheduled it; a later check has a new start time.
            long started = checkStartNanos;
            delay.setOnFinished(e -> {
                // Fires only if no newer check has started since; onCheckTimeout also ignores it
                // if checking was cleared.
                if (started == checkStartNanos) onCheckTimeout();
            });
            delay.play();
        }
    }

    private void onCheckTimeout() {
        if (!checking) {
            return;
        }
        checking = false;
        stillBlocked = true;
        retryButton.setDisable(false);
        updateStatus();
    }

    private void startCheck() {
        // Keeps the timeline's end and a button click from starting two checks at the same time.
        if (checking) {
            return;
        }
        checking = true;
        checkStartNanos = System.nanoTime();
        // The countdown is paused while checking; updateStatus restarts it from zero when the
        // check ends.
        textTimeline.stop();
        retryButton.setDisable(true);
        showState(PcI18n.t("runtime.pc.maint.checking"));
        PcConnection.check(application, false);
    }

    private void updateStatus() {
        showState(PcI18n.t(stillBlocked ? "runtime.pc.maint.still" : "runtime.pc.maint.blocked"));
        textTimeline.playFromStart();
        updateCountdown();
    }

    // Splits the text around the "{0}" placeholder, which is filled by the countdown label
    private void showState(String text) {
        // For "Retry in {0} s" the label before the number gets "Retry in " and the one after gets
        // " s"; 3 is the length of "{0}". Only the first placeholder is used.
        int index = text.indexOf("{0}");
        statusPre.setText(index < 0 ? text : text.substring(0, index));
        statusPost.setText(index < 0 ? "" : text.substring(index + 3));
        statusNum.setVisible(index >= 0);
        // An unmanaged label takes no layout space, so text without "{0}" shows no gap where the
        // number would be.
        statusNum.setManaged(index >= 0);
    }

    private void updateCountdown() {
        // Seconds left is ceil(15 × (1 − progress)) with a floor of 1. For example 0.5 gives 7.5,
        // which shows as 8, and 1.0 gives 0, which shows as 1.
        String value = String.valueOf(Math.max(1, (int) Math.ceil(PROGRESS_SECONDS * (1 - progress.get()))));
        // Skips the write on pulses that leave the digit unchanged.
        if (!value.equals(statusNum.getText())) {
            statusNum.setText(value);
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public void reset() {
    }

    /**
     * Answers true unconditionally.
     */
    public boolean isCacheable() {
        return true;
    }

    @Override
    public String getName() {
        return "maintenance";
    }
}
