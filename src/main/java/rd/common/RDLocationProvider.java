/*
 * Gets one location fix within a time limit and hands it to a LocationResult callback. getLocation
 * registers listeners for whichever of the GPS and network providers are enabled, and schedules
 * GetLastLocation to run after duration seconds. A GPS fix is reported at once and stops
 * everything. A network fix is reported at once only when GPS is off; otherwise it is held in
 * netLocation. When the timer fires, it reports the held network fix, or else the newest
 * last-known fix, or null. Each call overwrites the timer, callback and flags that these steps
 * share.
 */
package rd.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

public class RDLocationProvider {
	 
    Timer timer1;
    LocationManager lm;
    LocationResult locationResult;
    boolean gps_enabled=false;
    boolean network_enabled=false;
    Location netLocation;
    
    /**
     * Commas become dots because Location.convert may format the decimal separator by locale. The
     * doubled percent signs emit an encoded pair of parentheses around the caption. A null
     * location gives an empty string.
     */
    public static String getGoogleLink(Location location, String caption) {
    	String link = "";
    	if (location != null) {
    		link = String.format("http://maps.google.com/maps?q=%s,%s%%28%s%%29&t=m&z=32", 
    				Location.convert(location.getLatitude(), Location.FORMAT_DEGREES).replace(",", "."),
    				Location.convert(location.getLongitude(), Location.FORMAT_DEGREES).replace(",", "."),
    				caption);
    	}
    	return link; 
    }
 
    /**
     * Returns false without ever calling back when neither provider is enabled. Returns true when
     * a callback will come later, from a listener or from the timer.
     */
    public boolean getLocation(Context context, int duration, LocationResult result)
    {
        //LocationResult callback passes the location value back to the caller.
        locationResult=result;
        netLocation = null;
        // The LocationManager is fetched on the first call and reused by later calls.
        if(lm == null) {
        	lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
 
        // If the check throws, the flag keeps its value from an earlier call, and starts out
        // false.
        try{
        	gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception ex){}
       
        try{
        	network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(Exception ex){}
 
        //don't start listeners if no provider is enabled
        if(!gps_enabled && !network_enabled)
            return false;
 
        timer1=new Timer();
        // duration is in seconds and is scaled to the milliseconds that Timer expects.
        timer1.schedule(new GetLastLocation(), duration * Utils.MILISECONDS_SECOND);
        if(gps_enabled){
        	// Updates arrive on the main looper, while GetLastLocation runs on the Timer's own
        	// thread.
        	lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps, Looper.getMainLooper());
        }
        if(network_enabled){
        	lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork, Looper.getMainLooper());
        }
        return true;
    }
 
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // The timer is cancelled first so GetLastLocation does not report a second result
            // after this one.
            timer1.cancel();
            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }
        public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
 
    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            netLocation = location;
            // With GPS enabled, the network fix is only kept as a fallback, and the GPS listener
            // keeps waiting until the timer fires.
            if (gps_enabled) {
            	lm.removeUpdates(this);
            } else {
            	timer1.cancel();
            	locationResult.gotLocation(location);
            	lm.removeUpdates(this);
            	lm.removeUpdates(locationListenerGps);
            }	
        }
        public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
 
    /**
     * Timeout path: it removes both listeners, then picks the best fix still available.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
             lm.removeUpdates(locationListenerGps);
             lm.removeUpdates(locationListenerNetwork);
 
             // A fix received live from the network listener takes priority over either last-known
             // fix.
             if(netLocation != null) {
            	 locationResult.gotLocation(netLocation);
             } else {
	             Location net_loc=null, gps_loc=null;
	             if(gps_enabled)
	                 gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	             if(network_enabled)
	                 net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	 
	             //if there are both values use the latest one
	             if(gps_loc!=null && net_loc!=null){
	                 // For example, if the GPS fix has time 1000 and the network fix has time
	                 // 2000, the network fix is reported because it is newer.
	                 if(gps_loc.getTime() > net_loc.getTime())
	                     locationResult.gotLocation(gps_loc);
	                 else
	                     locationResult.gotLocation(net_loc);
	                 return;
	             }
	 
	             if(gps_loc!=null){
	                 locationResult.gotLocation(gps_loc);
	                 return;
	             }
	             if(net_loc!=null){
	                 locationResult.gotLocation(net_loc);
	                 return;
	             }
	             // Reporting null gives the caller a callback even when no fix exists at all.
	             locationResult.gotLocation(null);
             }
        }
    }
 
    /**
     * Callers subclass this to receive the single result, which may be null.
     */
    public static abstract class LocationResult{
        public abstract void gotLocation(Location location);
    }
}
