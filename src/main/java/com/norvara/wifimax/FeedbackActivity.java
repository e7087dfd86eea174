/*
 * Feedback form screen. Each way out, the back key, the return icon and a successful submit,
 * starts AboutActivity and finishes this activity. Submitting checks only the lengths of the
 * contact and content fields and shows a short toast for the result.
 */
package com.norvara.wifimax;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class FeedbackActivity extends Activity {

	/**
	 * Back does not return to the previous screen on the stack; it opens AboutActivity explicitly
	 * and finishes this one.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(FeedbackActivity.this, AboutActivity.class);
		FeedbackActivity.this.startActivity(intent);
		FeedbackActivity.this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);

		ImageView btnReturn = (ImageView) findViewById(R.id.btn_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FeedbackActivity.this, AboutActivity.class);
				FeedbackActivity.this.startActivity(intent);
				FeedbackActivity.this.finish();
			}
		});

		Button btnFeedback = (Button) findViewById(R.id.btn_feedback);
		btnFeedback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// length() counts the characters of the field's text, so a contact entry of 7
					// characters is rejected. Contact is checked before content, so one click
					// shows at most one toast.
					if (((EditText) FeedbackActivity.this
							.findViewById(R.id.feedback_email)).length() < 8) {
						Toast.makeText(FeedbackActivity.this, "联系方式不完整！",
								Toast.LENGTH_SHORT).show();
					} else if (((EditText) FeedbackActivity.this
							.findViewById(R.id.feedback_content)).length() < 10) {
						Toast.makeText(FeedbackActivity.this, "反馈内容至少10个字以上！",
								Toast.LENGTH_SHORT).show();
					} else {
						// On success the activity shows a toast and leaves for AboutActivity; the
						// toast outlives the finished activity.
						Toast.makeText(FeedbackActivity.this,
								"已提交成功，我们会尽快与您联系！", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(FeedbackActivity.this,
								AboutActivity.class);
						FeedbackActivity.this.startActivity(intent);
						FeedbackActivity.this.finish();
					}
				} catch (Exception e) {

				}
			}
		});

	}
}
