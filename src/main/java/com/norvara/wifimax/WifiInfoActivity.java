/*
 * Reads the current WiFi connection once in onCreate and writes its name, access point, IPv4
 * address, link speed, signal and MAC as labelled lines into a single TextView.
 */
package com.norvara.wifimax;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the current connection from WifiManager's connection info.
 */
public class WifiInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_info);

		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// The address is little-endian: the lowest byte is the first part.
		int ip = info.getIpAddress();
		// Each byte is masked after shifting, so a sign bit carried in by >> cannot leak into the
		// output. For example, 0x0700000A prints as 10.0.0.7.
		String text = "网络名称: " + info.getSSID()
				+ "\n接入点: " + info.getBSSID()
				+ "\nIP地址: " + (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
				+ ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF)
				+ "\n连接速度: " + info.getLinkSpeed() + " Mbps"
				+ "\n信号强度: " + info.getRssi() + " dBm"
				+ "\nMAC地址: " + info.getMacAddress();
		((TextView) findViewById(R.id.wifi_info)).setText(text);
	}
}
