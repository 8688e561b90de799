package com.belretia.unitylab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The direct channel's update: the APK is opened from the game's own server in a browser.
 */
final class LabApkUpdate {
	private LabApkUpdate() {}

	static boolean open(Activity activity) {
		activity.runOnUiThread(() -> {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(LabAndroidControl.updateUrl()))
					.addCategory(Intent.CATEGORY_BROWSABLE));
			} catch (RuntimeException ignored) {
				// Nothing can open the update; stay inert.
			}
		});
		return true;
	}
}
