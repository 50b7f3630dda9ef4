/*
 * Forwards the system screen-off and screen-on broadcasts to an IScreenSwitchListener given at
 * construction; any other action is ignored.
 */
package com.rd.epdetect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the screen-on and screen-off broadcasts on to its listener.
 */
public class ScreenReceiver extends BroadcastReceiver {
	public interface IScreenSwitchListener {
		void OnScreenOn();
		void OnScreenOff();
	}

	/**
	 * Set once in the constructor and called on every matching broadcast, so it must not be null.
	 */
	IScreenSwitchListener listener;

	public ScreenReceiver(IScreenSwitchListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			listener.OnScreenOff();
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			listener.OnScreenOn();
		}
	}
}
