/*
 * Holds one static version check that callers consult before using API 11 drawing features.
 */
package com.norvara.common;

import android.os.Build;

public class DeviceCompat {

	/**
	 * True from API 11, where View.setLayerType and Canvas.isHardwareAccelerated exist.
	 */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

}
