/*
 * Builds a title-less About screen: the return icon finishes it, the version line is filled from
 * the installed package, and the feedback button starts FeedbackActivity and then finishes this
 * screen, so About does not stay underneath it.
 */
package com.norvara.wifimax;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the app's name and version; the way into FeedbackActivity, which returns here.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This call must come before setContentView, because Android refuses window features
		// requested after content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);

		ImageView btnReturn = (ImageView) findViewById(R.id.btn_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});

		// If the package lookup throws, the exception is dropped and the version line keeps the
		// layout's own text.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			((TextView) findViewById(R.id.about_version)).setText("版本 "
					+ pInfo.versionName);
		} catch (Exception e) {
		}

		Button btnFeedback = (Button) findViewById(R.id.btn_about_feedback);
		btnFeedback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AboutActivity.this, FeedbackActivity.class);
				AboutActivity.this.startActivity(intent);
				// The tests check that this screen is finishing. FeedbackActivity later starts a
				// new AboutActivity instead of falling back to this one.
				AboutActivity.this.finish();
			}
		});
	}
}
