/*
 * Fetches, checks, stores and acts on a control JSON document for one registered instance: it
 * saves the document in SharedPreferences and posts announcement and required-update
 * notifications. initialize records the instance, creates the notification channel and schedules a
 * periodic job and an immediate job. The job service then calls beginRead, acceptAndWait and
 * releaseRead around each network fetch. Each read gets a rising token, one executor thread
 * validates and saves, and acceptedRead holds the newest token that reached the save step, so
 * older tokens are reported as stale. A notification tap stores a target under "tap/<instance>",
 * which takeTarget consumes once.
 */
package com.belretia.unitylab;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class LabAndroidControl {
	/**
	 * One thread runs every validate and save task, so tasks never race each other when they
	 * compare or set acceptedRead.
	 */
	private static final ExecutorService DISK = Executors.newSingleThreadExecutor();

	private LabAndroidControl() {
	}

	static final String PREF = "hokm_unity_production_control_v1";
	static final String ORIGIN = "https://cardgame.example";
	static final String CHANNEL = "hokm_royal_native_announcements";
	/**
	 * Job ids: the periodic job is scheduled only when none is pending, and the immediate job is
	 * replaced on each initialize.
	 */
	static final int PERIODIC = 1213353521;
	static final int IMMEDIATE = 1213353522;
	/**
	 * Guards the read and remove of a tap target against a concurrent queueTarget.
	 */
	private static final Object TAP_LOCK = new Object();
	private static final AtomicLong NEXT_READ = new AtomicLong();
	/**
	 * Maps each token to its Read until releaseRead removes it.
	 */
	private static final ConcurrentHashMap<Long, Read> READS = new ConcurrentHashMap<>();
	/**
	 * Highest token that passed validation and the instance check; it is written only on the DISK
	 * thread, and readResult treats any lower token as stale.
	 */
	private static volatile long acceptedRead;
	private static final class Read {
		final String instance;
		/**
		 * Lets each token be submitted at most once.
		 */
		final AtomicBoolean queued = new AtomicBoolean();
		volatile boolean cancelled;
		/**
		 * 0 means pending, -1 failed, 1 saved and 2 accepted but not fully saved.
		 */
		volatile int result;
		Read(String instance) { this.instance = instance; }
	}

	static SharedPreferences prefs(Context context) {
		// Every preference helper goes through here, so a different package name throws
		// SecurityException at every caller.
		if (!"com.belretia.app".equals(context.getPackageName())) throw new SecurityException("TEST only");
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
	}

	public static int version(Context context) {
		try {
			return context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception ignored) {
			// With 0, any valid minVersionCode (at least 1) counts as newer, so a required update
			// notice is shown.
			return 0;
		}
	}

	static boolean isUuid(String value) {
		// Checks only the 8-4-4-4-12 hex shape, in either case; version bits are not checked.
		return value != null && value.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
	}

	static String binding(String instance) {
		// Scopes preference keys per instance, e.g. "config/<uuid>/myket" and
		// "sent/<uuid>/myket/<id>".
		return instance + "/myket";
	}

	public static String lastInstance(Context context) {
		return prefs(context).getString("instance", "");
	}

	public static String cached(Context context, String instance) {
		return prefs(context).getString("config/" + binding(instance), null);
	}

	static String text(JSONObject object, String name, int maximum) throws Exception {
		Object value = object.opt(name);
		// Only JSON strings are accepted, with no coercion; null, numbers, blank text and text
		// over the maximum all throw.
		if (!(value instanceof String text) || text.trim().isEmpty() || text.length() > maximum) {
			throw new Exception("Invalid text");
		}
		return text;
	}

	static int number(JSONObject object, String name) throws Exception {
		Object value = object.opt(name);
		// Only Integer or Long pass, so 1.0 or "5" is rejected; 3000000000 arrives as a Long and
		// fails the range check below, as do 0 and negatives.
		if (!(value instanceof Integer) && !(value instanceof Long)) {
			throw new Exception("Invalid integer");
		}
		long parsed = ((Number) value).longValue();
		if (parsed < 1 || parsed > Integer.MAX_VALUE) {
			throw new Exception("Invalid integer");
		}
		return (int) parsed;
	}

	public static String updateUrl() {
		// With these fixed literals the first comparison is false and the second is true, so the
		// Myket store page is returned.
		if ("bazaar".equals("myket")) {
			return "https://cafebazaar.ir/app/com.belretia.app";
		}
		if ("myket".equals("myket")) {
			return "https://myket.ir/app/com.belretia.app";
		}
		return ORIGIN + "/lab-native-apk/Hokm-Royal-Native-Test.apk";
	}

	static String target(String value) {
		return LabEndpointConfig.target(value);
	}

	static JSONObject validate(String body, String requestedInstance)
		throws Exception {
		// The body is capped at 65536 chars and the requested instance must be UUID-shaped before
		// any parsing.
		if (body == null || body.length() > 65536 || !isUuid(requestedInstance)) {
			throw new Exception("Invalid control envelope");
		}
		JSONObject root = new JSONObject(body);
		if (number(root, "schemaVersion") != 1) {
			throw new Exception("Wrong control schema");
		}
		// Always true here, so only the fixed instance is accepted and any "lab" or "instanceId"
		// key rejects the body.
		if ("com.belretia.app".equals("com.belretia.app")) {
			// The main app accepts only its fixed instance and no lab fields.
			if (!"234fc46d-89f5-4ca3-8619-88614d56ae64".equals(
				requestedInstance) || root.has("lab") || root.has("instanceId")) {
				throw new Exception("Wrong main authority");
			}
		} else if (!"unity-native-control-v1".equals(root.optString("lab"))
			|| !requestedInstance.equals(root.optString("instanceId"))) {
			throw new Exception("Wrong control instance");
		}
		// A missing or non-object update block throws and rejects the whole body; its url must
		// equal updateUrl exactly.
		JSONObject update = root.getJSONObject("update");
		if (!"myket".equals(update.optString("channel"))
			|| !(update.opt("required") instanceof Boolean)
			|| !updateUrl().equals(update.optString("url"))) {
			throw new Exception("Wrong update channel");
		}
		// These calls are made only for their exceptions; the values are read again in
		// saveAndNotify.
		number(update, "minVersionCode");
		text(update, "latestVersionName", 64);
		text(update, "title", 120);
		text(update, "message", 1000);
		// The notification block is optional: any failed check removes it and keeps the rest of
		// the root.
		JSONObject notification = root.optJSONObject("notification");
		if (notification != null) {
			try {
				if (!isUuid(text(notification, "id", 128)) ||
					target(text(notification, "url", 200)) == null) {
					throw new Exception("Invalid notification");
				}
				text(notification, "title", 120);
				text(notification, "body", 1000);
				long now = System.currentTimeMillis();
				long sentAt = LabControlTime.parse(
					text(notification, "sentAt", 64));
				long expiresAt = LabControlTime.parse(
					text(notification, "expiresAt", 64));
				// Example: if sentAt is 10:00 and expiresAt is 11:00, a check at 10:30 passes,
				// while one at 11:00 fails because expiresAt <= now.
				if (sentAt > now || expiresAt <= now ||
					expiresAt <= sentAt) {
					throw new Exception("Expired notification");
				}
			} catch (Exception ignored) {
				// A bad optional notice must not destroy a valid update block.
				root.remove("notification");
			}
		}
		return root;
	}

	public static void initialize(Context context, String instance) {
		if (!isUuid(instance)) {
			// An invalid instance stores nothing and schedules nothing.
			return;
		}
		prefs(context).edit().putString("instance", instance).apply();
		NotificationManager notifications =
			context.getSystemService(NotificationManager.class);
		if (notifications != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notifications.createNotificationChannel(new NotificationChannel(
				CHANNEL, "com.belretia.app".equals(
					"com.belretia.app")
					? "اعلان‌های حکم رویال" : "اعلان‌های حکم رویال — تست",
				NotificationManager.IMPORTANCE_DEFAULT));
		}
		JobScheduler jobs =
			context.getSystemService(JobScheduler.class);
		if (jobs == null) {
			return;
		}
		ComponentName owner = new ComponentName(context,
			LabAndroidNotificationService.class);
		// Every 15 minutes on any network, kept across reboots; it is checked first so that
		// repeated calls do not restart its schedule.
		if (jobs.getPendingJob(PERIODIC) == null) {
			jobs.schedule(new JobInfo.Builder(PERIODIC, owner)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setPeriodic(15 * 60 * 1000L)
				.setPersisted(true)
				.build());
		}
		// Runs after at least 0.5 s and at most 8 s, replacing any pending job with this id.
		jobs.schedule(new JobInfo.Builder(IMMEDIATE, owner)
			.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
			.setMinimumLatency(500L)
			.setOverrideDeadline(8000L)
			.build());
	}

	// Monotonic tokens decide freshness without wall-clock ordering. Success
	// requires an equal per-instance SharedPreferences.commit, so older or
	// unpersisted work cannot derive success from a newer commit.
	public static long beginRead(Context context, String instance) {
		// Tokens start at 1, so 0 never matches an entry and later calls with it do nothing.
		if (!isUuid(instance)) return 0L;
		long token = NEXT_READ.incrementAndGet();
		READS.put(token, new Read(instance));
		return token;
	}

	public static void accept(Context context, String instance, String body,
		long token) {
		// Fire-and-forget; callers poll readResult for the outcome.
		enqueue(context, instance, body, token);
	}

	// Returns 0 while pending, -1 when failed or stale, 1 when saved and 2
	// when accepted but not fully saved.
	public static int readResult(Context context, String instance, long token) {
		Read read = READS.get(token);
		// Also -1 once a newer token is accepted: if token 3 saved with result 1 and token 5 is
		// then accepted, readResult for token 3 becomes -1.
		if (read == null || read.cancelled ||
			!read.instance.equals(instance) || token < acceptedRead) return -1;
		return read.result;
	}

	public static void releaseRead(Context context, String instance,
		long token) {
		Read read = READS.get(token);
		// Only the matching instance can cancel; setting cancelled also stops a task that is
		// already queued.
		if (read != null && read.instance.equals(instance)) {
			read.cancelled = true;
			READS.remove(token, read);
		}
	}

	static void acceptAndWait(Context context, String instance, String body,
		long token) throws Exception {
		Future<?> work = enqueue(context, instance, body, token);
		// Waits at most 10 s; a TimeoutException propagates while the task keeps running.
		if (work != null) work.get(10, TimeUnit.SECONDS);
	}

	private static Future<?> enqueue(Context context, String instance,
		String body, long token) {
		Read read = READS.get(token);
		if (read == null || read.cancelled ||
			!read.instance.equals(instance) ||
			!read.queued.compareAndSet(false, true)) return null;
		try {
			return DISK.submit(() -> {
				boolean accepted = false;
				try {
					// A token not newer than acceptedRead returns with result 0, and the finally
					// block turns that into -1.
					if (read.cancelled || READS.get(token) != read ||
						token <= acceptedRead) return;
					// Validate off the UI thread; persist only from this same
					// executor so a newer accepted token cannot be overwritten.
					JSONObject root = validate(body, instance);
					SharedPreferences prefs = prefs(context);
					// Checked again after validation, because releaseRead or a new initialize may
					// have run meanwhile.
					if (read.cancelled || READS.get(token) != read ||
						token <= acceptedRead ||
						!instance.equals(prefs.getString("instance", ""))) {
						return;
					}
					// Set before saving, so from here on readResult reports -1 for every older
					// token.
					acceptedRead = token;
					accepted = true;
					read.result = saveAndNotify(context, prefs, read, token,
						root) ? 1 : 2;
				} catch (Exception ignored) {
					// An exception after acceptance counts as 2 and one before counts as -1.
					if (read.result == 0) {
						read.result = accepted ? 2 : -1;
					}
				} finally {
					// Covers the early returns, which leave result at 0.
					if (read.result == 0) read.result = accepted ? 2 : -1;
				}
			});
		} catch (RuntimeException ignored) {
			// A refused submission counts as failure.
			read.result = -1;
			return null;
		}
	}

	private static boolean current(SharedPreferences prefs, Read read,
		long token) {
		// A read stays current only while it is not cancelled, is still registered, is the latest
		// accepted token and its instance is still the stored one.
		return !read.cancelled && READS.get(token) == read &&
			token == acceptedRead &&
			read.instance.equals(prefs.getString("instance", ""));
	}

	private static boolean saveAndNotify(Context context,
		SharedPreferences prefs, Read read, long token, JSONObject root)
		throws Exception {
		// A false return becomes result 2, because the token was already accepted.
		if (!current(prefs, read, token)) {
			return false;
		}
		// commit is synchronous, so true means the config reached storage.
		if (!prefs.edit()
			.putString("config/" + binding(read.instance),
				root.toString())
			.commit()) {
			return false;
		}
		// Once the commit has succeeded, losing currency skips notifications but still counts as
		// saved.
		if (!current(prefs, read, token)) return true;
		boolean canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
			context.checkSelfPermission(
				Manifest.permission.POST_NOTIFICATIONS) ==
				PackageManager.PERMISSION_GRANTED;
		if (!canNotify) return true;
		JSONObject notice = root.optJSONObject("notification");
		if (notice != null) {
			show(context, prefs, read, token,
				notice.getString("id"),
				notice.getString("title"), notice.getString("body"),
				target(notice.getString("url")));
		}
		JSONObject update = root.getJSONObject("update");
		// The id "update-<minVersionCode>" (e.g. "update-42") makes each minimum version notify at
		// most once.
		if (update.getBoolean("required") &&
			version(context) < update.getInt("minVersionCode")) {
			show(context, prefs, read, token,
				"update-" + update.getInt("minVersionCode"),
				update.getString("title"), update.getString("message"),
				"home");
		}
		return true;
	}

	private static void show(Context context, SharedPreferences prefs,
		Read read, long token, String id, String title, String text,
		String target) {
		if (!current(prefs, read, token)) return;
		String instance = read.instance;
		String key = "sent/" + binding(instance) + "/" + id;
		// The sent flag dedupes per instance and id across reads.
		if (prefs.getBoolean(key, false)) return;
		NotificationManager notifications =
			context.getSystemService(NotificationManager.class);
		if (notifications == null || !notifications.areNotificationsEnabled()) {
			return;
		}
		Intent tap = new Intent(context, LabNotificationTap.class)
			.putExtra("instance", instance).putExtra("target", target);
		// The request code comes from the key, so distinct notices get their own PendingIntent;
		// FLAG_UPDATE_CURRENT refreshes the extras for a repeated key.
		PendingIntent pending = PendingIntent.getActivity(context,
			key.hashCode(), tap, PendingIntent.FLAG_IMMUTABLE |
				PendingIntent.FLAG_UPDATE_CURRENT);
		int icon = context.getResources().getIdentifier(
			"notification_crown", "drawable", context.getPackageName());
		// Without the drawable nothing is posted and the id stays unmarked, so a later read tries
		// again.
		if (icon == 0) {
			return;
		}
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
			? new Notification.Builder(context, CHANNEL)
			: new Notification.Builder(context);
		builder.setSmallIcon(icon).setContentTitle(title)
			.setContentText(text)
			.setStyle(new Notification.BigTextStyle().bigText(text))
			.setContentIntent(pending).setAutoCancel(true)
			.setColor(0xFF7A183D)
			.setVisibility(Notification.VISIBILITY_PRIVATE);
		// Checked again right before posting, because releaseRead may run on another thread.
		if (!current(prefs, read, token)) return;
		notifications.notify(key.hashCode(), builder.build());
		// Mark as sent only while this read is still current.
		if (current(prefs, read, token)) {
			prefs.edit().putBoolean(key, true).commit();
		}
	}

	static void queueTarget(Context context, String instance, String target) {
		// Only the four known targets are stored, and only for the currently stored instance.
		if (!isUuid(instance) || target == null ||
			!target.matches("home|shop|rewards|support")) {
			return;
		}
		synchronized (TAP_LOCK) {
			SharedPreferences prefs = prefs(context);
			if (instance.equals(prefs.getString("instance", ""))) {
				prefs.edit().putString("tap/" + instance, target).apply();
			}
		}
	}

	public static String takeTarget(Context context, String instance) {
		synchronized (TAP_LOCK) {
			SharedPreferences prefs = prefs(context);
			String value = prefs.getString("tap/" + instance, null);
			if (value != null) {
				// The value is removed even when it fails the pattern check, so each stored target
				// is returned at most once.
				prefs.edit().remove("tap/" + instance).apply();
			}
			return value != null && value.matches(
				"home|shop|rewards|support") ? value : null;
		}
	}

	public static void requestPermission(Activity activity) {
		SharedPreferences prefs = prefs(activity);
		// The prompt is shown at most once; the flag is set before the request, so a denial is
		// never asked again.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
			prefs.getBoolean("permissionAsked", false)) {
			return;
		}
		prefs.edit().putBoolean("permissionAsked", true).apply();
		activity.runOnUiThread(() -> activity.requestPermissions(
			new String[] {Manifest.permission.POST_NOTIFICATIONS}, 4821));
	}

	/**
	 * With these literals the direct branch is skipped and the Myket scheme and package are used;
	 * the return is true even if neither launch succeeds, since launching happens later on the UI
	 * thread.
	 */
	public static boolean openUpdate(Activity activity) {
		if ("direct".equals("myket")) {
			return LabApkUpdate.open(activity);
		}
		String scheme = "bazaar".equals("myket") ? "bazaar" : "myket";
		String packageName = "bazaar".equals("myket") ?
			"com.farsitel.bazaar" : "ir.mservices.market";
		// Store launches run on the UI thread.
		activity.runOnUiThread(() -> {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(scheme + "://details?id="
						+ "com.belretia.app")).setPackage(packageName));
			} catch (RuntimeException ignored) {
				// Fall back to the store web page.
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(updateUrl()))
						.addCategory(Intent.CATEGORY_BROWSABLE));
				} catch (RuntimeException ignoredAgain) {
					// Nothing can open the update; stay inert.
				}
			}
		});
		return true;
	}

	/**
	 * Closes raw through try-with-resources and decodes as UTF-8; the size check runs before each
	 * chunk is written, so 65537 total bytes throw.
	 */
	static String read(InputStream raw) throws Exception {
		try (InputStream input = raw;
			ByteArrayOutputStream output =
				new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			int count;
			int total = 0;
			while ((count = input.read(buffer)) != -1) {
				total += count;
				if (total > 65536) throw new IOException("Response limit");
				output.write(buffer, 0, count);
			}
			return output.toString("UTF-8");
		}
	}
}
