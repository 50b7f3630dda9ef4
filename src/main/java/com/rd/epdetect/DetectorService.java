/*
 * Runs detection as a long-lived Android service that owns one DetectorEngine and relays its
 * events to bound clients over Messenger. Clients bind through onBind, register their replyTo
 * messenger, and send command codes that IncomingHandler turns into engine calls. The engine
 * reports back through the listener methods, which refresh the ongoing notification and send
 * state, status and error messages to every registered client. onCreate must run first, since it
 * sets up the strings, the notification that Notify reuses and the engine listener. When no client
 * is registered, warning and alarm states can bring the main activity forward by themselves.
 */
package com.rd.epdetect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import rd.common.StringManager;
import rd.common.Utils;

public class DetectorService extends Service implements DetectorEngine.IDetectorEngineListener {

	/**
	 * Set in onCreate; used by Notify and onDestroy, so neither may run before onCreate.
	 */
	NotificationManager mNM;
	/**
	 * Built once in showNotification and then reused by Notify, which only swaps its text.
	 */
	Notification notification;
	PendingIntent contentIntent;
	ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.

    int mValue = 0;
    static final int MSG_START_DETECTING = 1;
    static final int MSG_END_DETECTING = 2;
    static final int MSG_ACK_WARNING = 3;
    static final int MSG_CLEAR_ALARM = 4;
    static final int MSG_REGISTER_CLIENT = 6;
    static final int MSG_UNREGISTER_CLIENT = 7;
    static final int MSG_STATE_NOTIFICATION = 9;
    static final int MSG_STATUS_NOTIFICATION = 10;
    static final int MSG_REQUEST_ACTIVATE = 12;
    static final int MSG_START_AFTER_SLEEP = 13;
    static final int MSG_SIMULATE_MOVEMENT = 14;
    static final int MSG_ERROR_NOTIFICATION = 15;
    
    
    /**
     * Every notify and cancel call uses this one ID, so each update replaces the single ongoing
     * notification.
     */
    int NOTIFICATION_ID = 1;

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    /**
     * Sends obj as the message object to every registered client; the overloads below differ only
     * in whether they also set arg1 and arg2.
     */
    private void SendMessage(int MsgId, Object obj){
    	for (int i = mClients.size()-1; i>=0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, MsgId, obj));
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }
    
    private void SendMessage(int MsgId, Object obj, int arg1, int arg2 ){
    	for (int i = mClients.size()-1; i>=0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, MsgId, arg1, arg2, obj));
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    private void SendMessage(int MsgId, int arg1, int arg2 ){
    	for (int i = mClients.size()-1; i>=0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, MsgId, arg1, arg2));
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }
    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
    		switch (msg.what) {
                case MSG_START_DETECTING:
                	Log.d("EPDetect","Service: start detecting");
                    startDetecting(false);
                    break;
                case MSG_START_AFTER_SLEEP:
                	Log.d("EPDetect","Service: start detecting after sleep");
                    startDetecting(true);
                    break;
                case MSG_END_DETECTING:
                	Log.d("EPDetect","Service: end detecting");
                	// Deactivate is called only on an armed engine, and the service stops itself
                	// only when Deactivate returns true.
                	if (engine.getState() != EngineState.Disarmed)
                		if (engine.Deactivate())
                			stopSelf();
                	break;
                // Acknowledging a warning and clearing an alarm both cancel the seizure, and both
                // are ignored while disarmed.
                case MSG_ACK_WARNING:
                case MSG_CLEAR_ALARM:
                	Log.d("EPDetect","Service: clear seizure");
                	if (engine.getState() != EngineState.Disarmed)
                		engine.CancelSeizure();
                	break;
                case MSG_REGISTER_CLIENT:
                	Log.d("EPDetect","Service: register client");
                    mClients.add(msg.replyTo);
                    // send current engine state
                    SendMessage(MSG_STATE_NOTIFICATION, engine.getState(), (engine.waitForScreenOff)?1:0, 0);
                    break;
                case MSG_UNREGISTER_CLIENT:
                	Log.d("EPDetect","Service: unregister client");
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_SIMULATE_MOVEMENT:
                	Log.d("EPDetect","Service: simulate movement");
                	if (engine.getState() != EngineState.Disarmed)
                		engine.simulateSeizure();
                	break;
                case MSG_REQUEST_ACTIVATE:
                	Log.d("EPDetect","Service: activate request");
                    try {
						// Waits briefly before bringing the main activity forward; any failure is
						// only logged, so a client's request never crashes the service.
						Utils.Sleep(300);
						startActivity(new Intent(host,formMain.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
					} catch (Exception e) {
	                	Log.e("EPDetect","Service: Can't start main activity",e);
					}
                	break;
                
                default:
                    super.handleMessage(msg);
            }
        }
    }

    
	/**
	 * Keeps a reference to the service so the inner handler can use it as a Context.
	 */
	DetectorService host = this;
	DetectorEngine engine = new DetectorEngine();
	
	/**
	 * Maps each state to its localized text; the switch throws NullPointerException when given
	 * null.
	 */
	public static String state2Str(EngineState s)
    {
    	String result;
    	switch (s)
    	{
    	case Disarmed:
    		result = StringManager.getText("state_disarmed");
    		break;
    	case Arming:
    		result = StringManager.getText("state_arming");
    		break;
    	case Detecting:
    		result = StringManager.getText("state_armed");
    		break;
    	case Alarming:
    		result = StringManager.getText("state_alarm");
    		break;
    	case Warning:
    		result = StringManager.getText("state_warning");
    		break;
    	default:
    		result = "Unknown";
    	}
    	return result;
    }
	
	void Notify()
	{
		Notify("");
	}
	
	/**
	 * An empty text means show the current state; while arming with waitForScreenOff set, the
	 * waiting-for-screen note is appended.
	 */
	void Notify(String text){
    	if (text.compareTo("") == 0)
    	{
    		EngineState es = engine.getState();
    		text = state2Str(es);
    		if ((es == EngineState.Arming) && engine.waitForScreenOff) text+=" "+StringManager.getText("state_waiting_for_screen");
    	}
    	
		Log.d("EPDetect","Service: notify "+text);
		notification.setLatestEventInfo(host, "EPDetect", text, contentIntent);
		mNM.notify(NOTIFICATION_ID, notification);	
	}
	
    @Override
    public void onCreate() {
    	if (!StringManager.isInitialized())
    	{
    		// Strings must be ready before showNotification below reads the started text.
    		StringManager.Init(this, "", new FieldGetter(),false);
    	}

    	mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	showNotification();
        // Registered last, so by the time engine callbacks reach Notify the notification already
        // exists.
        engine.registerDetectorEngineListener(this);
    }
    
    @Override
    public void onDestroy() {
    	Log.d("EPDetect","Service: destroyed");
        // Cancel the persistent notification.
        mNM.cancel(NOTIFICATION_ID);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("EPDetect", String.format("Service: onStartCommand intent:%s, flags:%s, startId:%s", intent!=null, flags, startId));
        // On a redelivered start, after the system restarted the service, detection is resumed
        // without a client asking for it.
        if ((flags&START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY)
        {
        	startDetecting(false);
        }
        // Asks the system to restart the service and redeliver the intent if the process is
        // killed, which produces the redelivery branch above.
        return START_REDELIVER_INTENT;
    }
    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	Log.d("EPDetect","Service: client binding");
        return mMessenger.getBinder();
    }
    
    @Override
    public void onRebind(Intent intent) {
    	Log.d("EPDetect","Service: client rebinding");
    	super.onRebind(intent);
    }
    

    private void showNotification() {

        Log.d("EPDetect","Service: showNotification");

        // Same text for the ticker and the expanded notification
        CharSequence text = StringManager.getText("alarm_service_started");

        // Set the icon, scrolling text and timestamp
        notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects this notification
        contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, formMain.class), 0);
        
        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, "EPDetect", text, contentIntent);
        
        // No-clear plus ongoing keeps the notification from being dismissed while the service
        // runs.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Send the notification.
        mNM.notify(NOTIFICATION_ID, notification);
    }

    public void startDetecting(boolean start_from_sleep){

       	Settings settings = new Settings();
       	// Settings are reloaded on every call, but they reach the engine only when it is disarmed.
       	settings.LoadFromRegistry(host);
        
       	// Starting an engine that is already arming, detecting, warning or alarming does nothing,
       	// so repeated start requests are harmless.
       	if (engine.getState() == EngineState.Disarmed)
       	{
            // start watching
            alarmCount = 0;

            engine.Activate(host,settings,start_from_sleep);
            
       	}    	
    }
    
    int alarmCount = 0;

    /**
     * Starts at zero, so the first automatic activity launch always passes the one-second check.
     */
    long timeStamp; // time the client was last started
    
	@Override
	public void StateChanged(DetectorEngine sender, EngineState state) {
    	Log.d("EPDetect","Service: state changed -> "+state.toString());
    	
    	Notify();
    	SendMessage(MSG_STATE_NOTIFICATION, state, (engine.waitForScreenOff)?1:0,0);

    	// The activity is launched automatically only when no client is registered; a registered
    	// client gets the state message above instead.
    	if (mClients.size() == 0)
    	{
    		boolean doStart = false;
    		
    		switch (state) {
    		case Warning:
    			// Each state's flag comes from the settings the engine holds; any other state
    			// leaves doStart false.
    			doStart = engine.set.MaximizeOnWarning;
    			break;
    		case Alarming:
    			doStart = engine.set.MaximizeOnAlarm;
    			break;
    		}
    		
    	
    		if (doStart)
    		{
    			long currentTime = Calendar.getInstance().getTimeInMillis();
    			// For example, with timeStamp at 10,000 and a one-second constant, a warning at
    			// 10,500 is skipped while one after 11,000 starts the activity.
    			if (currentTime > (timeStamp + Utils.MILISECONDS_SECOND)) // ignore repeated starts within one second
    			{
    				Intent ui_intent = new Intent(host,formMain.class);
    				ui_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
    						Intent.FLAG_ACTIVITY_SINGLE_TOP |
    						Intent.FLAG_ACTIVITY_NEW_TASK);
    				

    				// The extra tells the activity that the service launched it for a warning or
    				// alarm.
    				ui_intent.putExtra("codepanel", true);
    				timeStamp = Calendar.getInstance().getTimeInMillis();
    				Log.d("EPDetect","Service: starting client");
    				startActivity(ui_intent);
    			}
    		}
    	}
	}
	
	@Override
	public void ErrorOccurs(DetectorEngine sender, int errorCode) {
    	SendMessage(MSG_ERROR_NOTIFICATION, errorCode, 0);		
	}
	
	@Override
	public void InCallStateCanged(DetectorEngine sender, boolean InCall) {
		// During a call the notification shows the call text; when the call ends, Notify with no
		// text restores the state text.
		if (InCall)
		{
			Notify(StringManager.getText("service_incoming_call"));
		}else{
			Notify();
		}
	}    

	@Override
	public void StatusChanged(DetectorEngine sender, float Status) {
		Log.d("EPDetect","Service: status changed -> "+Float.toString(Status));
    	// The float status is truncated toward zero before it goes as arg1, so 3.7 is sent as 3.
    	SendMessage(MSG_STATUS_NOTIFICATION, (int)Status, 0);

	}
}
