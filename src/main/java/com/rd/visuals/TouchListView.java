/*
 * Takes over a touch gesture only when ACTION_DOWN lands inside a row's grabber view; startDrag
 * then records the row, its position and its background, and tints it. From then on, onTouchEvent
 * moves that row by the finger's offset from the down point. On release, stopDrag restores the
 * row, and the horizontal distance decides between remove and drop. Touches anywhere else get the
 * normal ListView handling.
 */
package com.rd.visuals;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows are dragged by their grabber view. A row dropped on another row is reported
 * to the DropListener; a row swiped sideways by more than half the list's width is reported to
 * the RemoveListener. The row being dragged follows the finger in the drag colour.
 */
public class TouchListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	/**
	 * No grabber view is found until setGrabberId is called, so no drag can start before then.
	 */
	private int mGrabberId = -1;
	private int mDragndropBackgroundColor;
	private View mDragView;
	private Drawable mSavedBackground;
	private int mDragPos = INVALID_POSITION;
	private float mStartX;
	private float mStartY;

	public TouchListView(Context context) {
		super(context);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	public void setGrabberId(int id) {
		mGrabberId = id;
	}

	public void setDragndropBackgroundColor(int color) {
		mDragndropBackgroundColor = color;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			mStartX = ev.getX();
			mStartY = ev.getY();
			// Returning true sends the rest of the gesture to this view's onTouchEvent instead of
			// to the rows.
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * A drag starts only when the touch lands on the grabber of a row.
	 */
	private boolean startDrag(int x, int y) {
		int pos = pointToPosition(x, y);
		if (pos == INVALID_POSITION) {
			return false;
		}
		// getChildAt counts only the visible rows, so the position is shifted: position 12 with 10
		// first visible is child 2.
		View row = getChildAt(pos - getFirstVisiblePosition());
		View grabber = row.findViewById(mGrabberId);
		if (grabber == null) {
			return false;
		}
		Rect r = new Rect();
		grabber.getDrawingRect(r);
		// The grabber's rect is moved into list coordinates so that it can be tested against the
		// touch point.
		offsetDescendantRectToMyCoords(grabber, r);
		if (!r.contains(x, y)) {
			return false;
		}
		mDragPos = pos;
		mDragView = row;
		mSavedBackground = row.getBackground();
		row.setBackgroundColor(mDragndropBackgroundColor);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragView == null) {
			return super.onTouchEvent(ev);
		}
		float dx = ev.getX() - mStartX;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mDragView.setTranslationX(dx);
				mDragView.setTranslationY(ev.getY() - mStartY);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// from and to are read before stopDrag, which resets mDragPos.
				int from = mDragPos;
				int to = dropPosition((int) ev.getY());
				stopDrag();
				if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
					break;
				}
				// On a list 480 wide, a release 250 to either side removes the row. At 200 it
				// falls back to a drop, reported only when the target row differs.
				if (Math.abs(dx) > getWidth() / 2) {
					if (mRemoveListener != null) {
						mRemoveListener.remove(from);
					}
				} else if (to != from && mDropListener != null) {
					mDropListener.drop(from, to);
				}
				break;
		}
		return true;
	}

	/**
	 * The row under y; above the first row gives the first, below the last gives the last.
	 */
	private int dropPosition(int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The first row whose bottom is below y wins; the last row catches any y beneath it.
			if (y < child.getBottom() || i == getChildCount() - 1) {
				return getFirstVisiblePosition() + i;
			}
		}
		// Reached only when the list has no children.
		return mDragPos;
	}

	private void stopDrag() {
		mDragView.setTranslationX(0);
		mDragView.setTranslationY(0);
		mDragView.setBackgroundDrawable(mSavedBackground);
		mDragView = null;
		mDragPos = INVALID_POSITION;
	}
}
