/*
 * Static helpers: a null-or-empty string test, a sleep that swallows interruption, and a
 * measurement that fixes a ListView's height to a number of rows.
 */
package rd.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Small helpers shared by the app and the control library.
 */
public class Utils {
	public static final int MILISECONDS_SECOND = 1000;

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Sleeps the calling thread; an interruption just ends the sleep early.
	 */
	public static void Sleep(long miliseconds) {
		try {
			Thread.sleep(miliseconds);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Sizes the list to show itemsVisible rows of its adapter (or all, when there are fewer),
	 * measured, with the dividers between them.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView, int itemsVisible) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		// With itemsVisible 3, five rows of 40 px and a 2 px divider, the height is 3×40 plus 2×2,
		// which gives 124. With no rows the height becomes 0.
		int count = Math.min(itemsVisible, adapter.getCount());
		int height = 0;
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, listView);
			// Unspecified specs measure each row at its natural size, not bounded by the list's
			// width.
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		if (count > 1) {
			height += listView.getDividerHeight() * (count - 1);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
