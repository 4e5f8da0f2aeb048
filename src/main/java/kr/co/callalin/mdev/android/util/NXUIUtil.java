package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.widget.TextView;

/**
 * Small views built in code.
 */
public class NXUIUtil {

	/**
	 * A padded text view, e.g. for the body of an alert.
	 */
	public static TextView makeTextView(Context context, String text, int gravity) {
		TextView textView = new TextView(context);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		textView.setGravity(gravity);
		textView.setText(text);
		return textView;
	}
}
