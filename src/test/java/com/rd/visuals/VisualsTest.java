/*
 * Exercises the com.rd.visuals controls inside a bare PreferenceActivity. Preferences are attached
 * to a fresh screen so that they persist to the host's shared preferences. Dialogs are shown,
 * their buttons, rows and swatches are clicked, and results are read back from storage, from
 * getters or from a listener that records which button fired. find walks a view tree to reach
 * widgets that the dialogs build in code, and idle runs queued main-looper work after clicks and
 * touches.
 */
package com.rd.visuals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The control library's dialogs and preferences, used as a caller uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class VisualsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A screen for the dialogs and preferences to live in. */
	public static class Host extends PreferenceActivity {
	}

	/**
	 * JUnit makes a new instance for each test, so every test gets its own host and an empty
	 * clicks list.
	 */
	Host host = Robolectric.setupActivity(Host.class);
	List<Integer> clicks = new ArrayList<Integer>();
	DialogInterface.OnClickListener listener = (d, which) -> clicks.add(which);

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A preference made as XML would make it, on a screen of the host, so that it persists. */
	<T extends Preference> T attach(T p) {
		// Each call replaces the host's screen, so a preference attached earlier leaves it, though
		// its stored value stays.
		PreferenceScreen screen = host.getPreferenceManager().createPreferenceScreen(host);
		host.setPreferenceScreen(screen);
		// Adding the preference to the screen gives it its manager, which is when a declared
		// default gets stored.
		screen.addPreference(p);
		return p;
	}

	SharedPreferences prefs() {
		return host.getPreferenceManager().getSharedPreferences();
	}

	static org.robolectric.android.AttributeSetBuilder attrs(String key, String summary) {
		return Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, key).addAttribute(android.R.attr.summary, summary);
	}

	/** Every view of the type in v's tree. */
	public static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
		// The walk is pre-order and depth-first with the root included; matches are appended to
		// found, which is also returned.
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
		return found;
	}

	@Test
	public void colorPreferencePicksClearsAndCancels() {
		// The %08x summary is a format applied to the colour, so red reads ffff0000.
		ColorPreference color = attach(new ColorPreference(host, attrs("color", "%08x").addAttribute(android.R.attr.title, "Colour").build()));
		color.performClick(host.getPreferenceScreen());
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		List<View> swatches = new ArrayList<View>();
		for (View v : find(picker.getWindow().getDecorView(), View.class, new ArrayList<View>())) {
			// Swatches are the views tagged with an Integer; the first carries 0, and clicking the
			// second picks red and closes the picker.
			if (v.getTag() instanceof Integer) {
				swatches.add(v);
			}
		}
		assertEquals(0, swatches.get(0).getTag());
		swatches.get(1).performClick();
		assertFalse(picker.isShowing());
		assertEquals(Color.RED, prefs().getInt("color", 0));
		assertEquals("ffff0000", color.getSummary().toString());

		// The buttons come from this picker's window, and the later clicks still reach them
		// because reopening shows the same dialog again.
		List<Button> buttons = find(picker.getWindow().getDecorView(), Button.class, new ArrayList<Button>());
		color.performClick(host.getPreferenceScreen());
		buttons.get(1).performClick();
		assertEquals(Color.RED, prefs().getInt("color", 0));
		color.performClick(host.getPreferenceScreen());
		assertEquals("$Clear", buttons.get(0).getText().toString());
		buttons.get(0).performClick();
		assertEquals(Color.BLACK, color.getColor());
		assertEquals(Color.BLACK, prefs().getInt("color", 0));

		// an XML default is a color; with no summary declared, none shows
		ColorPreference white = attach(new ColorPreference(host, Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, "white")
				.addAttribute(android.R.attr.defaultValue, "@android:color/white").build()));
		// The resource default is resolved to a colour and stored when the preference is attached.
		assertEquals(Color.WHITE, white.getColor());
		assertEquals(Color.WHITE, prefs().getInt("white", 0));
		assertEquals("", white.getSummary().toString());
	}

	@Test
	public void doublePreferenceStoresTypedTextAsFloat() {
		DoublePreference number = attach(new DoublePreference(host, attrs("factor", "x %s").build()));
		number.performClick(host.getPreferenceScreen());
		number.getEditText().setText("2.5");
		((AlertDialog) number.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The value is kept as a float in storage and as the typed text.
		assertEquals(2.5f, prefs().getFloat("factor", 0), 0);
		assertEquals("x 2.5", number.getSummary().toString());
		assertEquals("2.5", number.getText());
		number.performClick(host.getPreferenceScreen());
		number.getEditText().setText("");
		((AlertDialog) number.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Empty text is not stored, so 2.5 remains.
		assertEquals(2.5f, prefs().getFloat("factor", 0), 0);

		// an XML default is text; with no summary declared, the value shows
		DoublePreference rate = attach(new DoublePreference(host, Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, "rate")
				.addAttribute(android.R.attr.defaultValue, "1.5").build()));
		// A text default is parsed and stored as a float; with no summary format, the summary is
		// the value itself.
		assertEquals(1.5f, prefs().getFloat("rate", 0), 0);
		assertEquals("1.5", rate.getSummary().toString());
	}

	@Test
	public void dateDialogReportsAPickedDateOrAClear() {
		List<String> got = new ArrayList<String>();
		DateDialog date = new DateDialog(host, new DateDialog.OnDateAcceptListener() {
			public void onDateAccept(DateDialog d, int y, int m, int day) {
				got.add(y + "-" + m + "-" + day);
			}

			public void onDateClear(DateDialog d) {
				got.add("clear");
			}
		}, 2026, 11, 16);
		date.setClearButton(true, "Clear");
		// updateDate replaces the date given to the constructor, and the listener gets the updated
		// values as passed, month included.
		date.updateDate(2027, 0, 2);
		date.show();
		date.dpd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The same DateDialog can be shown again after accepting; its neutral button, labelled by
		// setClearButton, reports a clear instead of a date.
		date.show();
		assertEquals("Clear", date.dpd.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		date.dpd.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Arrays.asList("2027-0-2", "clear"), got);
	}

	@Test
	public void folderPickerBrowsesFoldersFirstAndPicks() throws Exception {
		File b = folder.newFolder("b");
		folder.newFolder("A");
		File song = folder.newFile("a.wav");
		FolderPicker.Config config = new FolderPicker.Config();
		FolderPicker picker = new FolderPicker(host, listener, 0, folder.getRoot().getPath(), config);
		ListView list = find(picker.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		// Without acceptFiles there are three rows: the parent folder, then the folders A and b;
		// a.wav is not listed.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(folder.getRoot().getParentFile(), list.getAdapter().getItem(0));
		assertEquals("A", ((File) list.getAdapter().getItem(1)).getName());
		// Clicking a folder moves into it, and row 0, the parent, moves back out.
		list.performItemClick(null, 2, 2);
		assertEquals(b.getPath(), picker.getPath());
		list.performItemClick(null, 0, 0);
		assertEquals(folder.getRoot().getPath(), picker.getPath());
		Button ok = find(picker.getWindow().getDecorView(), Button.class, new ArrayList<Button>()).get(0);
		ok.performClick();
		assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE), clicks);
		// Accepting reports BUTTON_POSITIVE and remembers the folder in LastDir.
		assertEquals(folder.getRoot().getPath(), FolderPicker.LastDir);

		config.acceptFiles = true;
		// With acceptFiles, a start folder that does not exist still lists the temporary folder's
		// four rows, files after folders, and getPath stays null until a file is clicked.
		FolderPicker files = new FolderPicker(host, listener, 0, new File(folder.getRoot(), "gone").getPath(), config);
		list = find(files.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		assertEquals(4, list.getAdapter().getCount());
		assertNull(files.getPath());
		list.performItemClick(null, 3, 3);
		assertEquals(song.getPath(), files.getPath());
	}

	@Test
	public void orderPickerReordersByDragAndRemovesBySwipe() {
		OrderPicker<String> picker = new OrderPicker<String>(host, listener, 0, android.R.id.text2);
		ArrayList<String> items = new ArrayList<String>(Arrays.asList("a", "b", "c", "d"));
		// At most three rows show at once, so the list is sized to three rows plus the two
		// dividers between them.
		picker.show(picker.new ItemsAdapter(host, android.R.layout.simple_list_item_2, android.R.id.text1, items), 3);
		idle();
		ListView list = find(picker.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		View row = list.getChildAt(0);
		assertEquals(3 * row.getHeight() + 2 * list.getDividerHeight(), list.getLayoutParams().height);

		// Dragging the first row's grabber down onto the third row moves a to index 2.
		drag(list, list.getChildAt(0), 0, list.getChildAt(2).getTop() + 5);
		assertEquals(Arrays.asList("b", "c", "a", "d"), picker.getOrder());
		// A sideways move of three quarters of the width removes the row, here c.
		drag(list, list.getChildAt(1), list.getWidth() * 3 / 4, 0);
		assertEquals(Arrays.asList("b", "a", "d"), picker.getOrder());
		// a touch off the grabber moves nothing
		View off = list.getChildAt(0).findViewById(android.R.id.text1);
		// text1 is the row's label, not the grabber text2, so this press starts no drag.
		touch(list, MotionEvent.ACTION_DOWN, 5, off.getTop() + 2);
		touch(list, MotionEvent.ACTION_UP, 5, list.getChildAt(2).getTop() + 5);
		assertEquals(Arrays.asList("b", "a", "d"), picker.getOrder());

		find(picker.getWindow().getDecorView(), Button.class, new ArrayList<Button>()).get(0).performClick();
		assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE), clicks);

		// of two equal items, the dragged one moves
		items.addAll(Arrays.asList("b", "e"));
		// items now holds b, a, d, so the list becomes b, a, d, b, e; dragging the b at row 3 up
		// to row 1 must move that b and not the first.
		picker.show(picker.new ItemsAdapter(host, android.R.layout.simple_list_item_2, android.R.id.text1, items), 5);
		idle();
		drag(list, list.getChildAt(3), 0, list.getChildAt(1).getTop() + 5);
		assertEquals(Arrays.asList("b", "b", "a", "d", "e"), picker.getOrder());
	}

	/** Presses a row's grabber, moves by dx and to the list's y, and lets go. */
	static void drag(ListView list, View row, int dx, int toY) {
		View grabber = row.findViewById(android.R.id.text2);
		int x = grabber.getLeft() + 5;
		// Touch coordinates are in the list's space: the row's top plus the grabber's offset
		// inside the row, at the grabber's middle.
		int y = row.getTop() + grabber.getTop() + grabber.getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// A dx of 0 means a vertical drag to toY; any other dx is a sideways swipe at the starting
		// height.
		touch(list, MotionEvent.ACTION_MOVE, x + dx, dx == 0 ? toY : y);
		touch(list, MotionEvent.ACTION_UP, x + dx, dx == 0 ? toY : y);
		idle();
	}

	static void touch(ListView list, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void aboutActivityShowsItsFieldsAndRegistrationOnlyWhenRegistered() {
		AboutActivity.Title = "About Demo";
		AboutActivity.ApplicationName = "Demo";
		AboutActivity.AuthorText = "by us";
		AboutActivity.InfoText = "See https://example.com";
		// Registration is considered but IsRegistered is still false, so the registration line
		// stays hidden.
		AboutActivity.ConsiderRegistration = true;
		AboutActivity.RegisteredString = "Registered to Ann";
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("About Demo", about.getTitle().toString());
		assertEquals("Demo", about.txtApplicationName.getText().toString());
		// The version name is shown with the word version before it.
		assertEquals("version 1.0", about.txtVersionName.getText().toString());
		assertEquals("by us", about.txtAuthor.getText().toString());
		assertEquals(1, about.txtWelcome.getUrls().length);
		assertEquals(View.GONE, about.txtRegisteredTo.getVisibility());
		// The statics are read when the activity is created, so a new activity is needed to see
		// the change.
		AboutActivity.IsRegistered = true;
		about = Robolectric.setupActivity(AboutActivity.class);
		assertEquals(View.VISIBLE, about.txtRegisteredTo.getVisibility());
		assertEquals("Registered to Ann", about.txtRegisteredTo.getText().toString());
	}
}
