/*
 * Shared constants: the wake-lock tags and log tag used by the detector engine, a set of distinct
 * integer message codes, and the error code the engine reports when the device has no
 * accelerometer.
 */
package com.rd.epdetect;

public class Consts
{
	public static final String WAKELOCK_TAG_SLEEP="EPD_WAKELOCK_NOSLEEP";
	public static final String WAKELOCK_TAG_WAKEUP="EPD_WAKELOCK_WAKEUP";
	/**
	 * Codes 1 to 15 are each unique, so a new code needs an unused number to stay distinguishable
	 * from the others.
	 */
	public final static int WM_DETECTING_START=1;
	public final static int WM_DETECTING_END=2;
	public static final int WM_SEIZURE_CLEAR=3;
	public static final int WM_SEIZURE_CANCEL=4;
	public static final int WM_DEBUG_FORCE_SEIZURE=5;
	public static final int WM_MAINTANANCE_REGISTER_FRONTEND=6;
	public static final int WM_MAINTANANCE_UNREGISTER_FRONTEND=7;
	public static final int WM_MAINTANANCE_RESTART_FRONTEND=8;
	public static final int WM_FEEDBACK_STATE_CHANGED=9;
	public static final int WM_FEEDBACK_STATUS_CHANGED=10;
	public static final int WM_MAINTANANCE_RELOAD_SETTINGS=11;
	public static final int WM_MAINTANANCE_ACTIVATE_ME=12;
	public static final int WM_DETECTING_START_AFTER_SLEEP=13;
	public static final int WM_DETECTING_SIMULATE_MOVMENT=14;
	public static final int WM_FEEDBACK_ERROR=15;
	public static final String TAG="EPDetect";
	/**
	 * Passed to IDetectorEngineListener.ErrorOccurs when Activate finds no accelerometer.
	 */
	public static final int ERROR_GSENSOR_NOT_FOUND=1;
	
}
