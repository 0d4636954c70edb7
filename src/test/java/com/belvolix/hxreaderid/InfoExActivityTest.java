/*
 * Fills the extended info form with fixed values and a given birth date, presses exit, and checks
 * either the values stored in the "Info" preferences and a finishing screen, or a toast and a
 * screen left open for a bad date.
 */
package com.belvolix.hxreaderid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoExActivityTest {
	private static InfoExActivity fill(String birth) {
		InfoExActivity activity = Robolectric.buildActivity(InfoExActivity.class).setup().get();
		((Spinner) activity.findViewById(R.id.spinner_leibie)).setSelection(1);
		((Spinner) activity.findViewById(R.id.spinner_xingbie)).setSelection(1);
		((Spinner) activity.findViewById(R.id.spinner_minzu)).setSelection(4);
		((Spinner) activity.findViewById(R.id.spinner_youxiaoqixian)).setSelection(1);
		((EditText) activity.findViewById(R.id.editText_xingming)).setText("李红");
		((EditText) activity.findViewById(R.id.editText_shengri)).setText(birth);
		((EditText) activity.findViewById(R.id.editText_haoma)).setText("310101198505050000");
		((EditText) activity.findViewById(R.id.editText_zhuzhi)).setText("上海市");
		((EditText) activity.findViewById(R.id.editText_qianfajiguan)).setText("上海市公安局");
		((EditText) activity.findViewById(R.id.editText_youxiaoqixian)).setText("20150307");
		((EditText) activity.findViewById(R.id.editText_danwei)).setText("单位");
		// Exit is pressed with the fields as set, so the saved values or the refusal come from
		// this one click.
		activity.findViewById(R.id.btn_exit).performClick();
		return activity;
	}

	@Test
	public void savesAValidForm() {
		InfoExActivity activity = fill("19850505");
		SharedPreferences info = activity.getSharedPreferences("Info", 0);
		// Spinner index 1 is expected to be stored as "02" for category and "2" for sex, and index
		// 4 as "10" for nation.
		assertEquals("02", info.getString("leibie", null));
		assertEquals("2", info.getString("xingbie", null));
		assertEquals("10", info.getString("minzu", null));
		assertEquals("19850505", info.getString("chusheng", null));
		assertEquals("310101198505050000", info.getString("haoma", null));
		// Start date 20150307 with validity choice 1 is saved as 2015.03.07—2025.03.07, ten years
		// on, joined by an em dash.
		assertEquals("2015.03.07—2025.03.07", info.getString("qixian", null));
		assertEquals("单位", info.getString("danwei", null));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusesAShortBirthDate() {
		// A seven-digit date is refused with a toast naming the length rule, and the screen stays
		// open.
		InfoExActivity activity = fill("1985050");
		assertEquals("出生日期长度错误，例19600630", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
