/*
 * Robolectric tests of StringManager lookups, ImagesBase bitmap caching and RDLocationProvider
 * fixes on the shadowed Android runtime. The location tests share the got list and the result
 * callback. providers switches the shadow providers on or off, fix builds a Location, and
 * waitForResult pumps the main looper until the callback has filled got.
 */
package rd.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.rd.epdetect.FieldGetter;
import com.rd.epdetect.R;

/**
 * Texts, images and location, as the app and other callers use them.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void stringManagerPrefersTheExternalFileThenTheResourceThenTheKey() throws Exception {
		// The file uses the Android string-resource XML layout and holds a format placeholder, so
		// that getText with arguments can be checked.
		File lng = folder.newFile("de.lng");
		try (FileWriter w = new FileWriter(lng)) {
			w.write("<resources><string name=\"caption_exit\">Beenden</string><string name=\"counter\">%d Sekunden</string></resources>");
		}
		StringManager.Init(context, lng.getPath(), new FieldGetter(), true);
		assertEquals("Beenden", StringManager.getText("caption_exit"));
		assertEquals("3 Sekunden", StringManager.getText("counter", 3));
		// caption_about is absent from the file, so the lookup falls through to the app resource;
		// no_such_text exists nowhere and comes back as the key itself.
		assertEquals("About", StringManager.getText("caption_about"));
		assertEquals("no_such_text", StringManager.getText("no_such_text"));
		// With external texts switched off, the resource value wins even though the file still
		// defines caption_exit.
		StringManager.setUseExternal(false);
		assertEquals("Exit", StringManager.getText("caption_exit"));
		StringManager.Init(context, new File(folder.getRoot(), "missing.lng").getPath(), new FieldGetter(), true);
		assertEquals("Exit", StringManager.getText("caption_exit"));
	}

	@Test
	public void imagesAreCachedByIdAndByName() {
		ImagesBase.res = context.getResources();
		// Maps a drawable name to its R.drawable field by reflection and yields null when no such
		// field exists; getDrawableId reports that as -1.
		ImagesBase.drawableGetter = name -> {
			try {
				return R.drawable.class.getField(name);
			} catch (NoSuchFieldException e) {
				return null;
			}
		};
		Bitmap icon = ImagesBase.getBitmap(R.drawable.icon);
		assertNotNull(icon);
		// assertSame proves the second lookup, by id or by name, returns the cached Bitmap
		// instance.
		assertSame(icon, ImagesBase.getBitmap(R.drawable.icon));
		assertSame(icon, ImagesBase.getBitmap("icon"));
		assertNotNull(ImagesBase.getBitmap("file"));
		assertEquals(-1, ImagesBase.getDrawableId("no_such_image"));
	}

	List<Location> got = new ArrayList<Location>();
	RDLocationProvider.LocationResult result = new RDLocationProvider.LocationResult() {
		@Override
		public void gotLocation(Location location) {
			got.add(location);
		}
	};

	LocationManager providers(boolean gps, boolean network) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		return lm;
	}

	/**
	 * Longitude is fixed and only latitude varies, so a test can tell which fix was reported.
	 */
	static Location fix(String provider, double latitude, long time) {
		Location l = new Location(provider);
		l.setLatitude(latitude);
		l.setLongitude(21.5);
		l.setTime(time);
		return l;
	}

	/**
	 * Runs at most 300 rounds of 10 ms, idling the main looper each round so posted callbacks run,
	 * and stops once a location arrives.
	 */
	void waitForResult() throws InterruptedException {
		for (int i = 0; i < 300 && got.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void locationComesFromGpsOrFromTheNetworkWhenGpsIsOff() throws Exception {
		providers(false, false);
		assertFalse(new RDLocationProvider().getLocation(context, 1, result));

		LocationManager lm = providers(true, true);
		assertTrue(new RDLocationProvider().getLocation(context, 30, result));
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.25, 1));
		waitForResult();
		assertEquals(52.25, got.get(0).getLatitude(), 0);

		// got is cleared so the next assertion sees only the network fix.
		got.clear();
		lm = providers(false, true);
		assertTrue(new RDLocationProvider().getLocation(context, 30, result));
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 50.0, 1));
		waitForResult();
		assertEquals(50.0, got.get(0).getLatitude(), 0);
	}

	@Test
	public void afterTheTimeoutTheNewestLastKnownFixIsReported() throws Exception {
		LocationManager lm = providers(true, true);
		// The network fix is newer, 2000 against 1000, so its latitude 2 is expected after the
		// timeout.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1, 1000));
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2, 2000));
		assertTrue(new RDLocationProvider().getLocation(context, 1, result));
		// Sleeping 1500 ms outlasts the one-second timeout, so the last-known fallback runs.
		Thread.sleep(1500);
		waitForResult();
		assertEquals(1, got.size());
		assertEquals(2, got.get(0).getLatitude(), 0);
	}

	@Test
	public void mapLinkCarriesThePositionAndCaption() {
		assertEquals("http://maps.google.com/maps?q=52.25,21.5%28Anna%29&t=m&z=32",
				RDLocationProvider.getGoogleLink(fix(LocationManager.GPS_PROVIDER, 52.25, 0), "Anna"));
		// A null location yields an empty link.
		assertEquals("", RDLocationProvider.getGoogleLink(null, "Anna"));
	}
}
