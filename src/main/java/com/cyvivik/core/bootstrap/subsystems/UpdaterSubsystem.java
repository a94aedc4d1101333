/*
 * Asks the Hangar API for this project's newest release and, when it beats the running version,
 * messages operators and admins and by default downloads the jar into the server's update folder.
 * Init reads the updater settings, runs one asynchronous check at startup, schedules repeating
 * asynchronous checks and registers a join listener. Async checks and the main-thread listener
 * share state through volatile fields, and once any admin has been told, neither path sends again
 * this boot.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Checks Hangar for latest release and notifies ops; optionally downloads the jar to the update folder.
 */
public final class UpdaterSubsystem implements CoreSubsystem {
	/**
	 * Default API base; the updater.hangar_url setting overrides it for both the release query and
	 * the download.
	 */
	private static final String HANGAR_BASE = "https://hangar.papermc.io";
	private static final String PROJECT_SLUG = "RunestoneMMO";

	private final BootstrapContext ctx;
	private volatile boolean updateAvailable = false;
	private volatile String latestVersion = null;
	private volatile String currentVersion = null;
	private volatile boolean notifiedThisBoot = false;
	/**
	 * Stays -1 unless a timer is scheduled, and only a positive id makes the context track the
	 * task.
	 */
	private int repeatingTaskId = -1;
	private BukkitTask repeatingTaskHandle;
	private Listener joinListener;

	public UpdaterSubsystem(BootstrapContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public void init() {
		try {
			boolean enabled = CoreConfig.getBoolean("updater.enabled", true);
			if (!enabled) {
				LogUtil.info("[Updater] Disabled in config -> not registered");
				return;
			}

			this.currentVersion = resolveCurrentVersion();
			boolean checkOnStartup = CoreConfig.getBoolean("updater.check_on_startup", true);
			boolean notifyOps = CoreConfig.getBoolean("updater.notify_ops", true);
			// Zero or less turns off periodic checks, while the startup check can still run.
			long minutes = CoreConfig.getLong("updater.check_interval_minutes", 360L);

			if (checkOnStartup) {
				runAsyncCheck();
			}

			if (minutes > 0L) {
				// Minutes become server ticks at 20 per second, so the default 360 gives 360 × 60
				// × 20 = 432000 ticks, used as both delay and period, so the first timed check
				// comes one interval after startup.
				long periodTicks = Math.max(1L, minutes) * 60L * 20L;
				BukkitTask task = Bukkit.getScheduler().runTaskTimerAsynchronously(ctx.getPlugin(), this::safeCheckAndHandle, periodTicks, periodTicks);
				this.repeatingTaskHandle = task;
				this.repeatingTaskId = task != null ? task.getTaskId() : -1;
				if (this.repeatingTaskId > 0) ctx.trackTask(task);
			}

			if (notifyOps) {
				joinListener = new Listener() {
					@EventHandler
					public void onJoin(PlayerJoinEvent e) {
						// Silent until a check has found an update, and silent again once any
						// admin has been told.
						if (!updateAvailable || notifiedThisBoot) return;
						Player p = e.getPlayer();
						if (p.isOp() || p.hasPermission("runestone.core.admin") || p.hasPermission("runestonecore.admin")) {
							p.sendMessage("§7[§bRunestone§7] §eUpdate available for RunestoneCore: §f" + currentVersion + " §7→ §a" + latestVersion + "§7. Restart to apply.");
							notifiedThisBoot = true;
						}
					}
				};
				ctx.getListenerRegistry().register(joinListener);
			}

			LogUtil.info("Initialized Updater subsystem");
		} catch (Throwable t) {
			LogUtil.warn("[Updater] Failed to initialize: " + t.getMessage());
		}
	}

	private void runAsyncCheck() {
		Bukkit.getScheduler().runTaskAsynchronously(ctx.getPlugin(), this::safeCheckAndHandle);
	}

	/**
	 * Both the startup run and the timer go through here, so a failed check is logged instead of
	 * escaping into the scheduler thread.
	 */
	private void safeCheckAndHandle() {
		try {
			checkAndHandle();
		} catch (Throwable t) {
			LogUtil.warn("[Updater] Check failed: " + t.getMessage());
		}
	}

	private void checkAndHandle() {
		// Null or blank means the request failed or the body held no version, so no state changes.
		String latest = fetchLatestVersion(PROJECT_SLUG);
		if (latest == null || latest.isBlank()) {
			LogUtil.debug("[Updater] Latest version not determined");
			return;
		}
		String current = resolveCurrentVersion();
		this.currentVersion = current;
		int cmp = compareVersions(latest, current);
		if (cmp > 0) {
			this.updateAvailable = true;
			this.latestVersion = latest;
			LogUtil.info("[Updater] Update available for RunestoneCore: current=" + current + ", latest=" + latest);
			// Every qualifying player online right now is told; the flag set in the loop then
			// blocks the join listener and later checks.
			if (CoreConfig.getBoolean("updater.notify_ops", true) && !notifiedThisBoot) {
				for (Player p : Bukkit.getOnlinePlayers()) {
					try {
						if (p.isOp() || p.hasPermission("runestone.core.admin") || p.hasPermission("runestonecore.admin")) {
							p.sendMessage("§7[§bRunestone§7] §eUpdate available for RunestoneCore: §f" + current + " §7→ §a" + latest + "§7. Restart to apply.");
							notifiedThisBoot = true;
						}
					} catch (Throwable ignored) {}
				}
			}
			// Runs on each check that finds a newer release and replaces any earlier copy.
			boolean autoDownload = CoreConfig.getBoolean("updater.auto_download", true);
			if (autoDownload) {
				boolean ok = downloadUpdateJar(latest);
				if (ok) {
					LogUtil.info("[Updater] Downloaded latest jar to update folder: " + latest);
				}
			}
		} else {
			LogUtil.debug("[Updater] Already up to date (current=" + current + ", latest=" + latest + ")");
		}
	}

	/**
	 * Splits on dots and hyphens, strips non-digits and reads a missing or non-numeric segment as
	 * 0: 1.2.10 vs 1.2.9 is positive at 10 > 9, 1.2 equals 1.2.0, and 1.3.0-beta equals 1.3.0
	 * because beta reads as 0. Null sorts below any string.
	 */
	private int compareVersions(String v1, String v2) {
		if (v1 == null && v2 == null) return 0;
		if (v1 == null) return -1;
		if (v2 == null) return 1;
		String[] a = v1.split("[.-]");
		String[] b = v2.split("[.-]");
		int len = Math.max(a.length, b.length);
		for (int i = 0; i < len; i++) {
			String sa = i < a.length ? a[i] : "0";
			String sb = i < b.length ? b[i] : "0";
			int ca, cb;
			try { ca = Integer.parseInt(sa.replaceAll("[^0-9]", "")); } catch (Exception e) { ca = 0; }
			try { cb = Integer.parseInt(sb.replaceAll("[^0-9]", "")); } catch (Exception e) { cb = 0; }
			if (ca != cb) return Integer.compare(ca, cb);
		}
		return 0;
	}

	/**
	 * Takes the plugin metadata version, then the package implementation version, using the first
	 * that looks like a release; otherwise unknown, which reads as 0 in every segment, so any
	 * release with a nonzero number counts as newer.
	 */
	private String resolveCurrentVersion() {
		try {
			String v = ctx.getPlugin().getPluginMeta().getVersion();
			if (isReleaseLike(v)) return v;
		} catch (Throwable ignored) {}
		try {
			String impl = RunestoneCore.class.getPackage().getImplementationVersion();
			if (isReleaseLike(impl)) return impl;
		} catch (Throwable ignored) {}
		return "unknown";
	}
	private boolean isReleaseLike(String v) {
		// Rejects null, blank, and values containing dev, snapshot or unknown in any case, such as
		// 1.2.0-SNAPSHOT.
		if (v == null) return false;
		String s = v.trim();
		if (s.isEmpty()) return false;
		String lower = s.toLowerCase(Locale.ROOT);
		return !(lower.contains("dev") || lower.contains("snapshot") || lower.contains("unknown"));
	}

	/**
	 * Uses five-second connect and read timeouts; a non-200 status or any exception gives null.
	 */
	private String fetchLatestVersion(String project) {
		InputStream in = null;
		HttpURLConnection conn = null;
		try {
			String url = CoreConfig.getString("updater.hangar_url", HANGAR_BASE) + "/api/v1/projects/" + project + "/latestrelease";
			conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestProperty("Accept", "application/json");
			int code = conn.getResponseCode();
			if (code != 200) return null;
			in = conn.getInputStream();
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Takes the first quoted value after the first version key instead of parsing JSON:
			// for {"version":"1.4.0"} it finds the colon and the next two quotes and returns
			// 1.4.0.
			int idx = body.indexOf("\"version\"");
			if (idx < 0) return null;
			int colon = body.indexOf(':', idx);
			int q1 = body.indexOf('"', colon + 1);
			int q2 = body.indexOf('"', q1 + 1);
			if (q1 < 0 || q2 < 0) return null;
			return body.substring(q1 + 1, q2).trim();
		} catch (Throwable ignored) {
			return null;
		} finally {
			try { if (in != null) in.close(); } catch (Throwable ignored) {}
			try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
		}
	}

	/**
	 * Names the file after the running jar, falling back to RunestoneCore.jar; any error is logged
	 * and gives false.
	 */
	private boolean downloadUpdateJar(String latest) {
		try {
			String fileName = getCurrentJarFileName(ctx.getPlugin());
			if (fileName == null || fileName.isBlank()) fileName = "RunestoneCore.jar";
			File updateDir = new File(ctx.getPlugin().getServer().getUpdateFolderFile(), fileName);
			// The update folder does not exist on a fresh server
			File parent = updateDir.getParentFile();
			if (parent != null) parent.mkdirs();
			String url = CoreConfig.getString("updater.hangar_url", HANGAR_BASE) + "/api/v1/projects/" + PROJECT_SLUG + "/versions/" + latest + "/download";
			URL u = URI.create(url).toURL();
			// Writing to a .part file and moving it only when complete keeps a truncated jar from
			// ever sitting under the real name.
			File tmp = new File(updateDir.getPath() + ".part");
			try (InputStream in = u.openStream(); FileOutputStream out = new FileOutputStream(tmp)) {
				in.transferTo(out);
			} catch (Exception e) {
				tmp.delete();
				throw e;
			}
			Files.move(tmp.toPath(), updateDir.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			LogUtil.warn("[Updater] Download failed: " + e.getMessage());
			return false;
		}
	}

	private String getCurrentJarFileName(Plugin pl) {
		try {
			URI uri = pl.getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
			File f = new File(uri);
			return f.getName();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Cancels only the repeating timer and removes the join listener; a startup check already
	 * submitted is not cancelled here.
	 */
	@Override
	public void shutdown() {
		try {
			if (repeatingTaskHandle != null) {
				try { repeatingTaskHandle.cancel(); } catch (Throwable ignored) {}
				this.repeatingTaskHandle = null;
			}
			this.repeatingTaskId = -1;
		} catch (Throwable ignored) {}
		try {
			if (joinListener != null) ctx.getListenerRegistry().unregister(joinListener);
		} catch (Throwable ignored) {}
		LogUtil.info("Shutdown Updater subsystem");
	}

	@Override
	public String getName() {
		return "Updater";
	}
}
