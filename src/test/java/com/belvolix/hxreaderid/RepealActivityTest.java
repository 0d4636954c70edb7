package com.belvolix.hxreaderid;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RepealActivityTest {
	@Rule
	public Reader reader = new Reader();

	@Test
	public void queriesThenRepealsOnce() throws Exception {
		reader.putCard();
		RepealActivity activity = Robolectric.buildActivity(RepealActivity.class).setup().get();
		EditText shown = (EditText) activity.findViewById(R.id.EditTextReception);
		activity.findViewById(R.id.btn_query).performClick();
		Reader.await(() -> shown.getText().toString().endsWith("[查询成功]\n"));
		assertTrue(shown.getText().toString(), shown.getText().toString().endsWith("指纹: 无.\n[查询请求]\n[查询成功]\n"));
		activity.findViewById(R.id.btn_repeal).performClick();
		Reader.await(() -> shown.getText().toString().endsWith("[撤销成功]\n"));
		assertTrue(shown.getText().toString(), shown.getText().toString().endsWith("[撤销请求]\n[撤销成功]\n"));
		activity.findViewById(R.id.btn_repeal).performClick();
		// contains rather than endsWith, as further lines may follow the failure line.
		Reader.await(() -> shown.getText().toString().contains("[撤销失败]\n"));
		assertTrue(shown.getText().toString(), shown.getText().toString().contains("[撤销请求]\n[撤销失败]\n"));
	}

	@Test
	public void readsANameWhoseCharactersHoldSpaceAndNulBytes() throws Exception {
		reader.putCard("张一");
		RepealActivity activity = Robolectric.buildActivity(RepealActivity.class).setup().get();
		EditText shown = (EditText) activity.findViewById(R.id.EditTextReception);
		activity.findViewById(R.id.btn_query).performClick();
		Reader.await(() -> shown.getText().toString().contains("[查询失败]"));
		assertTrue(shown.getText().toString(), shown.getText().toString().contains("\n姓名: 张一\n"));
	}

	@Test
	public void staysResponsiveAndLeavesALateReplyOut() throws Exception {
		reader.putCard();
		RepealActivity activity = Robolectric.buildActivity(RepealActivity.class).setup().get();
		EditText shown = (EditText) activity.findViewById(R.id.EditTextReception);
		reader.hold();
		long start = System.currentTimeMillis();
		activity.findViewById(R.id.btn_query).performClick();
		assertTrue(System.currentTimeMillis() - start < 2000);
		Reader.await(() -> shown.getText().toString().endsWith("[请求超时]\n"));
		// This answers the request that already timed out. The final check shows the repeal
		// request directly after the card dump, which proves 迟到的成功 was left out.
		reader.release("迟到的成功");
		Thread.sleep(500);
		reader.hold();
		activity.findViewById(R.id.btn_repeal).performClick();
		// The answer comes 1.5 s after the click, and the expected log has no timeout line before
		// 本次失败.
		Thread.sleep(1500);
		reader.release("本次失败");
		Reader.await(() -> shown.getText().toString().endsWith("本次失败\n"));
		assertTrue(shown.getText().toString(), shown.getText().toString().endsWith("指纹: 无.\n[撤销请求]\n[撤销失败]\n本次失败\n"));
	}
}
