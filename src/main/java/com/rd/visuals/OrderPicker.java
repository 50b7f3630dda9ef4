/*
 * Shows a dialog in which the user reorders a list by dragging or removes items from it, using a
 * TouchListView. show(ItemsAdapter, int) binds the adapter and takes the adapter's backing
 * ArrayList as items. The drop and remove listeners edit that same list in place and refresh the
 * adapter, so the caller's list changes while the dialog is open. Ok reports BUTTON_POSITIVE to
 * the listener and getOrder returns the edited list; either button dismisses the dialog.
 */
package com.rd.visuals;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import rd.common.Utils;

public class OrderPicker<T> extends Dialog implements View.OnClickListener
{
	private TouchListView list;
	private Button mOkButton;
	private Button mCancelButton;
	private DialogInterface.OnClickListener mListener;

	/**
	 * The same list object the adapter displays; it is null until show(ItemsAdapter, int) runs.
	 */
	ArrayList<T> items;

	private TouchListView.DropListener onDrop = new TouchListView.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
			// Removes the element at from, then inserts it at to in the shortened list. For
			// example, [a,b,c] with drop(0,2) gives [b,c,a].
			T item = items.remove(from);
			items.add(to, item);
			((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		}
	};

	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener()
	{
		@Override
		public void remove(int which)
		{
			// Removes the row at which; every later row moves up one position.
			items.remove(which);
			((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		}
	};
	int grabberId;

	public OrderPicker(Context context, DialogInterface.OnClickListener listener, int themeId, int grabberId)
	{
		super(context, themeId);
		mListener = listener;

		// Must be stored before setLayout, which passes it to the list.
		this.grabberId = grabberId;
		setLayout(context);

	}

	private LinearLayout setLayout(Context context)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		LinearLayout layContent = new LinearLayout(context);
		layContent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		layContent.setOrientation(LinearLayout.VERTICAL);
		layContent.setPadding(8, 0, 8, 0);
		layout.addView(layContent);

		list = new TouchListView(context);
		list.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		list.setCacheColorHint(0);
		list.setSelector(android.R.drawable.list_selector_background);
		list.setDrawingCacheEnabled(false);
		list.setDropListener(onDrop);
		list.setRemoveListener(onRemove);
		list.setGrabberId(grabberId);
		list.setDragndropBackgroundColor(Color.argb(200, 150, 150, 150));
		layContent.addView(list);

		LinearLayout layButton = new LinearLayout(context);
		layButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layButton.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(layButton);

		mOkButton = new Button(context);
		mOkButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		mOkButton.setText("Ok");
		mOkButton.setOnClickListener(this);
		layButton.addView(mOkButton);
		mCancelButton = new Button(context);
		mCancelButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		mCancelButton.setText("Cancel");
		mCancelButton.setOnClickListener(this);
		layButton.addView(mCancelButton);
		setContentView(layout);

		list.setDividerHeight(10);

		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(250);
		LayoutAnimationController controller = new LayoutAnimationController(animation);
		list.setLayoutAnimation(controller);

		return layout;
	}

	@Override
	public void onClick(View v)
	{
		// Cancel dismisses without a callback; changes already made to items stay in the list.
		if (v == mOkButton && mListener != null)
		{
			mListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
		}
		dismiss();
	}

	/**
	 * Keeps its own reference to the list it gives to ArrayAdapter, so the dialog can read and
	 * edit it. The count and the items are read straight from that list.
	 */
	public class ItemsAdapter extends ArrayAdapter<T>
	{
		protected ArrayList<T> items;

		public ItemsAdapter(Context context, int resource, int textViewResourceId, ArrayList<T> objects)
		{
				super(context, resource, textViewResourceId, objects);
				items = objects;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public void clear()
		{
			// Empties the list without notifying the view.
			items.clear();
		}

		@Override
		public T getItem(int index)
		{
			return items.get(index);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids follow position, so an item's id changes after it is moved.
			return position;
		}

		LayoutInflater mInflater = LayoutInflater.from(getContext());
	}

	/**
	 * The adapter must be bound and items set before super.show, since the drop and remove
	 * listeners edit items.
	 */
	public void show(ItemsAdapter adapter, int itemsVisible)
	{
		list.setAdapter(adapter);
		items = adapter.items;
		Utils.setListViewHeightBasedOnChildren(list, itemsVisible);
		super.show();
	}

	@Override
	public void show()
	{
		// use show(ItemsAdapter, int) instead
	}

	/**
	 * Returns the live list, so it reflects every drop and remove made so far.
	 */
	public ArrayList<T> getOrder()
	{
		return items;
	}

	/**
	 * The buttons are built in the constructor, so this can be called any time after construction.
	 */
	public void setPositiveButtonText(String text)
	{
		mOkButton.setText(text);
	}

	public void setNegativeButtonText(String text)
	{
		mCancelButton.setText(text);
	}
}
