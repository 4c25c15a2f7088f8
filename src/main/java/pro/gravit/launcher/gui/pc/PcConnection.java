/*
 * Watches the connection to the LaunchServer, shows the maintenance scene while it is down, and
 * leaves that scene once it answers again. In normal mode, install chains the websocket close
 * callback, starts a 20-second heartbeat and adds a listener for the window being shown. Each of
 * these calls check, which probes on one daemon thread and hands the result to apply on the FX
 * thread. apply then calls enter, leave or toLogin. The static fields active and returnTo carry
 * the maintenance state between those calls. In offline-start mode, check instead opens a fresh
 * websocket and restarts the launcher if that succeeds.
 */
package pro.gravit.launcher.gui.pc;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.gravit.launcher.RestartState;
import pro.gravit.launcher.base.Launcher;
import pro.gravit.launcher.gui.JavaFXApplication;
import pro.gravit.launcher.gui.scenes.AbstractScene;
import pro.gravit.launcher.gui.scenes.login.LoginScene;
import pro.gravit.launcher.gui.scenes.settings.GlobalSettingsScene;
import pro.gravit.launcher.gui.scenes.settings.SettingsScene;
import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.RequestException;
import pro.gravit.launcher.base.request.RequestOfflineModeAPIImpl;
import pro.gravit.launcher.base.request.websockets.ClientWebSocketService.OnCloseCallback;
import pro.gravit.launcher.base.request.websockets.StdWebSocketService;
import pro.gravit.launcher.core.api.LauncherAPIHolder;

/**
 * Watches the LaunchServer link and swaps in the maintenance screen (gui.maintenanceScene) while it is
 * unreachable. Results are applied on the FX thread through Platform.runLater. The window is
 * the application's main stage; the scene names are the scenes' getName().
 */
public final class PcConnection {
	private static final Logger logger = LoggerFactory.getLogger(PcConnection.class);
	private static final String CONNECTION_FAILED = "Connection failed";
	private static final double HEARTBEAT_SEC = 20;
	private static final long PROBE_TIMEOUT_SEC = 15;
	/**
	 * A single worker thread keeps probes off the FX thread and runs them one after another. The
	 * thread is a daemon, so it does not keep the JVM alive.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		var t = new Thread(r, "pc-connection");
		t.setDaemon(true);
		return t;
	});
	/**
	 * The flag is set before a probe is queued and cleared on the FX thread just before its result
	 * is applied. At most one probe is pending at a time, and checks that arrive meanwhile are
	 * dropped, not queued.
	 */
	private static final AtomicBoolean probing = new AtomicBoolean();

	private static Timeline heartbeat;
	/**
	 * This is true while the maintenance scene is shown. enter and the offline path of install set
	 * it, and leave clears it.
	 */
	private static boolean active;
	/**
	 * This holds the getName() of the scene that was current when enter ran, so that leave can
	 * look it up again with findScene.
	 */
	private static String returnTo;
	private static boolean offlineStart;

	private PcConnection() {}

	/**
	 * Returns true when the core API is the offline implementation even though the configuration
	 * names a "ws" address and an auth type other than OFFLINE.
	 */
	public static boolean startedOffline(JavaFXApplication ctx) {
		var config = Launcher.getConfig();
		return LauncherAPIHolder.core() instanceof RequestOfflineModeAPIImpl
			&& !"OFFLINE".equalsIgnoreCase(config.authType)
			&& config.address != null
			&& config.address.startsWith("ws");
	}

	public static void install(JavaFXApplication ctx) throws Exception {
		// Started offline: no heartbeat is installed, and every later check tries a fresh
		// connection and restarts the launcher.
		if (startedOffline(ctx)) {
			offlineStart = true;
			active = true;
			ctx.getMainStage().setScene(ctx.gui.maintenanceScene, false);
			return;
		}
		// A non-null heartbeat makes repeated installs no-ops. Request services other than
		// StdWebSocketService are not watched.
		if (heartbeat != null || !watchable()) return;
		var rs = (StdWebSocketService) Request.getRequestService();
		OnCloseCallback close = rs.onCloseCallback;
		// The previous callback runs first, so its handling is kept when a check is added on every
		// socket close.
		rs.onCloseCallback = (code, reason, local) -> {
			if (close != null) close.onClose(code, reason, local);
			check(ctx, false);
		};
		heartbeat = new Timeline(new KeyFrame(Duration.seconds(HEARTBEAT_SEC), e -> {
			// The heartbeat skips while maintenance is shown and while the window is hidden or on
			// a settings scene.
			if (active || !canSwitch(ctx)) return;
			check(ctx, false);
		}));
		heartbeat.setCycleCount(Timeline.INDEFINITE);
		heartbeat.play();
		// Because the heartbeat skips hidden windows, a check runs as soon as the window becomes
		// visible again.
		ctx.getMainStage().getStage().showingProperty().addListener((s, was, shown) -> {
			if (shown && !active) check(ctx, false);
		});
	}

	public static boolean isActive() {
		return active;
	}

	private static boolean watchable() {
		return Request.getRequestService() instanceof StdWebSocketService;
	}

	public static boolean isConnectionError(Throwable e) {
		// The cause chain is walked for at most 12 throwables. For example, an ExecutionException
		// that wraps a RequestException with the message "Connection failed" yields true.
		for (int i = 0; e != null && i++ < 12; e = e.getCause()) {
			if (e instanceof RequestException && isConnectionMessage(e.getMessage()))
				return true;
		}
		return false;
	}

	public static boolean isConnectionMessage(String message) {
		return CONNECTION_FAILED.equals(message);
	}

	public static boolean report(JavaFXApplication ctx) {
		// By operator precedence this returns false when the service is not watchable, or when
		// maintenance is off and the scene may not be switched. A true result means an interactive
		// check was requested, although check drops it if a probe is already running.
		if (!watchable() || !active && !canSwitch(ctx)) return false;
		check(ctx, true);
		return true;
	}

	public static void check(JavaFXApplication ctx, boolean interactive) {
		if (offlineStart) {
			checkOfflineStart(ctx);
			return;
		}
		if (!watchable() || !probing.compareAndSet(false, true)) return;
		EXECUTOR.execute(() -> {
			PcConnectionState state;
			try {
				state = probe();
				// After a lost session, the OAuth and extended tokens are cleared and the server
				// is probed again. OK keeps SESSION_LOST, meaning the server is reachable but
				// login must be redone. Any other result becomes DOWN.
				if (state == PcConnectionState.SESSION_LOST) {
					Request.setOAuth(Request.getAuthId(), null, 0);
					Request.clearExtendedTokens();
					state = probe() == PcConnectionState.OK ? PcConnectionState.SESSION_LOST : PcConnectionState.DOWN;
				}
			} catch (Throwable e) {
				logger.warn("Connection check failed", e);
				state = PcConnectionState.DOWN;
			}
			var result = state;
			Platform.runLater(() -> {
				// The flag is cleared before apply, so a check started from within apply can queue
				// a new probe.
				probing.set(false);
				try {
					apply(ctx, result, interactive);
				} catch (Throwable e) {
					logger.error("", e);
				}
			});
		});
	}

	private static void checkOfflineStart(JavaFXApplication ctx) {
		if (!probing.compareAndSet(false, true)) return;
		EXECUTOR.execute(() -> {
			boolean online = false;
			try {
				// A separate socket is opened to the configured address, with a wait of up to 15
				// seconds, and is closed at once. Only reachability is tested.
				var rs = StdWebSocketService.initWebSockets(Launcher.getConfig().address)
					.get(PROBE_TIMEOUT_SEC, TimeUnit.SECONDS);
				rs.close();
				online = true;
			} catch (Throwable e) {
				logger.debug("LaunchServer is still unreachable: {}", String.valueOf(e));
			}
			var result = online;
			Platform.runLater(() -> {
				probing.set(false);
				// If the server is still unreachable, or the restart throws, the launcher stays on
				// the maintenance screen.
				if (result && restart(ctx)) return;
				ctx.gui.maintenanceScene.showMaintenance();
			});
		});
	}

	private static boolean restart(JavaFXApplication ctx) {
		try {
			// The argument is whether the main window is hidden. The command is stored before
			// Platform.exit ends the FX application.
			RestartState.restartCommand = PcAutostart.commandLine(!ctx.getMainStage().getStage().isShowing());
			logger.info("LaunchServer is reachable again, restarting launcher: {}", RestartState.restartCommand);
			Platform.exit();
			return true;
		} catch (Throwable e) {
			logger.error("Can't restart launcher", e);
			return false;
		}
	}

	/**
	 * After a timeout, the current websocket service is closed and pinged once more, so one probe
	 * can take up to about 30 seconds. Other failures are classified directly.
	 */
	private static PcConnectionState probe() {
		try {
			ping();
			return PcConnectionState.OK;
		} catch (TimeoutException te) {
			try {
				if (Request.getRequestService() instanceof StdWebSocketService rs)
					rs.close();
			} catch (Throwable ignored) {
			}
			try {
				ping();
				return PcConnectionState.OK;
			} catch (Throwable ex) {
				return classify(ex);
			}
		} catch (Throwable e) {
			return classify(e);
		}
	}

	private static void ping() throws InterruptedException, ExecutionException, TimeoutException {
		// An auth-methods request serves as the ping, waiting at most 15 seconds.
		LauncherAPIHolder.core().getAuthMethods().get(PROBE_TIMEOUT_SEC, TimeUnit.SECONDS);
	}

	/**
	 * Causes that are not a RequestException are skipped. The first RequestException without the
	 * connection message decides the result: SESSION_LOST if a connection failure came before it,
	 * otherwise OK, since the server answered. For example, "Connection failed" caused by an auth
	 * error gives SESSION_LOST, and a plain IOException gives DOWN.
	 */
	private static PcConnectionState classify(Throwable e) {
		boolean transport = false;
		for (int i = 0; e != null && i++ < 12; e = e.getCause()) {
			if (!(e instanceof RequestException)) continue;
			if (isConnectionMessage(e.getMessage()))
				transport = true;
			else
				return transport ? PcConnectionState.SESSION_LOST : PcConnectionState.OK;
		}
		return PcConnectionState.DOWN;
	}

	private static void apply(JavaFXApplication ctx, PcConnectionState state, boolean interactive) throws Exception {
		// Results that arrive before the stage and GUI exist are ignored.
		if (ctx.getMainStage() == null || ctx.gui == null) return;
		if (active) {
			// While maintenance is shown, DOWN refreshes that screen, and OK or SESSION_LOST
			// leaves it.
			if (state == PcConnectionState.DOWN)
				ctx.gui.maintenanceScene.showMaintenance();
			else
				leave(ctx, state == PcConnectionState.SESSION_LOST);
			return;
		}
		boolean atLogin = ctx.getMainStage().getScene() instanceof LoginScene;
		switch (state) {
			case OK -> {
				if (interactive && atLogin) ctx.gui.loginScene.reset();
			}
			case DOWN -> {
				if (canSwitch(ctx)) enter(ctx);
			}
			case SESSION_LOST -> {
				if (atLogin) {
					ctx.gui.loginScene.reset();
				} else if (canSwitch(ctx)) {
					toLogin(ctx);
					ctx.gui.loginScene.showError(PcI18n.t("runtime.pc.maint.sessionLost"));
				}
			}
		}
	}

	/**
	 * Never interrupts a hidden window (e.g. in the tray) or a settings scene.
	 */
	private static boolean canSwitch(JavaFXApplication ctx) {
		if (ctx.getMainStage() == null || ctx.gui == null || !ctx.getMainStage().getStage().isShowing()) return false;
		var current = ctx.getMainStage().getScene();
		return current != null
			&& !(current instanceof SettingsScene) && !(current instanceof GlobalSettingsScene);
	}

	private static void enter(JavaFXApplication ctx) throws Exception {
		// The current scene is read before setScene, because afterwards the current scene is the
		// maintenance scene.
		returnTo = ctx.getMainStage().getScene().getName();
		logger.info("LaunchServer is unreachable, showing maintenance screen (from {})", returnTo);
		ctx.getMainStage().setScene(ctx.gui.maintenanceScene, false);
		active = true;
		ctx.gui.maintenanceScene.onShow();
	}

	private static void leave(JavaFXApplication ctx, boolean sessionLost) throws Exception {
		// active is cleared first, so checks triggered while switching scenes take the normal
		// path. A null returnTo resolves to login.
		active = false;
		ctx.gui.maintenanceScene.stopChecks();
		logger.info("LaunchServer is reachable again (sessionLost={}, returnTo={})", sessionLost, returnTo);
		var scene = returnTo == null ? null : ctx.gui.findScene(returnTo);
		// Returns to the saved scene only when the session survived and that scene is a
		// scene other than login.
		if (sessionLost || !ctx.authService.isAuthorized()
			|| !(scene instanceof AbstractScene) || scene instanceof LoginScene)
			toLogin(ctx);
		else
			ctx.getMainStage().setScene(scene, false);
	}

	private static void toLogin(JavaFXApplication ctx) {
		// Session clearing and the theme reset happen only when a session exists.
		if (ctx.authService.isAuthorized()) {
			ctx.authService.clear();
			PcTheme.apply(ctx, PcTheme.CLASSIC);
		}
		// showLogin opens the login scene afresh (and drops the history); already there, it is reset.
		if (!(ctx.getMainStage().getScene() instanceof LoginScene))
			ctx.showLogin();
		else
			ctx.gui.loginScene.reset();
	}
}
