/*
 * Tests UpdateChecker against a local UpdateServer. A reply naming a newer version either prompts
 * or, when forced, downloads at once, and the downloaded file must match the served bytes. An
 * equal version or an unusable reply shows no dialog.
 */
package com.norvara.wifimax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * 5000 bytes filled with each index cast to byte, so the pattern wraps every 256; for example,
	 * index 200 holds -56.
	 */
	private final byte[] release = new byte[5000];
	private HttpServer server;

	@After
	public void stopServer() {
		// server is null if check never got as far as starting it.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves a release, fetches the update info off the main thread and checks it on it. */
	private void check(int versionCode, int force) throws Exception {
		for (int i = 0; i < release.length; i++) {
			release[i] = (byte) i;
		}
		File apk = folder.newFile("app.apk");
		Files.write(apk.toPath(), release);
		// Port 0 lets the system pick a free port, and the URL below reads back the one it chose.
		server = UpdateServer.start(0, apk, versionCode, "2.0", force);
		// The checker is given a running MainActivity, on which its dialogs are shown.
		final UpdateChecker checker = new UpdateChecker(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Only the port comes from the server. The path matches the context UpdateServer answers
		// on.
		checker.updateUrl = "http://update.appserver.example:" + server.getAddress().getPort()
				+ "/com.norvara.wifimax/update.php?appversion=1";
		// A one-element array carries the reply out of the lambda, which can only capture
		// effectively final variables.
		final String[] reply = new String[1];
		// fetchUpdateInfo runs the network call on its own thread. join makes sure reply[0] is
		// written before checkUpdate reads it on this thread.
		Thread fetch = new Thread(() -> reply[0] = checker.fetchUpdateInfo());
		fetch.start();
		fetch.join();
		checker.checkUpdate(reply[0]);
	}

	/** Waits until the download thread has written the whole release. */
	private void assertDownloaded() throws Exception {
		// apkPath is a private static field, so it is read by reflection with a null target.
		Field apkPath = UpdateChecker.class.getDeclaredField("apkPath");
		apkPath.setAccessible(true);
		File file = new File((String) apkPath.get(null));
		// Polls every 100 ms for at most 100 rounds, about 10 s in all, stopping as soon as the
		// file is as long as the release.
		for (int i = 0; i < 100 && file.length() < release.length; i++) {
			Thread.sleep(100);
		}
		assertArrayEquals(release, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void newerVersionPromptsAndUpdateDownloadsTheRelease() throws Exception {
		// versionCode 2 is expected to count as newer than the app under test, and force 0 makes
		// the checker ask first.
		check(2, 0);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件版本更新", shadowOf(prompt).getTitle());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming starts the download. After the looper runs, the newest dialog is the one
		// holding the progress view.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progress));
		assertDownloaded();
	}

	@Test
	public void forcedUpdateDownloadsAtOnce() throws Exception {
		// With force 1 there is no prompt; the progress dialog and the download start straight
		// away.
		check(2, 1);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progress));
		assertDownloaded();
	}

	@Test
	public void noNewerVersionOrNoReplyShowsNothing() throws Exception {
		// versionCode 1 is expected to count as not newer, so no dialog appears.
		check(1, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		UpdateChecker checker = new UpdateChecker(Robolectric.buildActivity(MainActivity.class).setup().get());
		// An empty reply and a non-JSON reply must both be ignored, with no dialog and no
		// exception.
		checker.checkUpdate("");
		checker.checkUpdate("<html>not json</html>");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
