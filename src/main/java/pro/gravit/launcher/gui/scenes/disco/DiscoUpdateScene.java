package pro.gravit.launcher.gui.scenes.disco;

import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.components.UserBlock;
import pro.gravit.launcher.gui.helper.LookupHelper;
import pro.gravit.launcher.gui.scenes.AbstractScene;
import pro.gravit.launcher.gui.scenes.interfaces.SceneSupportUserBlock;
import pro.gravit.launcher.gui.scenes.update.UpdateScene;
import pro.gravit.utils.helper.LogHelper;

/**
 * Update scene with a hero block (server title / version), the user block,
 * a progress bar with a percentage label, a speed/volume readout and a
 * status line that shows the last log line.
 */
public class DiscoUpdateScene extends UpdateScene implements SceneSupportUserBlock {

    /** Matches {@code Failed to download <url>: code <n>} error messages. */
    private static final Pattern FAILED_DOWNLOAD =
            Pattern.compile("Failed to download (.+): code (\\d+)");

    private UserBlock userBlock;
    /**
     * This ensures an error switches back at most once per run; reset() clears it.
     */
    private boolean leaving;

    /** Status line shown over the hero, updated with the last log line. */
    private Label status;

    private Pane hero;
    private ParallelTransition entrance;

    public DiscoUpdateScene(JavaFXApplication application) {
        super(application);
    }

    @Override
    protected void doInit() {
        super.doInit();
        status = LookupHelper.lookup(layout, "#downloadStatus");
        hero = LookupHelper.lookup(layout, "#serverHero");

        // Smaller avatar; the role label is hidden on this screen.
        ImageView avatar = LookupHelper.lookup(layout, "#avatar");
        avatar.setFitWidth(26.0);
        avatar.setFitHeight(26.0);
        var role = LookupHelper.<Label>lookup(layout, "#role");
        role.setManaged(false);
        role.setVisible(false);

        userBlock = new UserBlock(layout, new AbstractScene.SceneAccessor());

        // Mirror the progress fraction as a percentage; updates from other threads
        // are coalesced into a single pending runLater.
        var progress = (ProgressBar) LookupHelper.lookup(layout, "#progress");
        var percent = (Label) LookupHelper.lookup(layout, "#downloadPercent");
        // The flag is true while a runLater is queued, so bursts from worker threads queue at most
        // one update. It is cleared before reading progress, so a later change schedules a new
        // update.
        var updateQueued = new AtomicBoolean();
        Runnable updatePercent = () -> {
            updateQueued.set(false);
            double value = progress.getProgress();
            // Negative progress (indeterminate) shows an ellipsis. Otherwise, for example, 0.426
            // is shown as "43%".
            percent.setText(value < 0 ? "…" : Math.round(Math.clamp(value, 0.0, 1.0) * 100) + "%");
        };
        progress.progressProperty().addListener((observable, oldValue, newValue) -> {
            if (Platform.isFxApplicationThread()) {
                updatePercent.run();
            } else if (updateQueued.compareAndSet(false, true)) {
                Platform.runLater(updatePercent);
            }
        });
        // This sets the initial text, since the listener fires only on changes.
        updatePercent.run();

        // "speed" is shown in Mbit/s; show it as MB/s next to the volume.
        var speed = (Label) LookupHelper.lookup(layout, "#speed");
        var volume = (Label) LookupHelper.lookup(layout, "#volume");
        ((Label) LookupHelper.lookup(layout, "#downloadMetrics")).textProperty().bind(Bindings.createStringBinding(
                () -> {
                    double megabytes = 0;
                    try {
                        // Mbit/s divided by 8 gives MB/s, and a decimal comma is accepted: "12,5"
                        // shows "1.6 MB/s". Unparsable text shows 0.0. Locale.ROOT keeps a dot as
                        // the separator.
                        megabytes = Double.parseDouble(speed.getText().replace(',', '.')) / 8.0;
                    } catch (NumberFormatException ignored) {
                    }
                    return (volume.getText().isBlank() ? "" : volume.getText() + "  ·  ")
                            + String.format(Locale.ROOT, "%.1f MB/s", megabytes);
                },
                speed.textProperty(), volume.textProperty()));

        // Hidden speed rows take no layout space.
        var speedOn = (Pane) LookupHelper.lookup(layout, "#speedOn");
        speedOn.managedProperty().bind(speedOn.visibleProperty());
        var speedErr = (Label) LookupHelper.lookup(layout, "#speedErr");
        speedErr.managedProperty().bind(speedErr.visibleProperty());

        // This is called last so that status, hero and userBlock are already set.
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        leaving = false;
        // Clear a failure state left on the progress bar by a previous run.
        LookupHelper.<ProgressBar>lookup(layout, "#progress")
                    .getStyleClass().removeAll("progressError");
        status.setText("Подготовка к запуску…");

        var profile = application.profilesService.getProfile();
        if (profile != null) {
            // Show the title as text only.
            var title = (Label) LookupHelper.lookup(layout, "#serverTitle");
            title.setText(profile.getTitle());
            title.setContentDisplay(ContentDisplay.TEXT_ONLY);
            ((Label) LookupHelper.lookup(layout, "#serverVersion")).setText(profile.getVersion().toString());
        }

        if (userBlock != null) {
            userBlock.reset();
        }
        playEntrance();
    }

    /**
     * Handles the error on the FX thread, returns to the previous scene once and
     * notifies about the root cause unless the task was cancelled.
     */
    @Override
    public void errorHandle(Throwable e) {
        // This re-enters on the FX thread, so the scene switch and notification always happen
        // there.
        if (!Platform.isFxApplicationThread()) {
            contextHelper.runAsyncLogged(() -> errorHandle(e));
            return;
        }
        super.errorHandle(e);
        if (leaving) {
            return;
        }
        leaving = true;
        try {
            // If switching back fails, the failure is logged and leaving stays true, so later
            // errors neither retry nor notify.
            switchToBackScene();
        } catch (Exception fallback) {
            // Log the failure to switch back and skip the notification.
            LogHelper.error(fallback);
            return;
        }
        var cause = rootCause(e);
        // A cancelled task returns to the previous scene without a notification.
        if (!(cause instanceof CancellationException)) {
            application.messageManager.createNotification("Ошибка загрузки", describe(cause));
        }
    }

    private static Throwable rootCause(Throwable e) {
        var cause = e;
        // Only completion and execution wrappers are unwrapped, and unwrapping stops at one with
        // no cause.
        while ((cause instanceof CompletionException
                || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    private static String describe(Throwable e) {
        var message = e.getMessage();
        if (message == null || message.isBlank()) {
            return e.getClass().getSimpleName();
        }
        var failure = FAILED_DOWNLOAD.matcher(message);
        // The whole message must match. Example: "Failed to download a.jar: code 404" becomes "Не
        // удалось скачать a.jar (код 404)".
        return failure.matches() ? "Не удалось скачать " + failure.group(1) + " (код " + failure.group(2) + ")"
                : message;
    }

    /** May be called from worker threads; shows the last non-empty line as the status. */
    @Override
    public void addLog(String text) {
        if (!Platform.isFxApplicationThread()) {
            contextHelper.runAsyncLogged(() -> addLog(text));
            return;
        }
        super.addLog(text);
        // The status gets the last non-blank stripped line, so "x\n  y \n\n" shows "y". Blank text
        // leaves the status unchanged.
        text.lines().map(String::strip).filter(line -> !line.isEmpty())
                .reduce((ignored, last) -> last)
                .ifPresent(status::setText);
    }

    private void playEntrance() {
        // The previous animation is stopped so that repeated resets do not run two animations on
        // the hero.
        if (entrance != null) {
            entrance.stop();
        }
        var fade = new FadeTransition(Duration.millis(320.0), hero);
        fade.setFromValue(0.0);
        fade.setToValue(1.0);
        var rise = new TranslateTransition(Duration.millis(320.0), hero);
        // The hero rises 14 px while fading in over 320 ms.
        rise.setFromY(14.0);
        rise.setToY(0.0);
        rise.setInterpolator(Interpolator.EASE_OUT);
        entrance = new ParallelTransition(fade, rise);
        entrance.playFromStart();
    }

    @Override
    public void onHide() {
        // Stop the entrance animation and leave the hero fully visible.
        if (entrance != null) {
            entrance.stop();
        }
        // A stopped animation could leave the hero partly transparent or offset, so both values
        // are restored.
        hero.setOpacity(1.0);
        hero.setTranslateY(0.0);
        super.onHide();
    }

    @Override
    public UserBlock getUserBlock() {
        return userBlock;
    }
}
