package com.belvolix.hxreaderid;

import android.view.View;

/**
 * Runs a button's work on a thread of its own, one click at a time per lock, so that waiting for
 * the reader or the service does not hold the UI thread.
 */
class BackgroundClick {

	static View.OnClickListener inBackground(final Object lock, final View.OnClickListener work) {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				new Thread() {
					@Override
					public void run() {
						synchronized (lock) {
							work.onClick(v);
						}
					}
				}.start();
			}
		};
	}
}
