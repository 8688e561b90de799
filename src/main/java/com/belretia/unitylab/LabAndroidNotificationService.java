/*
 * Fetches the control document over HTTP on a background thread for both scheduled job ids and
 * hands the response body to LabAndroidControl. The static RUNNING flag allows one fetch at a time
 * across service instances. The thread registers a read token, downloads with 5 s timeouts and no
 * redirects, then waits on acceptAndWait. In the finally block it releases the token and
 * disconnects, then calls jobFinished unless onStopJob has already run. onStopJob cancels the read
 * and cuts the connection.
 */
package com.belretia.unitylab;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LabAndroidNotificationService extends JobService {
	private static final AtomicBoolean RUNNING = new AtomicBoolean();
	private volatile boolean stopped;
	private volatile HttpURLConnection connection;
	private volatile String readInstance;
	private volatile long readToken;

	@Override public boolean onStartJob(JobParameters job) {
		if (!RUNNING.compareAndSet(false, true)) {
			// Returning false tells the system that no work is running for this job.
			return false;
		}
		stopped = false;
		new Thread(() -> {
			try {
				String instance =
					LabAndroidControl.lastInstance(this);
				if (!LabAndroidControl.isUuid(instance)) {
					return;
				}
				readInstance = instance;
				readToken = LabAndroidControl.beginRead(this, instance);
				connection = (HttpURLConnection) new URL(
					LabAndroidControl.ORIGIN
						+ "/api/android/config?channel=myket"
						+ "&versionCode="
						+ LabAndroidControl.version(this))
					.openConnection();
				// A redirect is not followed, so a 3xx response fails the 200 check below.
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setRequestProperty("Accept", "application/json");
				// stopped is checked before the blocking response call; any non-200 response ends
				// quietly.
				if (stopped || connection.getResponseCode() != 200) {
					return;
				}
				String body = LabAndroidControl.read(
					connection.getInputStream());
				if (!stopped) {
					LabAndroidControl.acceptAndWait(this, instance, body,
						readToken);
				}
			} catch (Exception ignored) {
				// A failed fetch leaves the cached control unchanged.
			} finally {
				// If the thread returned before beginRead, readToken is still 0 and the release
				// matches nothing.
				LabAndroidControl.releaseRead(this, readInstance, readToken);
				HttpURLConnection active = connection;
				connection = null;
				if (active != null) {
					active.disconnect();
				}
				RUNNING.set(false);
				// After onStopJob the system has already ended the job, so jobFinished is skipped.
				if (!stopped) {
					jobFinished(job, false);
				}
			}
		}, "unity-test-notification").start();
		return true;
	}

	@Override public boolean onStopJob(JobParameters job) {
		stopped = true;
		LabAndroidControl.releaseRead(this, readInstance, readToken);
		HttpURLConnection active = connection;
		if (active != null) {
			active.disconnect();
		}
		// false asks the system not to reschedule this stopped run.
		return false;
	}
}
