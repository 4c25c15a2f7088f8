/*
 * Captures download-progress log records in a bounded, sequence-numbered buffer and derives live
 * transfer speeds and a mirror status table from them. install attaches a handler to the
 * "politcubes.download" logger that turns each record into a push. push updates the rate and
 * mirror maps and then appends the event. Readers poll with after(seq), and shownSeq and markShown
 * record how far a viewer has displayed. All of this state is guarded by the class lock, which the
 * helper methods run under when push calls them.
 */
package pro.gravit.launcher.gui.pc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class PcDownloadEvents {
	/**
	 * Child loggers such as "politcubes.download.mirrors" reach this handler, and their name
	 * suffix becomes the event source.
	 */
	static final Logger ROOT = Logger.getLogger("politcubes.download");
	private static final int BUFFER = 3_000;
	private static final Deque<PcDownloadEvent> events = new ArrayDeque<>();
	/**
	 * Numbering starts at 1, so a shownSeq of 0 means nothing has been shown and after(0) returns
	 * every buffered event.
	 */
	private static long nextSeq = 1;
	private static long shownSeq;
	private static boolean installed;
	/**
	 * A speed older than 3.5 seconds counts as zero.
	 */
	static final long RATE_TTL_MS = 3_500;
	private static final String UPLOAD_KEY = "p2p.upload.speed";
	private static final HashMap<String, PcDownloadRate> rates = new HashMap<>();
	/**
	 * Insertion order is kept as the display order, and a "mirrors.probe.order" record rewrites
	 * it.
	 */
	private static final LinkedHashMap<String, PcDownloadMirror> mirrors = new LinkedHashMap<>();

	private PcDownloadEvents() {}

	public static synchronized void install() {
		if (installed) return;
		installed = true;
		// Records stay out of parent handlers, and Level.ALL means none is filtered at the logger.
		ROOT.setUseParentHandlers(false);
		ROOT.setLevel(Level.ALL);
		ROOT.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record == null || record.getMessage() == null) return;
				var source = record.getLoggerName() == null ? "" : record.getLoggerName();
				// For example, "politcubes.download.mirrors" becomes "mirrors". Names outside the
				// prefix are kept whole.
				if (source.startsWith(ROOT.getName() + ".")) source = source.substring(ROOT.getName().length() + 1);
				var rawParameters = record.getParameters();
				var parameters = new String[rawParameters == null ? 0 : rawParameters.length];
				for (int i = 0; i < parameters.length; i++)
					parameters[i] = rawParameters[i] == null ? "" : String.valueOf(rawParameters[i]);
				// The raw message, not a formatted one, is stored as the event key. Parameters are
				// strings, with null replaced by "".
				push(record.getMillis(), source, record.getMessage(), parameters, null);
			}

			@Override
			public void flush() {}

			@Override
			public void close() {}
		});
	}

	static synchronized void push(long time, String source, String key, String[] parameters, String fallback) {
		if ("mirrors".equals(source) && key != null) trackMirror(key, parameters);
		if (key != null && key.endsWith(".speed")) trackRate(key, parameters, System.currentTimeMillis());
		events.addLast(new PcDownloadEvent(nextSeq++, time, source, key, parameters, fallback));
		while (events.size() > BUFFER) events.removeFirst();
	}

	/**
	 * parameters[0] names the source and parameters[1] holds the speed in MB/s. A comma is read as
	 * the decimal point, so "1,5" becomes 1.5. Unparsable values are dropped and negative values
	 * are stored as 0.
	 */
	static void trackRate(String key, String[] parameters, long time) {
		if (parameters == null || parameters.length < 2) return;
		double mb;
		try {
			mb = Double.parseDouble(parameters[1].trim().replace(',', '.'));
		} catch (NumberFormatException ignored) {
			return;
		}
		// The aggregate peer speed and the per-peer speeds replace each other, so the two are
		// never summed together.
		if (key.equals("p2p.peers.speed")) rates.keySet().removeIf(name -> name.startsWith("p2p.peer.speed|"));
		if (key.equals("p2p.peer.speed")) rates.remove("p2p.peers.speed");
		boolean global = key.equals("p2p.peers.speed") || key.equals(UPLOAD_KEY);
		// Per-source keys append the first parameter, so "http.speed" with "a" is stored as
		// "http.speed|a". The peer total and the upload speed are stored under the bare key.
		rates.put(global ? key : key + "|" + parameters[0], new PcDownloadRate(Math.max(0, mb), time));
	}

	public static double uploadMbPerSecond() {
		return uploadMbPerSecond(System.currentTimeMillis());
	}

	public static double downloadMbPerSecond() {
		return downloadMbPerSecond(System.currentTimeMillis());
	}

	static synchronized double uploadMbPerSecond(long now) {
		var rate = rates.get(UPLOAD_KEY);
		return rate != null && now - rate.time() <= RATE_TTL_MS ? rate.mb() : 0;
	}

	static synchronized double downloadMbPerSecond(long now) {
		// Stale entries are removed first, and every remaining entry except upload is summed. For
		// example, fresh rates of 2.0 and 1.5 give 3.5.
		rates.values().removeIf(rate -> now - rate.time() > RATE_TTL_MS);
		double total = 0;
		for (var entry : rates.entrySet())
			if (!entry.getKey().equals(UPLOAD_KEY)) total += entry.getValue().mb();
		return total;
	}

	public static synchronized List<PcDownloadMirror> mirrors() {
		return new ArrayList<>(mirrors.values());
	}

	private static void trackMirror(String key, String[] parameters) {
		switch (key) {
			case "mirrors.probe.start" -> {
				// parameters[1] is a comma-separated host list. Hosts already known keep their
				// current state.
				if (parameters.length > 1) for (var host : hosts(parameters[1])) mirrors.putIfAbsent(host, new PcDownloadMirror(host, "wait", ""));
			}
			case "mirrors.probe.ok" -> {
				if (parameters.length > 1) mirrors.put(parameters[0], new PcDownloadMirror(parameters[0], "ok", parameters[1]));
			}
			case "mirrors.probe.fail" -> {
				if (parameters.length > 1) mirrors.put(parameters[0], new PcDownloadMirror(parameters[0], "fail", parameters[1]));
			}
			// Listed hosts come first in the given order, and the remaining hosts follow in their
			// previous order. Listed hosts that are not yet known are ignored.
			case "mirrors.probe.order" -> {
				if (parameters.length > 0) {
					var ordered = new LinkedHashMap<String, PcDownloadMirror>();
					for (var host : hosts(parameters[0])) {
						var mirror = mirrors.get(host);
						if (mirror != null) ordered.put(host, mirror);
					}
					for (var mirror : mirrors.values()) ordered.putIfAbsent(mirror.host(), mirror);
					mirrors.clear();
					mirrors.putAll(ordered);
				}
			}
			case "mirrors.source.bad", "mirrors.official.off" -> {
				if (parameters.length > 1) mirrors.put(parameters[0], new PcDownloadMirror(parameters[0], "bad", parameters[1]));
			}
			default -> {}
		}
	}

	private static List<String> hosts(String value) {
		var hosts = new ArrayList<String>();
		for (var host : value.split(",")) if (!host.isBlank()) hosts.add(host.trim());
		return hosts;
	}

	/**
	 * The buffer is scanned linearly, and only events with a larger sequence number are returned.
	 */
	static synchronized List<PcDownloadEvent> after(long seq) {
		var result = new ArrayList<PcDownloadEvent>();
		for (var event : events) if (event.seq() > seq) result.add(event);
		return result;
	}

	static synchronized long shownSeq() {
		return shownSeq;
	}

	static synchronized void markShown(long seq) {
		// The mark never moves backwards.
		shownSeq = Math.max(shownSeq, seq);
	}
}
