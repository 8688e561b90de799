package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.belretia.unitylab.LabAdmissionVault;
import com.belretia.unitylab.LabAndroidControl;
import com.belretia.unitylab.LabAndroidNotificationService;
import com.belretia.unitylab.LabNotificationTap;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the Unity game that hosts the plug-in, and the project's start. Under Robolectric
 * (Android's host here) it plays Android's part and the game's, one step after the other, and prints
 * what the plug-in's code returned:
 * mvn -q test -Dtest=UnityGame [-Dconfig=FILE] [-Denvelope=TEXT]
 */
@RunWith(RobolectricTestRunner.class)
public final class UnityGame {
	public static final String INSTANCE = "234fc46d-89f5-4ca3-8619-88614d56ae64";

	/** Stands for the game's Unity activity, the package's launcher on a device. */
	public static final class Player extends Activity {}

	/** Registers the game's activity as the package's launcher and starts it. */
	public static Player launch() {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName player = new ComponentName(app, Player.class);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, launcher);
		return Robolectric.buildActivity(Player.class).setup().get();
	}

	/** Android's part: runs the sync job as JobScheduler does and waits for jobFinished. */
	public static void runJob() throws InterruptedException {
		LabAndroidNotificationService service =
			Robolectric.setupService(LabAndroidNotificationService.class);
		service.onStartJob(null);
		for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
			Thread.sleep(50);
		}
	}

	/** The user taps a notice: its intent is sent, and the activity it starts is created. */
	public static Intent tap(Notification notice) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		notice.contentIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(LabNotificationTap.class, started).create();
		// What the tap opened in turn.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String body = new String(Files.readAllBytes(Paths.get(
			System.getProperty("config", "stubs/config.json"))), UTF_8);
		String envelope = System.getProperty("envelope", "sample admission envelope");

		// 1. Android's part at process start, and the config server.
		AndroidKeyStore.install();
		try (ConfigServer server = new ConfigServer(200, body)) {
			// 2. The game's launch; the user grants the notification permission.
			Player game = launch();
			LabAndroidControl.initialize(game, INSTANCE);
			LabAndroidControl.requestPermission(game);
			ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
			System.out.println("asked: " + (asked == null ? "nothing"
				: asked.requestedPermissions[0] + " (request " + asked.requestCode + ")"));
			shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
			for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
				System.out.println("pending job " + job.getId() + (job.isPeriodic()
					? " every " + job.getIntervalMillis() / 60000 + " min" : " once")
					+ (job.isPersisted() ? ", persisted" : ""));
			}

			// 3. The OS runs the immediate job.
			runJob();
			System.out.println("cached: " + LabAndroidControl.cached(game, INSTANCE));
			for (Notification notice : shadowOf(app.getSystemService(NotificationManager.class))
				.getAllNotifications()) {
				String title = notice.extras.getString(Notification.EXTRA_TITLE);
				System.out.println("posted: " + title + ": "
					+ notice.extras.getString(Notification.EXTRA_TEXT));

				// 4. The user taps it; the game then takes the target.
				Intent opened = tap(notice);
				System.out.println("tapped " + title + ": target "
					+ LabAndroidControl.takeTarget(game, INSTANCE) + ", opened "
					+ (opened == null ? "nothing" : opened.getComponent().getClassName()));
			}

			// 5. The game's update button.
			LabAndroidControl.openUpdate(game);
			Intent update = shadowOf(app).getNextStartedActivity();
			System.out.println("update opens: " + update.getData() + " in " + update.getPackage());

			// 6. The game's vault.
			String admission = "admission-v1-" + "0123456789abcdef".repeat(4);
			try {
				LabAdmissionVault.write(game, admission, envelope);
				System.out.println("vault read: " + LabAdmissionVault.read(game, admission));
			} catch (Exception ex) {
				System.out.println("vault refused: " + ex.getMessage());
			}

			// 7. The game's own hand-in of the same body.
			long token = LabAndroidControl.beginRead(game, INSTANCE);
			LabAndroidControl.accept(game, INSTANCE, body, token);
			int result;
			while ((result = LabAndroidControl.readResult(game, INSTANCE, token)) == 0) {
				Thread.sleep(20);
			}
			System.out.println("hand-in result: " + result);
			LabAndroidControl.releaseRead(game, INSTANCE, token);
		}
	}
}
