package com.belretia.unitylab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a notice's tap. It queues the notice's target for the game, opens the game and closes
 * without showing anything.
 */
public final class LabNotificationTap extends Activity {
	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		Intent tap = getIntent();
		LabAndroidControl.queueTarget(this, tap.getStringExtra("instance"),
			tap.getStringExtra("target"));
		Intent game = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (game != null) {
			startActivity(game);
		}
		finish();
	}
}
