/*
 * Drives the launcher activity the way a device would: it fakes a WiFi connection at -55 dBm and
 * starts the activity from the manifest's launch intent. Then, for 12 seconds, it samples the
 * status line and both NumProgressBar levels every 2 s, printing each new toast and dialog once.
 */
package com.norvara.wifimax;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part of a start, not a test: launches the manifest's launcher activity under
 * Robolectric, runs the main looper through a few timer ticks and prints what the screen shows.
 * Run by the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The device's WiFi connection.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setRssi(-55);
		// The shadowed WifiManager returns this info, so the activity reads a signal of -55 dBm.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		// The launcher class is looked up from the manifest, so the run follows whichever activity
		// the manifest names.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
				launcher).setup().get();
		// toasts and shown remember what was already printed, so each toast and each dialog
		// appears only once in the output.
		int toasts = 0;
		AlertDialog shown = null;
		for (int tick = 1; tick <= 6; tick++) {
			// The activity's readings arrive in real time from another thread, so the test really
			// waits. Idling the main looper afterwards runs whatever was posted to it.
			Thread.sleep(2000);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("[" + tick * 2 + " s] "
					+ ((TextView) activity.findViewById(R.id.running_step)).getText()
					+ " | C " + ((ProgressBar) activity.findViewById(R.id.clevel_progress)).getProgress()
					+ " | A " + ((ProgressBar) activity.findViewById(R.id.alevel_progress)).getProgress());
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The comparison is by identity. While no dialog has appeared, both values are null
			// and nothing is printed.
			if (dialog != shown) {
				shown = dialog;
				System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / "
						+ shadowOf(dialog).getMessage());
			}
		}
	}
}
