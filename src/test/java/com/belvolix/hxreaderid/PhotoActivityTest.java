/*
 * Drives the photo screen under Robolectric with the Reader rule's card and local service. With a
 * card, the test expects the request and success lines and a non-empty photo file named by the
 * card's id. With no card, it expects the prompt to read the card before submitting.
 */
package com.belvolix.hxreaderid;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
	@Rule
	public Reader reader = new Reader();

	@Test
	public void uploadsTheCardPhoto() throws Exception {
		reader.putCard();
		PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();
		EditText shown = (EditText) activity.findViewById(R.id.EditTextReception);
		activity.findViewById(R.id.btn_save).performClick();
		// await gives up silently after 40 s, so a missing line surfaces in the assertion below,
		// which prints the whole log.
		Reader.await(() -> shown.getText().toString().endsWith("[采集成功]\n"));
		String text = shown.getText().toString();
		assertTrue(text, text.endsWith("[采集请求]\n[采集成功]\n"));
		assertTrue(new File(reader.photos, "110101199001010000_SFZ.jpg").length() > 0);
	}

	@Test
	public void refusesWithoutACard() throws Exception {
		PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();
		EditText shown = (EditText) activity.findViewById(R.id.EditTextReception);
		activity.findViewById(R.id.btn_save).performClick();
		Reader.await(() -> shown.getText().toString().endsWith("再提交\n"));
		String text = shown.getText().toString();
		assertTrue(text, text.endsWith("请采集身份证信息，再提交\n"));
	}
}
