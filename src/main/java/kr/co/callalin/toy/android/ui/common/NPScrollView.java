/*
 * Makes a HorizontalScrollView's touch handling depend on one flag. While scrollEnabled is false,
 * which is the default, the view neither intercepts nor consumes touches, so the row stays still
 * and its children receive the events.
 */
package kr.co.callalin.toy.android.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal row that scrolls only when scrolling is turned on.
 */
public class NPScrollView extends HorizontalScrollView {
	private boolean scrollEnabled = false;

	public NPScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollEnabled(boolean enabled) {
		this.scrollEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The && short-circuits, so the superclass never sees the event while scrolling is off.
		return scrollEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onTouchEvent(ev);
	}
}
