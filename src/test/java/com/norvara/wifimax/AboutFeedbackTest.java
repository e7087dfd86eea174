/*
 * Robolectric tests for the About and Feedback screens: how each screen is entered and left, and
 * the length limits the feedback form applies before it accepts a submission.
 */
package com.norvara.wifimax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutFeedbackTest {

	/**
	 * Pops the next intent the activity started and checks its target class. If nothing was
	 * started, the intent is null and the test fails here.
	 */
	private static Intent assertOpens(Activity from, Class<? extends Activity> to) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Each call builds a fresh FeedbackActivity, so earlier submissions leave no state in the
	 * form.
	 */
	private static FeedbackActivity submit(String email, String content) {
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.feedback_email)).setText(email);
		((EditText) activity.findViewById(R.id.feedback_content)).setText(content);
		activity.findViewById(R.id.btn_feedback).performClick();
		return activity;
	}

	private static void assertReturnsToAbout(FeedbackActivity activity) {
		assertOpens(activity, AboutActivity.class);
		// Leaving Feedback must both start About and finish the Feedback screen itself.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutIconOpensAboutWhoseEntryOpensFeedback() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_about).performClick();
		Intent intent = assertOpens(main, AboutActivity.class);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		about.findViewById(R.id.btn_about_feedback).performClick();
		assertOpens(about, FeedbackActivity.class);
		assertTrue(about.isFinishing());

		// The first About is finishing after the feedback click, so a second one is built from the
		// same intent to test the return icon.
		about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		about.findViewById(R.id.btn_return).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void feedbackNeedsAContactOfEightAndAContentOfTen() {
		// The contact is 7 characters and fails. The content, at 11 characters, would pass on its
		// own.
		FeedbackActivity activity = submit("a@b.com", "这个应用很好用谢谢你们");
		assertEquals("联系方式不完整！", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// An 8-character contact passes, but 9 content characters fail, one short of the limit.
		activity = submit("ab@c.com", "这个应用很好用谢谢");
		assertEquals("反馈内容至少10个字以上！", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// Exactly 10 content characters are accepted, so both limits include the boundary value.
		activity = submit("ab@c.com", "这个应用很好用谢谢你");
		assertEquals("已提交成功，我们会尽快与您联系！", ShadowToast.getTextOfLatestToast());
		assertReturnsToAbout(activity);
	}

	@Test
	public void feedbackReturnIconAndBackGoToAbout() {
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		activity.findViewById(R.id.btn_return).performClick();
		assertReturnsToAbout(activity);

		activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		activity.onBackPressed();
		assertReturnsToAbout(activity);
	}
}
