/*
 * Robolectric tests for the main screen, driven through its launcher intent and shadowed system
 * services. They cover the views it builds, the periodic signal readings with the status and
 * meters they set, the offline dialog, the on/off switch stored in SharedPrefs, sharing, the
 * notification shown while in the background, and ArcProgressBar's limits.
 */
package com.norvara.wifimax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvara.common.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the manifest's launcher activity, as the launcher does. */
	private static ActivityController<MainActivity> launch() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// Fails if the manifest's launcher is any activity other than MainActivity.
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	/** Waits for the Timer's reading and runs what it posted to the UI thread. */
	private static void tick(long millis) throws InterruptedException {
		// The readings come from a Timer on a background thread, so only real elapsed time lets it
		// fire. idle() then runs the UI updates it posted.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String status(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.running_step)).getText().toString();
	}

	private static int level(MainActivity activity, int id) {
		return ((ProgressBar) activity.findViewById(id)).getProgress();
	}

	@Test
	public void startShowsTheEnhancerScreen() {
		MainActivity activity = launch().get();
		assertTrue(activity.findViewById(R.id.progressbar) instanceof ArcProgressBar);
		assertTrue(activity.findViewById(R.id.clevel_progress) instanceof NumProgressBar);
		assertTrue(activity.findViewById(R.id.alevel_progress) instanceof NumProgressBar);
		for (int id : new int[] { R.id.btn_share, R.id.btn_wifi_list, R.id.btn_wifi_detail,
				R.id.id_close, R.id.btn_about, R.id.app_switch }) {
			assertNotNull(activity.findViewById(id));
		}
		// The PopupMenu serves only as a source of an empty Menu to pass to onCreateOptionsMenu.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.btn_about)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Drawing the whole view tree into a 480 x 800 bitmap runs every onDraw, including those
		// of the custom bars, and the test fails on any exception they throw.
		activity.getWindow().getDecorView().draw(new Canvas(bitmap));
	}

	@Test
	public void tickerMovesTheMeterWithTheSignal() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setRssi(-40);
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		MainActivity activity = launch().get();
		// One reading is awaited before the screen is checked.
		tick(700);
		// Level 60: the C bar 41 to 50, the A bar 70 to 79, the arc 0 to 29 of 100.
		assertTrue(status(activity), status(activity).matches("启动中 ([0-9]|1[0-9]|2[0-9]) %"));
		int c = level(activity, R.id.clevel_progress), a = level(activity, R.id.alevel_progress);
		// The bars are checked against inclusive ranges ten wide, not exact values.
		assertTrue("clevel " + c, c >= 41 && c <= 50);
		assertTrue("alevel " + a, a >= 70 && a <= 79);
		assertEquals(100, ((ArcProgressBar) activity.findViewById(R.id.progressbar)).getMax());
		assertTrue(ShadowToast.showedToast("正在运行,请稍等!"));
	}

	@Test
	public void offlineStartAsksForWifiSettingsAndTheMeterShowsNoNetwork() throws Exception {
		// A null active network is how the shadow reports having no connection at all.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		MainActivity activity = launch().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络状态", shadowOf(dialog).getTitle());
		assertEquals("无法访问网络,请检查!", shadowOf(dialog).getMessage());
		// The dialog must use an ordinary application window, not a system overlay window type.
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, dialog.getWindow().getAttributes().type);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dialog button clicks are delivered as a message on the main looper, so the looper is
		// idled before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		tick(700);
		// Even offline, the readings keep coming and report the invalid network, with the A bar at
		// 0.
		assertEquals("网络无效!", status(activity));
		assertEquals(0, level(activity, R.id.alevel_progress));
	}

	@Test
	public void switchFlipsTheStoredPreferenceOffAndOn() throws Exception {
		MainActivity activity = launch().get();
		ImageView appSwitch = (ImageView) activity.findViewById(R.id.app_switch);
		appSwitch.performClick();
		// The switch stores "off" under the key app_switch, and the next click stores "on".
		assertEquals("off", SharedPrefs.getString(activity, "app_switch", null));
		assertTrue(ShadowToast.showedToast("已关闭增强"));
		// getCreatedFromResId shows which selector resource the switch image was loaded from; the
		// off and on states use different ones.
		assertEquals(R.drawable.selector_app_switch, shadowOf(appSwitch.getDrawable()).getCreatedFromResId());
		tick(700);
		// With the switch off, the next reading shows the prompt to start instead of progress.
		assertEquals("点击按钮将启动增强!", status(activity));
		appSwitch.performClick();
		assertEquals("on", SharedPrefs.getString(activity, "app_switch", null));
		assertTrue(ShadowToast.showedToast("正在准备启动增强器..."));
		assertEquals(R.drawable.selector_app_switch_ok, shadowOf(appSwitch.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareOpensAChooserForTheText() {
		MainActivity activity = launch().get();
		activity.findViewById(R.id.btn_share).performClick();
		// Share wraps an ACTION_SEND intent in a chooser, so the plain-text intent is read from
		// the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("不必再担心网络太差了"));
	}

	@Test
	public void leavingShowsTheNotificationAndReturningCancelsIt() throws Exception {
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		activity.findViewById(R.id.btn_about).performClick();
		// Leaving because About was opened is not the close button, so the task stays in front.
		controller.pause().stop();
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		controller.restart().resume();
		activity.findViewById(R.id.id_close).performClick();
		// The close icon sends the task to the back and posts notification 0, whose tap intent
		// reopens MainActivity.
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals(activity.getString(R.string.notification_sub_title), shadowOf(notification).getContentText());
		assertEquals(R.drawable.ic_notify_top, notification.getSmallIcon().getResId());
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
		// Resuming cancels the notification, pressing back shows it again, and destroying the
		// activity cancels it for good.
		controller.pause().resume();
		assertEquals(0, shadowOf(manager).size());
		activity.onBackPressed();
		assertEquals(1, shadowOf(manager).size());
		controller.pause().stop().destroy();
		assertEquals(0, shadowOf(manager).size());
		// The signal readings stop with the screen.
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) activity.findViewById(R.id.running_step)).setText("");
		// The status is cleared and 2.5 s are allowed to pass, so any reading still scheduled
		// after destroy would overwrite the empty text.
		tick(2500);
		assertEquals("", status(activity));
	}

	@Test
	public void arcMaxStaysAtZeroOrAboveAndAnyMaxDraws() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		ArcProgressBar arc = new ArcProgressBar(app());
		// A new ArcProgressBar starts with a max of 100.
		assertEquals(100, arc.getMax());
		arc.setProgress(30);
		arc.draw(canvas);
		// A negative max is clamped to 0, and drawing with a max of 0 must still not throw.
		arc.setMax(-5);
		assertEquals(0, arc.getMax());
		arc.draw(canvas);
		// A positive max is kept as given.
		arc.setMax(50);
		assertEquals(50, arc.getMax());
	}
}
