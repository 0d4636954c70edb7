/*
 * Checks the settings screen's IPAddresst preferences: the defaults written on first open, a saved
 * address trimmed of spaces, a blank address that keeps the old value, and check boxes that store
 * 1 or 0 as they change.
 */
package com.belvolix.hxreaderid;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Test
	public void savesAddressAndToggles() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SharedPreferences preferences = activity.getSharedPreferences("IPAddresst", 0);
		// Nothing is stored before the screen opens, so the screen writes these defaults itself.
		assertEquals("192.168.5.14", preferences.getString("service", null));
		assertEquals("0", preferences.getString("debug", null));

		EditText address = (EditText) activity.findViewById(R.id.editText_ip);
		address.setText("  127.0.0.1 ");
		activity.findViewById(R.id.btn_ipsave).performClick();
		assertEquals("127.0.0.1", preferences.getString("service", null));
		address.setText("   ");
		activity.findViewById(R.id.btn_ipsave).performClick();
		assertEquals("127.0.0.1", preferences.getString("service", null));

		((CheckBox) activity.findViewById(R.id.checkBox_Debug)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.checkBox_Auto)).setChecked(true);
		// No save click follows; checking a box stores its flag at once.
		assertEquals("1", preferences.getString("debug", null));
		assertEquals("1", preferences.getString("auto", null));
		((CheckBox) activity.findViewById(R.id.checkBox_Auto)).setChecked(false);
		assertEquals("0", preferences.getString("auto", null));
	}
}
