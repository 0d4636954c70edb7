/*
 * Drives the authorization screen under Robolectric through its card read on start, a reader port
 * that will not open, and the submit button, checking every result through the text appended to
 * the reception box. The reader rule's putCard, hold and release are called before the steps whose
 * output they change. Each submit is followed by Reader.await on the expected ending before the
 * assertion reads the text.
 */
package com.belvolix.hxreaderid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import android_serialport_api.SerialPort;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {
	/**
	 * JUnit builds a new test instance, and so a new Reader, for each test; reportsNoCard leaves
	 * it without putCard.
	 */
	@Rule
	public Reader reader = new Reader();

	/** An app whose reader port cannot be opened. */
	public static class NoReader extends Application {
		@Override
		public SerialPort openSerialPort() {
			// A null port is the case the reader-will-not-open test expects to end in the
			// initialization-failure message.
			return null;
		}
	}

	/**
	 * Every check reads the box's whole text, so the assertions match with contains or endsWith
	 * rather than equality.
	 */
	private static String shown(AuthorizationActivity activity) {
		return ((EditText) activity.findViewById(R.id.EditTextReception)).getText().toString();
	}

	@Test
	public void readsTheCardOnStart() throws Exception {
		reader.putCard();
		AuthorizationActivity activity = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
		String text = shown(activity);
		assertTrue(text, text.contains("姓名: 王明\n"));
		assertTrue(text, text.contains("性别代码: 1\n"));
		assertTrue(text, text.contains("民族代码: 01\n"));
		assertTrue(text, text.contains("出生日期: 19900101\n"));
		assertTrue(text, text.contains("地址: 北京市东城区示例街1号"));
		assertTrue(text, text.contains("身份证号: 110101199001010000\n"));
		assertTrue(text, text.contains("签发机关: 北京市公安局东城分局\n"));
		// The validity line joins the start and end dates as year.month.day with a full-width
		// dash, so 20140916 and 20340916 give the string expected here.
		assertTrue(text, text.contains("有效日期: 2014.09.16－2034.09.16\n"));
		// The photo's placeholder text "icon" must come right before the fingerprint line, and the
		// photo content field must be filled.
		assertTrue(text, text.contains("icon\n指纹: 无.\n"));
		assertTrue(activity.ZPNR_SFZ.length() > 0);
	}

	@Test
	public void reportsNoCard() {
		String text = shown(Robolectric.buildActivity(AuthorizationActivity.class).setup().get());
		// With no card, find prints nothing after its failed tries and select fails at once, so
		// the two labels touch; no name line may follow.
		assertTrue(text, text.contains("寻卡:选卡:失败, 返回数据:\n"));
		assertFalse(text, text.contains("姓名"));
	}

	@Test
	@Config(application = NoReader.class)
	public void reportsAReaderThatWillNotOpen() {
		String text = shown(Robolectric.buildActivity(AuthorizationActivity.class).setup().get());
		// endsWith proves the failure message is the last text shown, so no read is attempted
		// after initialization fails.
		assertTrue(text, text.endsWith("设备初始化失败, 请检查设备是否正确安装.\n"));
	}

	@Test
	public void submitsTheAuthorization() throws Exception {
		reader.putCard();
		AuthorizationActivity activity = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editText_DWBM)).setText("21010000001");
		activity.findViewById(R.id.btn_author).performClick();
		// With no permission box checked, the submit is refused with a prompt before any request.
		Reader.await(() -> shown(activity).endsWith("\n请至少勾选一条权限，再提交\n"));
		assertTrue(shown(activity), shown(activity).endsWith("请至少勾选一条权限，再提交\n"));

		((CheckBox) activity.findViewById(R.id.checkBox_XXCX)).setChecked(true);
		activity.findViewById(R.id.btn_author).performClick();
		Reader.await(() -> shown(activity).endsWith("[授权成功]\n"));
		assertTrue(shown(activity), shown(activity).endsWith("[授权请求]\n[授权成功]\n"));
		// FQSJ's first ten characters, year to hour, must match the current time.
		assertEquals(new SimpleDateFormat("yyyyMMddHH").format(new Date()), activity.FQSJ.substring(0, 10));
	}

	@Test
	public void takesOnlyItsOwnReplyAndShowsAFailedCall() throws Exception {
		reader.putCard();
		AuthorizationActivity activity = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editText_DWBM)).setText("21010000001");
		((CheckBox) activity.findViewById(R.id.checkBox_XXCX)).setChecked(true);
		reader.hold();
		activity.findViewById(R.id.btn_author).performClick();
		// The held first request times out before release, so its late success text must never be
		// shown as a result.
		Reader.await(() -> shown(activity).endsWith("[请求超时]\n"));
		reader.release("迟到的成功");
		Thread.sleep(500);
		reader.hold();
		activity.findViewById(R.id.btn_author).performClick();
		// The second request is released only after a one-second wait; the final ending proves its
		// own failure text follows its own request and that the late reply added nothing in
		// between.
		Thread.sleep(1000);
		reader.release("本次失败");
		Reader.await(() -> shown(activity).endsWith("本次失败\n"));
		assertTrue(shown(activity), shown(activity).endsWith("[请求超时]\n[授权请求]\n[授权失败]\n本次失败\n"));

		// Stopping the server makes the next call fail to connect, and the exception text is
		// expected right after the failure line.
		reader.server.stop(0);
		activity.findViewById(R.id.btn_author).performClick();
		Reader.await(() -> shown(activity).contains("[授权失败]\njava.net.ConnectException"));
		assertTrue(shown(activity), shown(activity).contains("[授权请求]\n[授权失败]\njava.net.ConnectException"));
	}
}
