/*
 * Seeds the debug, auto and allow preferences, builds the select screen and encodes which of the
 * five buttons show as a string of 1s and 0s. It then checks that each button starts its own
 * screen.
 */
package com.belvolix.hxreaderid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {
	/**
	 * visible() and the screens array below both index by this order.
	 */
	private static final int[] BUTTONS = {R.id.btn_info, R.id.btn_photo, R.id.btn_query, R.id.btn_repeal, R.id.btn_author};

	/** The visible buttons, in button order, as "1" or "0". */
	private static String visible(String debug, String auto, String allow) {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("IPAddresst", 0).edit().putString("debug", debug).putString("auto", auto).commit();
		context.getSharedPreferences("SelectAllow", 0).edit().putString("allow", allow).commit();
		SelectActivity activity = Robolectric.buildActivity(SelectActivity.class).setup().get();
		String shown = "";
		for (int id : BUTTONS) {
			shown += activity.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
		}
		return shown;
	}

	@Test
	public void hidesButtonsBySettings() {
		// allow holds one |-separated flag per button in BUTTONS order. 1|0|1|1|0 shows info,
		// query and repeal, giving 10110, and an empty first field hides info.
		assertEquals("10110", visible(null, null, "1|0|1|1|0"));
		assertEquals("01111", visible(null, null, "|1|1|1|1"));
		// These debug and auto values decide the result over an all-zero allow string: auto 0
		// shows info and query, auto 1 shows all five.
		assertEquals("10100", visible("1", "0", "0|0|0|0|0"));
		assertEquals("11111", visible("1", "1", "0|0|0|0|0"));
	}

	@Test
	public void eachButtonOpensItsScreen() {
		Class<?>[] screens = {InfoExActivity.class, PhotoActivity.class, QueryActivity.class, RepealActivity.class,
				AuthorizationActivity.class};
		RuntimeEnvironment.getApplication().getSharedPreferences("SelectAllow", 0).edit().putString("allow", "1|1|1|1|1").commit();
		SelectActivity activity = Robolectric.buildActivity(SelectActivity.class).setup().get();
		for (int i = 0; i < BUTTONS.length; i++) {
			activity.findViewById(BUTTONS[i]).performClick();
			// getNextStartedActivity takes started intents in order, so each click must start
			// exactly one activity for the indices to stay paired.
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
