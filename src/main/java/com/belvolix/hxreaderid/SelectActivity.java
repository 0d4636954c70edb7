/*
 * Shows a menu of five buttons, each opening another activity, and hides buttons according to
 * stored preferences. It reads "debug" and "auto" from the "IPAddresst" file that SettingsActivity
 * writes, and a pipe-separated "allow" string from "SelectAllow". Without debug mode, each "allow"
 * field in turn decides one button: info, photo, query, repeal, then author. With debug containing
 * "1", the "allow" string is ignored and "auto" alone decides whether the photo, repeal and author
 * buttons stay.
 */
package com.belvolix.hxreaderid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SelectActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select);
		Button buttonInfo = (Button) findViewById(R.id.btn_info);
		Button buttonPhoto = (Button) findViewById(R.id.btn_photo);
		Button buttonQuery = (Button) findViewById(R.id.btn_query);
		Button buttonRepeal = (Button) findViewById(R.id.btn_repeal);
		Button buttonAuthor = (Button) findViewById(R.id.btn_author);

		SharedPreferences preferences = getSharedPreferences("IPAddresst", Context.MODE_PRIVATE);

		String debug = preferences.getString("debug", null);
		String auto = preferences.getString("auto", null);

		// The same variable is reused for a second preferences file, so "debug" and "auto" must be
		// read before this line.
		preferences = getSharedPreferences("SelectAllow", Context.MODE_PRIVATE);

		String sSelect = preferences.getString("allow", null);
		if (debug == null || debug.length() <= 0) {
			// getWord takes the field before the first pipe and getWordNext drops it, and a field
			// counts as allowed if it contains "1" anywhere. "1|0|1|1|0" hides photo and author.
			// With a short list like "1|0", getWordNext("0") returns "0" again, so photo, query,
			// repeal and author are all hidden.
			if (SoapAnalyse.getWord(sSelect).indexOf("1") < 0) {
				buttonInfo.setVisibility(android.view.View.GONE);
			}
			sSelect = SoapAnalyse.getWordNext(sSelect);
			if (SoapAnalyse.getWord(sSelect).indexOf("1") < 0) {
				buttonPhoto.setVisibility(android.view.View.GONE);
			}
			sSelect = SoapAnalyse.getWordNext(sSelect);
			if (SoapAnalyse.getWord(sSelect).indexOf("1") < 0) {
				buttonQuery.setVisibility(android.view.View.GONE);
			}
			sSelect = SoapAnalyse.getWordNext(sSelect);
			if (SoapAnalyse.getWord(sSelect).indexOf("1") < 0) {
				buttonRepeal.setVisibility(android.view.View.GONE);
			}
			sSelect = SoapAnalyse.getWordNext(sSelect);
			if (SoapAnalyse.getWord(sSelect).indexOf("1") < 0) {
				buttonAuthor.setVisibility(android.view.View.GONE);
			}
		} else {
			// In debug mode, info and query are never hidden. An "auto" value containing "1" keeps
			// all five buttons, and any other value leaves only info and query.
			if (debug.indexOf("1") >= 0) {
				if (auto.indexOf("1") < 0) {
					buttonPhoto.setVisibility(android.view.View.GONE);
					buttonRepeal.setVisibility(android.view.View.GONE);
					buttonAuthor.setVisibility(android.view.View.GONE);
				}
			} else {
				// A non-empty debug value without "1", such as the "0" SettingsActivity stores,
				// gets the same five-field check as the branch above.
				if (SoapAnalyse.getWord(sSelect).indexOf("1") < 0) {
					buttonInfo.setVisibility(android.view.View.GONE);
				}
				sSelect = SoapAnalyse.getWordNext(sSelect);
				if (SoapAnalyse.getWord(sSelect).indexOf("1") < 0) {
					buttonPhoto.setVisibility(android.view.View.GONE);
				}
				sSelect = SoapAnalyse.getWordNext(sSelect);
				if (SoapAnalyse.getWord(sSelect).indexOf("1") < 0) {
					buttonQuery.setVisibility(android.view.View.GONE);
				}
				sSelect = SoapAnalyse.getWordNext(sSelect);
				if (SoapAnalyse.getWord(sSelect).indexOf("1") < 0) {
					buttonRepeal.setVisibility(android.view.View.GONE);
				}
				sSelect = SoapAnalyse.getWordNext(sSelect);
				if (SoapAnalyse.getWord(sSelect).indexOf("1") < 0) {
					buttonAuthor.setVisibility(android.view.View.GONE);
				}
			}
		}

		// Listeners are also set on buttons hidden with GONE, but such buttons cannot be clicked.
		// Each listener starts its target with an explicit Intent and leaves this menu on the back
		// stack.
		buttonInfo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) // 单击事件
			{
				Intent mainIntent = new Intent();
				mainIntent.setClass(SelectActivity.this, InfoExActivity.class);
				startActivity(mainIntent);// 转到至InfoExActivity
			}

		});

		buttonPhoto.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) // 单击事件
			{
				Intent mainIntent = new Intent();
				mainIntent.setClass(SelectActivity.this, PhotoActivity.class);
				startActivity(mainIntent);// 转到至PhotoActivity
			}

		});

		buttonQuery.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) // 单击事件
			{
				Intent mainIntent = new Intent();
				mainIntent.setClass(SelectActivity.this, QueryActivity.class);
				startActivity(mainIntent);// 转到至QueryActivity
			}

		});

		buttonRepeal.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) // 单击事件
			{
				Intent mainIntent = new Intent();
				mainIntent.setClass(SelectActivity.this, RepealActivity.class);
				startActivity(mainIntent);// 转到至RepealActivity
			}

		});

		buttonAuthor.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) // 单击事件
			{
				Intent mainIntent = new Intent();
				mainIntent.setClass(SelectActivity.this, AuthorizationActivity.class);
				startActivity(mainIntent);// 转到至AuthorizationActivity
			}

		});
	}
}
