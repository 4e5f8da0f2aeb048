package kr.co.callalin.mdev.android.view.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that swallows a repeat click coming within a short time of the last one.
 */
public abstract class NXClickListener implements View.OnClickListener {
	private static final long MIN_CLICK_INTERVAL = 600;
	private long lastClickTime;

	@Override
	public final void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		if (lastClickTime != 0 && now - lastClickTime < MIN_CLICK_INTERVAL)
			return;
		lastClickTime = now;
		onSwallowClick(v);
	}

	protected abstract void onSwallowClick(View v);
}
