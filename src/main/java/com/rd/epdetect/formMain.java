/*
 * Main activity. In onStart it reads settings and texts, starts DetectorService so that it
 * outlives the screen, and binds to it. Once connected it registers mMessenger, so the service can
 * push state, progress and error messages into IncomingHandler. Button and menu commands go out
 * through send as single-int messages, and are dropped while no service Messenger is held. onStop
 * unregisters and unbinds, so the screen listens only while visible, and showState keeps the four
 * control panels matched to the last reported engine state.
 */
package com.rd.epdetect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import rd.common.StringManager;

/**
 * The main screen and the app's start. It starts and binds DetectorService, registers as its
 * client while shown, shows the engine state and sends the user's commands.
 */
public class formMain extends Activity implements View.OnClickListener {
	/**
	 * Menu item ids; onPrepareOptionsMenu looks MENU_MANUAL up by this id to show or hide it.
	 */
	static final int MENU_SETTINGS = 1;
	static final int MENU_ABOUT = 2;
	static final int MENU_MANUAL = 3;
	static final int MENU_EXIT = 4;

	Settings settings = new Settings();
	/**
	 * Last state shown. It stays Disarmed until the service reports, and it decides whether
	 * onUserLeaveHint sends MSG_REQUEST_ACTIVATE.
	 */
	EngineState state = EngineState.Disarmed;
	/**
	 * Null until onServiceConnected, and again after a disconnect, an unbind or a failed send;
	 * send drops messages while it is null.
	 */
	Messenger mService = null;
	boolean mBound = false;
	TextView txtStatus;
	ProgressBar prgStatus;
	View panelArm;
	View panelDisarm;
	View panelCancel;
	View panelClear;
	/**
	 * Stays non-null once the terms dialog has been built, so a later onStart does not open a
	 * second one.
	 */
	AlertDialog terms;

	/**
	 * Handles the service's notifications.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DetectorService.MSG_STATE_NOTIFICATION:
					// arg1 equal to 1 adds the waiting-for-screen note to the status text.
					showState((EngineState) msg.obj, msg.arg1 == 1);
					break;
				case DetectorService.MSG_STATUS_NOTIFICATION:
					prgStatus.setProgress(msg.arg1);
					break;
				case DetectorService.MSG_ERROR_NOTIFICATION:
					Toast.makeText(formMain.this, "Accelerometer not found", Toast.LENGTH_LONG).show();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Built once, so the same Messenger goes as replyTo in both the register and the unregister
	 * message.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			// Registration is sent as soon as the binder arrives, carrying mMessenger as the
			// address for notifications.
			Message msg = Message.obtain(null, DetectorService.MSG_REGISTER_CLIENT);
			msg.replyTo = mMessenger;
			send(msg);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	public static String getTitle(String caption) {
		return "EPDetect - " + caption;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		txtStatus = (TextView) findViewById(R.id.txtStatus);
		prgStatus = (ProgressBar) findViewById(R.id.prgStatus);
		panelArm = findViewById(R.id.control_panel_2);
		panelDisarm = findViewById(R.id.control_panel_disarm);
		panelCancel = findViewById(R.id.control_panel_cancel);
		panelClear = findViewById(R.id.control_panel_clear);
		int[] buttons = { R.id.btnArm, R.id.btnArmSleep, R.id.btnArmClose, R.id.btnDisarm, R.id.btnCancel, R.id.btnClear };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
	}

	/**
	 * Settings and texts are loaded again each time the screen shows, so changes made in the
	 * settings screen apply on return. The service is started and bound only once the terms are
	 * accepted for this version.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		settings.LoadFromRegistry(this);
		// With an external language the file is path/current.lng: path "lang" and current "de"
		// give "lang/de.lng". Otherwise no file name is given.
		String langFile = settings.ExternalLanguage ? settings.ExternalLanguagePath + "/" + settings.ExternalLanguageCurrent + ".lng" : "";
		StringManager.Init(this, langFile, new FieldGetter(), settings.ExternalLanguage);
		((Button) findViewById(R.id.btnDisarm)).setText(StringManager.getText("button_disarm"));
		((Button) findViewById(R.id.btnCancel)).setText(StringManager.getText("button_cancel"));
		((Button) findViewById(R.id.btnClear)).setText(StringManager.getText("button_clear"));
		// Rebuilds the options menu, so its captions use the texts just loaded and the manual item
		// follows the new AllowManual.
		invalidateOptionsMenu();
		// Redraws the panels for the last known state with the new texts, before the service
		// reports again.
		showState(state, false);
		if (Settings.isTermsAccepted(this) && !Settings.isLastVersionSmaller(this)) {
			connect();
		} else if (terms == null) {
			showTerms();
		}
	}

	void connect() {
		// Started as well as bound, so the service keeps running after onStop unbinds.
		startService(new Intent(this, DetectorService.class));
		mBound = bindService(new Intent(this, DetectorService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Asked at the first start and after an upgrade. Agree records the acceptance for this version
	 * and goes on; Don't agree closes the screen with nothing started.
	 */
	void showTerms() {
		terms = new AlertDialog.Builder(this).setMessage(StringManager.getText("terms_and_conditions")).setCancelable(false)
				.setPositiveButton(StringManager.getText("common_agree"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Settings.AcceptTerms(formMain.this);
						Settings.setCurrentVersionAsLast(formMain.this);
						connect();
					}
				})
				.setNegativeButton(StringManager.getText("common_dontagree"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	@Override
	protected void onStop() {
		// Unregister is sent before unbinding, while mService still holds the service's Messenger.
		if (mBound) {
			Message msg = Message.obtain(null, DetectorService.MSG_UNREGISTER_CLIENT);
			msg.replyTo = mMessenger;
			send(msg);
			unbindService(mConnection);
			mBound = false;
			mService = null;
		}
		super.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving the screen while not Disarmed, with PreventMinimize on, asks the service to
		// bring the screen back.
		if (settings.PreventMinimize && state != EngineState.Disarmed) {
			send(DetectorService.MSG_REQUEST_ACTIVATE);
		}
		super.onUserLeaveHint();
	}

	private void send(int what) {
		send(Message.obtain(null, what));
	}

	private void send(Message msg) {
		if (mService != null) {
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				// A failed send drops the Messenger, so later commands are ignored until the next
				// connection.
				mService = null;
			}
		}
	}

	void showState(EngineState s, boolean waitingForScreen) {
		state = s;
		String text = DetectorService.state2Str(s);
		if (waitingForScreen) {
			text += " " + StringManager.getText("state_waiting_for_screen");
		}
		txtStatus.setText(text);
		// Disarmed shows the arm panel, Arming and Detecting share the disarm panel, Warning shows
		// cancel and Alarming shows clear.
		panelArm.setVisibility(s == EngineState.Disarmed ? View.VISIBLE : View.GONE);
		panelDisarm.setVisibility(s == EngineState.Arming || s == EngineState.Detecting ? View.VISIBLE : View.GONE);
		panelCancel.setVisibility(s == EngineState.Warning ? View.VISIBLE : View.GONE);
		panelClear.setVisibility(s == EngineState.Alarming ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnArm:
				send(DetectorService.MSG_START_DETECTING);
				break;
			case R.id.btnArmSleep:
				send(DetectorService.MSG_START_AFTER_SLEEP);
				break;
			case R.id.btnArmClose:
				// The start command is sent before finish. onStop then unregisters, and the
				// started service keeps detecting.
				send(DetectorService.MSG_START_DETECTING);
				finish();
				break;
			case R.id.btnDisarm:
				send(DetectorService.MSG_END_DETECTING);
				break;
			case R.id.btnCancel:
				send(DetectorService.MSG_ACK_WARNING);
				break;
			case R.id.btnClear:
				send(DetectorService.MSG_CLEAR_ALARM);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, StringManager.getText("caption_settings"));
		menu.add(0, MENU_ABOUT, 0, StringManager.getText("caption_about"));
		menu.add(0, MENU_MANUAL, 0, StringManager.getText("caption_manual"));
		menu.add(0, MENU_EXIT, 0, StringManager.getText("caption_exit"));
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(MENU_MANUAL).setVisible(settings.AllowManual);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SETTINGS:
				startActivity(new Intent(this, formSettings.class));
				return true;
			case MENU_ABOUT:
				startActivity(new Intent(this, formAbout.class));
				return true;
			case MENU_MANUAL:
				send(DetectorService.MSG_SIMULATE_MOVEMENT);
				return true;
			case MENU_EXIT:
				// Exit stops detection before closing the screen, unlike the arm-and-close button.
				send(DetectorService.MSG_END_DETECTING);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
