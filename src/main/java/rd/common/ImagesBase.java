/*
 * Caches decoded bitmaps by drawable resource id, and resource ids by name, so each image is
 * decoded from res at most once while it stays cached. Name lookups read the static field that
 * drawableGetter returns, and its integer value is the id that then goes to the bitmap cache.
 */
package rd.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class ImagesBase {
    
	//Drawable get
	protected static Hashtable<Integer, Bitmap> images = new Hashtable<Integer, Bitmap>();
	protected static Hashtable<String, Integer> drawIdCache = new Hashtable<String, Integer>();
	public static Resources res;
	public static StringManager.IFieldGetter drawableGetter = null;
	
	// get cached bitmap by drawableId
	public static Bitmap getBitmap(int drawableId) {
		Bitmap image = null;
		try {
			// A decode that returns null is not stored, so a later call for the same id tries to
			// decode it again.
			if (images.containsKey(drawableId)) {
				image = images.get(drawableId);
			} else {
				image = BitmapFactory.decodeResource(res, drawableId);
				if (image != null) {
					images.put(drawableId, image);
				}
			}
		} catch (Exception ex) {
			Log.e ("BRECEIVER", "getBitmap exception: " + ex.getMessage(), ex);
		} catch (OutOfMemoryError oom) {
			Log.e ("BRECEIVER", "getBitmap exception: " + oom.getMessage(), oom);
		}
		return image;
	}
	
	// get cached bitmap by name
	public static Bitmap getBitmap(String name) {
		return getBitmap(getDrawableId(name));
	}
	
	// get drawable resource id by name
	public static int getDrawableId(String name) {
		// -1 is returned when the name is not cached and there is no getter, or the field lookup
		// or read fails; getBitmap(String) passes it on unchanged.
		int id = -1;
		if(drawIdCache.containsKey(name)) {
			id = drawIdCache.get(name);
		} else if (drawableGetter != null) {
			Field f = null;
			try {
				f = drawableGetter.getField(name);
			} catch (Exception x) {
				Log.e ("BRECEIVER", "getDrawableId 1", x);
			}
			if (f != null) {
				try {
					// Reading with a null target works only for a static field. Only successful
					// reads are cached, so a failing name is looked up again on every call.
					id = (Integer) f.get(null);
					drawIdCache.put(name, id);
				} catch (Exception e) {
					Log.e ("BRECEIVER", "getDrawableId2", e);
				}	
			}
		}	
		return id;
	}
}
