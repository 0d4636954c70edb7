/*
 * Fills the query screen's name and ID fields, clicks query and reads the outcome from toasts and
 * the reception text, against the Reader rule's local service. The cases are a known record, an
 * unknown ID, an empty name, a request held and then dropped, and a destroyed screen. No card is
 * put on the reader in any of them.
 */
package com.belvolix.hxreaderid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QueryActivityTest {
	@Rule
	public Reader reader = new Reader();

	private QueryActivity query(String name, String id) throws Exception {
		QueryActivity activity = Robolectric.buildActivity(QueryActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editText_xingming)).setText(name);
		((EditText) activity.findViewById(R.id.editText_haoma)).setText(id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Counting toasts first lets the wait end on this click's own toast even when an earlier
		// query in the same test already showed one, as in the test that runs two queries.
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(R.id.btn_query).performClick();
		Reader.await(() -> ShadowToast.shownToastCount() > toasts);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	@Test
	public void findsAKnownPerson() throws Exception {
		QueryActivity activity = query("王明", "110101199001010000");
		assertEquals("[查询成功]", ShadowToast.getTextOfLatestToast());
		String text = ((EditText) activity.findViewById(R.id.EditTextReception)).getText().toString();
		assertTrue(text, text.contains("性别：1\n民族：01\n出生日期：19900101\n"));
		assertTrue(text, text.contains("居住地址：北京市东城区示例街1号\n签发机关：北京市公安局东城分局\n有效期限：2014.09.16－2034.09.16\n手机号码：13800000000\n"));
	}

	@Test
	public void refusesAnUnknownPersonOrAMissingName() throws Exception {
		query("王明", "110101199001019999");
		assertEquals("[查询失败]\n未找到该人员", ShadowToast.getTextOfLatestToast());
		query("", "110101199001010000");
		assertEquals("请输入姓名，再查询", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void staysResponsiveAndReportsAFailedCall() throws Exception {
		// hold stops the service and listens on its port without answering, so the query waits.
		reader.hold();
		QueryActivity activity = Robolectric.buildActivity(QueryActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editText_xingming)).setText("王明");
		((EditText) activity.findViewById(R.id.editText_haoma)).setText("110101199001010000");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long start = System.currentTimeMillis();
		activity.findViewById(R.id.btn_query).performClick();
		// The click must return within 2 s although the request is stuck, so the call cannot run
		// on the UI thread.
		assertTrue(System.currentTimeMillis() - start < 2000);
		// drop closes the listener unanswered; the app's call then fails, and the toast begins
		// with the java.net exception's class name.
		reader.drop();
		Reader.await(() -> ShadowToast.shownToastCount() > 0);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("[查询失败]\njava.net."));
	}

	@Test
	public void stopsTheDisplayTimerWhenDestroyed() {
		ActivityController<QueryActivity> controller = Robolectric.buildActivity(QueryActivity.class).setup();
		EditText shown = (EditText) controller.get().findViewById(R.id.EditTextReception);
		// After destroy, two seconds of main-looper time pass; text set afterwards must survive,
		// so no repeating task may still write the reception field.
		controller.destroy();
		shown.setText("kept");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("kept", shown.getText().toString());
	}
}
