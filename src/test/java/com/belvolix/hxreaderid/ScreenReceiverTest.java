/*
 * Broadcasts screen off and then on from a repeal screen, idling the main looper after each so the
 * broadcast is delivered. ScreenReceiver's static wasScreenOn flag must follow the broadcasts,
 * going false and then true, which shows the screen registered the receiver.
 */
package com.belvolix.hxreaderid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverTest {
	@Test
	public void followsTheScreenOfARegisteringScreen() {
		RepealActivity activity = Robolectric.buildActivity(RepealActivity.class).setup().get();
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ScreenReceiver.wasScreenOn);
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ScreenReceiver.wasScreenOn);
	}

}
