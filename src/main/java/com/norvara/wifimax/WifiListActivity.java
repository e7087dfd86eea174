/*
 * Requests a scan, then turns the scan results WifiManager already holds into text rows for a
 * ListView, showing a separate empty view when there are none.
 */
package com.norvara.wifimax;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the networks in WifiManager's scan results, one row each with its signal.
 */
public class WifiListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_list);

		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// startScan only requests a scan and returns at once, so the loop below reads results
		// cached from an earlier scan, not from this one.
		wifiManager.startScan();

		List<String> rows = new ArrayList<String>();
		for (ScanResult result : wifiManager.getScanResults()) {
			// A row looks like "HomeNet    信号 -45 dBm", with four spaces between the name and the
			// signal label.
			rows.add(result.SSID + "    信号 " + result.level + " dBm");
		}

		ListView listView = (ListView) findViewById(R.id.wifi_list);
		// ListView shows this view in place of the list whenever the adapter has no rows.
		listView.setEmptyView(findViewById(R.id.wifi_empty));
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, rows));
	}
}
