/*
 * Tests the WiFi list and WiFi details screens by opening them from MainActivity's buttons and
 * feeding them scan results and connection info through the shadowed WifiManager.
 */
package com.norvara.wifimax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WifiScreensTest {

	private static ShadowWifiManager wifi() {
		// Every activity here gets the same WifiManager from the application, so values set on
		// this shadow are what the activities read.
		return shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
	}

	/** Clicks the main screen's button and starts the activity it asked for. */
	private static <T extends Activity> T open(int button, Class<T> expected) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// The started intent is passed on, so the activity sees exactly what MainActivity sent.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static ScanResult scanResult(String ssid, int level) {
		// ScanResult's public no-argument constructor and public fields allow building results
		// without a real scan.
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.level = level;
		return result;
	}

	@Test
	public void wifiListShowsEachScanResultOrSaysNoneWasFound() {
		wifi().setScanResults(Arrays.asList(scanResult("HomeNet", -45), scanResult("Cafe", -70)));
		WifiListActivity activity = open(R.id.btn_wifi_list, WifiListActivity.class);
		ListAdapter rows = ((ListView) activity.findViewById(R.id.wifi_list)).getAdapter();
		assertEquals(2, rows.getCount());
		// Rows keep the order of the scan results.
		assertEquals("HomeNet    信号 -45 dBm", rows.getItem(0));
		assertEquals("Cafe    信号 -70 dBm", rows.getItem(1));
		// With rows present, ListView hides the empty view.
		assertEquals(View.GONE, activity.findViewById(R.id.wifi_empty).getVisibility());

		// A new activity is opened because the list is built only once, in onCreate.
		wifi().setScanResults(Collections.<ScanResult>emptyList());
		activity = open(R.id.btn_wifi_list, WifiListActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_empty).getVisibility());
	}

	@Test
	public void wifiInfoShowsTheConnection() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setRssi(-48);
		shadowOf(info).setLinkSpeed(72);
		// The address is given as the bytes 10, 0, 0, 7, so the screen's little-endian decoding
		// must return them in that order.
		shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] { 10, 0, 0, 7 }));
		wifi().setConnectionInfo(info);
		WifiInfoActivity activity = open(R.id.btn_wifi_detail, WifiInfoActivity.class);
		String text = ((TextView) activity.findViewById(R.id.wifi_info)).getText().toString();
		// The checks use contains, so the BSSID and MAC lines, which are left unset, don't affect
		// the result.
		assertTrue(text, text.contains("HomeNet"));
		assertTrue(text, text.contains("IP地址: 10.0.0.7"));
		assertTrue(text, text.contains("连接速度: 72 Mbps"));
		assertTrue(text, text.contains("信号强度: -48 dBm"));
	}
}
