package kr.co.callalin.mdev.android.view;

import android.app.Activity;
import android.app.ProgressDialog;

import com.callalin.npaccount.R;

/**
 * A spinner with the loading text that the user cannot cancel.
 */
public class NXProgressDialog extends ProgressDialog {

	public NXProgressDialog(Activity activity) {
		super(activity);
		setMessage(activity.getString(R.string.progress_loading));
		setCancelable(false);
	}
}
