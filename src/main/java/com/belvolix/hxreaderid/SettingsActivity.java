/*
 * Edits the "IPAddresst" preferences that SelectActivity reads: a server address under "service",
 * and "debug" and "auto" flags stored as the strings "0" or "1". On creation, a missing address or
 * flag is filled with a default and committed at once, and the checkboxes show the stored flags.
 * After that, each checkbox toggle commits its flag immediately, while the address is saved only
 * when the Save button is pressed.
 */
package com.belvolix.hxreaderid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class SettingsActivity extends Activity {

	TextView textIPAddresst = null;

	/**
	 * A single editor is shared by onCreate and every listener, and each commit() writes whatever
	 * put calls are pending on it.
	 */
	SharedPreferences preferences = null;
	SharedPreferences.Editor editor = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Button buttonSave = (Button) findViewById(R.id.btn_ipsave);
		final CheckBox Debug = (CheckBox) findViewById(R.id.checkBox_Debug);
		final CheckBox Auto = (CheckBox) findViewById(R.id.checkBox_Auto);

		preferences = getSharedPreferences("IPAddresst", Context.MODE_PRIVATE);

		editor = preferences.edit();

		textIPAddresst = (TextView) findViewById(R.id.editText_ip);
		// 读取IP地址
		String address = preferences.getString("service", null);
		// The default address is stored as soon as it is used, so later readers of "service" find
		// a value without visiting this screen first.
		if (address == null || address.length() <= 0) {
			address = "192.168.5.14";
			editor.putString("service", address);// 增加键值对
			editor.commit(); // 提交
		}
		textIPAddresst.setText(address);

		String debug = preferences.getString("debug", null);
		String auto = preferences.getString("auto", null);
		// Any value containing "1" checks the box, so "10" also counts as on, and every other
		// value unchecks it. A missing flag is stored as "0", and its box keeps the state the
		// layout gives it.
		if (debug != null && debug.length() > 0) {
			if (debug.indexOf("1") >= 0) {
				Debug.setChecked(true);
			} else if (debug.indexOf("0") >= 0) {
				Debug.setChecked(false);
			} else {
				Debug.setChecked(false);
			}
		} else {
			editor.putString("debug", "0");// 增加键值对
			editor.commit(); // 提交
		}

		if (auto != null && auto.length() > 0) {
			if (auto.indexOf("1") >= 0) {
				Auto.setChecked( true);
			} else if (auto.indexOf("0") >= 0) {
				Auto.setChecked(false);
			}else{
				Auto.setChecked(false);
			}
		} else {
			editor.putString("auto", "0");// 增加键值对
			editor.commit(); // 提交
		}

		buttonSave.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) // 单击事件
			{
				textIPAddresst = (TextView) findViewById(R.id.editText_ip);
				// Blank or whitespace-only input is ignored and the previously stored address
				// stays. Otherwise the trimmed text is stored, so surrounding spaces never reach
				// "service".
				if (!textIPAddresst.getText().toString().trim().equals("")) {
					editor.putString("service", textIPAddresst.getText().toString().trim());// 增加键值对
					editor.commit();
				}
			}

		});
		
		// These listeners are registered after the setChecked calls above, so restoring the saved
		// state does not trigger extra writes.
		Debug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					editor.putString("debug", "1");// 增加键值对
				} else {
					editor.putString("debug", "0");// 增加键值对
				}
				// commit() writes synchronously, so an activity opened after the toggle reads the
				// new value.
				editor.commit();
			}
		});
		
		Auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					editor.putString("auto", "1");// 增加键值对
				} else {
					editor.putString("auto", "0");// 增加键值对
				}
				editor.commit();
			}
		});
	}
}
