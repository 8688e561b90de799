/*
 * Drives LabAndroidControl through Robolectric with the stubs' game, job runner and local HTTPS
 * config server. It covers job scheduling on initialize, the sync job's fetch and posting, config
 * validation, the game's token-based hand-in, strict time and target parsing, notice taps, the
 * update link and the one-time permission request. Tests share the sample config and the fixed
 * instance id, and a test that fetches keeps the server up only inside its try block.
 */
package com.belretia.unitylab;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.UnityGame.INSTANCE;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.ConfigServer;
import stubs.UnityGame;

@RunWith(RobolectricTestRunner.class)
public class LabAndroidControlTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Reads relative to the working directory, so tests must run from the project root; each call
	 * builds a new object that a test may change freely.
	 */
	static JSONObject sample() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/config.json")), UTF_8));
	}

	private List<Notification> posted() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	private Notification posted(String title) {
		for (Notification notice : posted()) {
			if (title.equals(notice.extras.getString(Notification.EXTRA_TITLE))) return notice;
		}
		return null;
	}

	/**
	 * Takes a token, hands the body in with it, then polls readResult every 20 ms until it leaves
	 * 0 or 200 polls pass, returning 0 on timeout. In these tests 1 means the body was saved and
	 * -1 means it was refused or its token was stale.
	 */
	private int handIn(String body) throws Exception {
		long token = LabAndroidControl.beginRead(app, INSTANCE);
		LabAndroidControl.accept(app, INSTANCE, body, token);
		int result;
		for (int i = 0; (result = LabAndroidControl.readResult(app, INSTANCE, token)) == 0 && i < 200; i++) {
			Thread.sleep(20);
		}
		return result;
	}

	@Test public void initializeStoresInstanceAndSchedulesJobs() throws Exception {
		JobScheduler jobs = app.getSystemService(JobScheduler.class);
		// A malformed instance id schedules no job at all.
		LabAndroidControl.initialize(app, "not-an-instance");
		assertTrue(jobs.getAllPendingJobs().isEmpty());

		LabAndroidControl.initialize(app, INSTANCE);
		assertEquals(INSTANCE, LabAndroidControl.lastInstance(app));
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(LabAndroidControl.CHANNEL));
		JobInfo periodic = jobs.getPendingJob(LabAndroidControl.PERIODIC);
		assertTrue(periodic.isPeriodic() && periodic.isPersisted());
		assertEquals(15 * 60 * 1000L, periodic.getIntervalMillis());
		assertNotNull(jobs.getPendingJob(LabAndroidControl.IMMEDIATE));
		// A second initialize leaves the same pending periodic JobInfo in place, so relaunching
		// the game does not reschedule it.
		LabAndroidControl.initialize(app, INSTANCE);
		assertSame(periodic, jobs.getPendingJob(LabAndroidControl.PERIODIC));
		// JobScheduler runs only a service that the manifest declares with this permission.
		assertEquals("android.permission.BIND_JOB_SERVICE", app.getPackageManager()
			.getServiceInfo(periodic.getService(), 0).permission);
	}

	@Test public void fetchSavesThenPostsEachNoticeOnceWhenAllowed() throws Exception {
		String body = sample().toString();
		LabAndroidControl.initialize(app, INSTANCE);
		try (ConfigServer server = new ConfigServer(200, body)) {
			UnityGame.runJob();
			assertEquals("/api/android/config?channel=myket&versionCode=1", server.take().getTarget());
			assertEquals(body, LabAndroidControl.cached(app, INSTANCE));
			// Without the notification permission the body is still cached, but nothing is posted.
			assertTrue(posted().isEmpty());

			shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
			// Two runs with the permission give exactly two notices, the sale and the update, so
			// the second run reposts neither.
			UnityGame.runJob();
			UnityGame.runJob();
			assertEquals(2, posted().size());
			assertEquals("Card backs are half price today.", posted("Shop sale").extras.getString(Notification.EXTRA_TEXT));
			assertEquals("Version 1.1 is ready in Myket.", posted("New version").extras.getString(Notification.EXTRA_TEXT));

			JSONObject newer = sample();
			newer.getJSONObject("update").put("latestVersionName", "1.2");
			// A 500 reply, even one carrying a newer body, leaves the cached body unchanged.
			server.reply(500, newer.toString());
			UnityGame.runJob();
			assertEquals(body, LabAndroidControl.cached(app, INSTANCE));
		}
	}

	@Test public void validateRefusesWrongEnvelopesAndDropsBadNotices() throws Exception {
		// Each value is parsed through a one-field object, so 2 becomes a number and the quoted
		// texts become strings; each of these replacements makes validate throw for the sample.
		String[][] refused = {
			{"schemaVersion", "2"}, {"lab", "\"unity-native-control-v1\""}, {"instanceId", "\"" + INSTANCE + "\""},
			{"update", "{\"channel\":\"bazaar\"}"}};
		for (String[] change : refused) {
			JSONObject root = sample().put(change[0], new JSONObject("{\"v\":" + change[1] + "}").get("v"));
			assertThrows(change[0], Exception.class, () -> LabAndroidControl.validate(root.toString(), INSTANCE));
		}
		assertThrows(Exception.class, () -> LabAndroidControl.validate(sample().toString(), "00000000-0000-0000-0000-000000000000"));
		// A store url on another host, or an update marked required, rejects the whole config.
		for (String[] change : new String[][] {{"url", "https://cafebazaar.ir/app/com.belretia.app"}, {"required", "true"}}) {
			JSONObject root = sample();
			root.getJSONObject("update").put(change[0], change[1]);
			assertThrows(change[0], Exception.class, () -> LabAndroidControl.validate(root.toString(), INSTANCE));
		}
		// A bad notice is dropped on its own: an unlisted url target, a sentAt without the T and Z
		// form, or this expiresAt. validate still returns the update.
		for (String[] change : new String[][] {{"url", "https://cardgame.example/admin"}, {"sentAt", "2026-01-01 00:00:00"}, {"expiresAt", "2026-01-02T00:00:00Z"}}) {
			JSONObject root = sample();
			root.getJSONObject("notification").put(change[0], change[1]);
			JSONObject valid = LabAndroidControl.validate(root.toString(), INSTANCE);
			assertFalse(change[0], valid.has("notification"));
			assertTrue(valid.has("update"));
		}
		// number rejects zero, a fraction and a numeric string.
		for (String number : new String[] {"0", "1.5", "\"1\""}) {
			assertThrows(number, Exception.class, () -> LabAndroidControl.number(new JSONObject("{\"n\":" + number + "}"), "n"));
		}
		// read takes up to 65536 bytes; one byte more throws instead of truncating.
		assertEquals(65536, LabAndroidControl.read(new ByteArrayInputStream(new byte[65536])).length());
		assertThrows(Exception.class, () -> LabAndroidControl.read(new ByteArrayInputStream(new byte[65537])));
	}

	@Test public void handInReportsSavedStaleFailedAndReleased() throws Exception {
		LabAndroidControl.initialize(app, INSTANCE);
		String body = sample().toString();
		// This token is taken before the successful hand-in's token, and once that newer hand-in
		// saves, it reads -1 as stale.
		long older = LabAndroidControl.beginRead(app, INSTANCE);
		assertEquals(1, handIn(body));
		assertEquals(body, LabAndroidControl.cached(app, INSTANCE));
		assertEquals(-1, LabAndroidControl.readResult(app, INSTANCE, older));
		assertEquals(-1, handIn("{\"schemaVersion\":1}"));

		long token = LabAndroidControl.beginRead(app, INSTANCE);
		// A released token is stale too: accept after release saves nothing and readResult reports
		// -1.
		LabAndroidControl.releaseRead(app, INSTANCE, token);
		LabAndroidControl.accept(app, INSTANCE, body, token);
		assertEquals(-1, LabAndroidControl.readResult(app, INSTANCE, token));
	}

	@Test public void timesAndTargetsAreStrict() throws Exception {
		// The millisecond form gives the same instant plus exactly 250 ms.
		assertEquals(1797415200000L, LabControlTime.parse("2026-12-16T10:00:00Z"));
		assertEquals(1797415200250L, LabControlTime.parse("2026-12-16T10:00:00.250Z"));
		// In order, these are refused for a missing Z, month 13 under non-lenient parsing, two
		// millisecond digits, and trailing text after a full match.
		for (String bad : new String[] {"2026-12-16T10:00:00", "2026-13-16T10:00:00Z", "2026-12-16T10:00:00.25Z", "2026-12-16T10:00:00Zjunk"}) {
			assertThrows(bad, Exception.class, () -> LabControlTime.parse(bad));
		}
		assertEquals("shop", LabEndpointConfig.target("https://cardgame.example/shop"));
		// In order, these are refused for the http scheme, a host that only begins with the
		// origin's name, a trailing slash, a query, and an unlisted target.
		for (String bad : new String[] {"http://cardgame.example/shop", "https://cardgame.example.evil/shop", "https://cardgame.example/shop/", "https://cardgame.example/shop?x=1", "https://cardgame.example/admin"}) {
			assertNull(bad, LabEndpointConfig.target(bad));
		}
	}

	@Test public void tapQueuesTargetOnceAndOpensGame() throws Exception {
		UnityGame.launch();
		LabAndroidControl.initialize(app, INSTANCE);
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		try (ConfigServer server = new ConfigServer(200, sample().toString())) {
			UnityGame.runJob();
		}
		// With activity checks on, startActivity fails unless some activity resolves, so the
		// launch intent built from the package must resolve to Player.
		shadowOf(app).checkActivities(true);
		Intent opened = UnityGame.tap(posted("Shop sale"));
		assertEquals(UnityGame.Player.class.getName(), opened.getComponent().getClassName());
		// The tap queues the target once: the first take returns it and the next returns null.
		assertEquals("shop", LabAndroidControl.takeTarget(app, INSTANCE));
		assertNull(LabAndroidControl.takeTarget(app, INSTANCE));

		String other = "00000000-0000-0000-0000-000000000000";
		// An unlisted target, or a listed target for another instance, is not queued, and the tap
		// activity still finishes.
		for (String[] extras : new String[][] {{INSTANCE, "admin"}, {other, "shop"}}) {
			LabNotificationTap tap = Robolectric.buildActivity(LabNotificationTap.class, new Intent()
				.putExtra("instance", extras[0]).putExtra("target", extras[1])).create().get();
			assertTrue(tap.isFinishing());
			assertNull(LabAndroidControl.takeTarget(app, extras[0]));
		}
	}

	@Test public void openUpdateStartsStoreElseWebPage() {
		Activity game = UnityGame.launch();
		assertTrue(LabAndroidControl.openUpdate(game));
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals("myket://details?id=com.belretia.app", store.getDataString());
		assertEquals("ir.mservices.market", store.getPackage());

		// From here the store intent no longer resolves to any activity, so openUpdate falls back
		// to the store's web page.
		shadowOf(app).checkActivities(true);
		// The browser is registered for exactly the intent the fallback builds, browsable category
		// included, or the start would fail.
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(LabAndroidControl.updateUrl())).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.browser", "org.browser.Main"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		LabAndroidControl.openUpdate(game);
		assertEquals("https://myket.ir/app/com.belretia.app", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test public void requestPermissionAsksOnce() {
		Activity game = UnityGame.launch();
		LabAndroidControl.requestPermission(game);
		ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
		assertEquals(4821, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
		// Left denied: the game's next launch asks nothing.
		Activity relaunched = UnityGame.launch();
		LabAndroidControl.requestPermission(relaunched);
		assertNull(shadowOf(relaunched).getLastRequestedPermission());
	}
}
