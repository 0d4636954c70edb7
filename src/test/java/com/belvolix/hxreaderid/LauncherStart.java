/*
 * Starts the app's launcher screen with the local SOAP service running and the service address and
 * permission preferences seeded. It prints each launcher entry and each button of the first
 * screen, then follows the authorization button and prints the text the authorization screen
 * shows.
 */
package com.belvolix.hxreaderid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sjcjservice.SJCJService;

/**
 * Starts the app under Robolectric, its host, from the manifest's launcher entry, with the
 * SJCJService stand-in running and "IPAddresst"/"SelectAllow" seeded (README: Start). It is not
 * one of the tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
	@Test
	public void start() throws Exception {
		HttpServer server = SJCJService.start(new File("stubs/sjcjservice/records.txt"), new File("target/photos"));
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("IPAddresst", 0).edit().putString("service", "127.0.0.1").commit();
		// SFZE002 is the key the photo screen reads for the first field of its data; the other
		// codes are stored under keys of the same form.
		context.getSharedPreferences("SelectAllow", 0).edit().putString("allow", "1|1|1|1|1")
				.putString("SFZE002", "G002").putString("SFZE004", "G004").putString("SFZE005", "G005")
				.putString("SFZE006", "G006").commit();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(launcher, 0);
		for (ResolveInfo entry : entries) {
			System.out.println("launcher entry: " + entry.activityInfo.name);
		}
		// get(0) needs at least one launcher entry; with several, the first one returned is
		// started.
		Activity activity = Robolectric.buildActivity(Class.forName(entries.get(0).activityInfo.name).asSubclass(Activity.class),
				launcher).setup().get();
		ViewGroup screen = (ViewGroup) activity.findViewById(android.R.id.content);
		screen = (ViewGroup) screen.getChildAt(0);
		// Every child of the root layout is cast to Button, so the first screen's layout must hold
		// only buttons.
		for (int i = 0; i < screen.getChildCount(); i++) {
			View button = screen.getChildAt(i);
			System.out.println(activity.getTitle() + " button " + ((Button) button).getText() + ": "
					+ (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		}
		// Follows the authorization button: the card on the reader stand-in is read on start.
		activity.findViewById(R.id.btn_author).performClick();
		// The click only records the intent it would start, so the authorization screen is built
		// from that intent by hand.
		Intent next = shadowOf(activity).getNextStartedActivity();
		Activity author = Robolectric.buildActivity(AuthorizationActivity.class, next).setup().get();
		System.out.println(author.getTitle() + ":\n" + ((EditText) author.findViewById(R.id.EditTextReception)).getText());
		server.stop(0);
	}
}
