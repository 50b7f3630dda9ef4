/*
 * Looks up localized strings, preferring entries from an external XML file loaded into
 * currentLanguage and falling back to app string resources found by reflection through getter.
 * Init stores the Context, getter and external flag and then loads the file. Resource lookups need
 * the Context stored by Init. When neither source yields text, getText returns the key itself.
 */
package rd.common;

import android.content.Context;
import android.util.Log;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class StringManager {

	static Context ctx = null;
	static Hashtable<String, String> currentLanguage;
	static Boolean useExternal = false;
	static Hashtable<String, Integer> resourceMapping;
	static IFieldGetter getter; 
	static String currenLangFile;
	
	/**
	 * The returned static field's integer value is taken as a resource id; ImagesBase uses the
	 * same interface for drawables.
	 */
	public interface IFieldGetter {
		Field getField(String fname);
	}
	
	public static boolean isInitialized() { return ctx != null; }
	
	public static void Init (Context context, String langFileName, IFieldGetter g, Boolean enableExternal) {
		ctx = context;
		getter = g;
		useExternal = enableExternal;
		loadLanguage (langFileName);
	}
	
	public static void loadLanguage (String FileName) {
		// The table is replaced before parsing, and any read or parse error is swallowed, so the
		// table keeps whatever entries were parsed before the failure.
		currentLanguage = new Hashtable<String, String>();
		currenLangFile = FileName.trim();
		if (currenLangFile != "") {
			try {
				FileReader fr = new FileReader(currenLangFile);
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp;
				xpp = factory.newPullParser();
				xpp.setInput( fr );
				String name = "";
				//Parse and fill the dictionary
				for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
					// The name attribute of a string tag is remembered, and the next text event
					// becomes its value. For example, <string name="a">Hi</string> stores a → Hi.
					// Clearing name afterwards keeps only the first text chunk after each tag.
					if(eventType == XmlPullParser.START_TAG && xpp.getName().compareTo("string")==0) {
						name = xpp.getAttributeValue("", "name");
					}
					if(eventType == XmlPullParser.TEXT && name != "") {
						String value = xpp.getText();
						currentLanguage.put(name, value);
						name = "";				
					}
				}
				fr.close();
			} catch (Exception e) {}
		}
	}
	
	// get localized string
	public static String getText (String key, Object... args) {
		String result = "";
		try {
			if(useExternal && currentLanguage.containsKey(key)) {
				if(args != null && args.length > 0) {
					// External entries are used only while useExternal is set, and they are
					// formatted with String.format when args are given.
					result = String.format(currentLanguage.get(key), args);
				} else {
					result = currentLanguage.get(key);
				}
			}
			
			// The resource lookup runs only when the external table produced nothing.
			if (result == "" && getter != null) {
				int id = -1;
				Field f = null;
				try {
					f = getter.getField(key);
				} catch (Exception x) {
				}
				if (f != null) {
					try {
						id = (Integer) f.get(null);
					} catch (Exception e) {
					}
					// id stays -1 when the field read fails, and then no resource is requested.
					if(id > -1) {
						if(args != null && args.length > 0) {
							result = ctx.getString(id, args);
						} else {
							result = ctx.getString(id);
						}
					}
				}	
			}	
		} catch (Exception ex) {
			// Errors, such as a format string that does not match args, are logged, and the key is
			// returned instead.
			Log.e ("BReminder", "StringManager.getText", ex);
		}
		if(result == "") result = key; 
		return result;
	}
	
	public static void setUseExternal(Boolean state) {
		useExternal = state;
	}
}
