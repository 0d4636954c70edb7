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
		assertTrue(shown.getText().toString(), shown.getText().toString().endsWith("指纹: 无.\n[查询请求]\n[查询成功]\n"));
		activity.findViewById(R.id.btn_repeal).performClick();
		assertTrue(shown.getText().toString(), shown.getText().toString().endsWith("[撤销请求]\n[撤销成功]\n"));
		activity.findViewById(R.id.btn_repeal).performClick();
		assertTrue(shown.getText().toString(), shown.getText().toString().contains("[撤销请求]\n[撤销失败]\n"));
	}
}
