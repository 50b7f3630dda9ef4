package com.rd.epdetect;

/**
 * Order runs from idle through arming and detection to alarm.
 */
public enum EngineState {
	 Disarmed, 	// Waiting for activation
	 Arming, 			// Waiting till screen goes off (optional)
     Detecting,  // Seizure is not found                       
     Warning,     // Potential seizure activity                 
     Alarming   // Seizure is detected, alarm generated   
}
