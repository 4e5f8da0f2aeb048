/*
 * Gives the SDK's dialog fragments a shared dialog. onCreateDialog records the host activity,
 * makes a progress dialog, and builds a Dialog whose back key calls this fragment's onBackPressed,
 * which subclasses may override and which dismisses by default. showDialog stores the activity
 * before showing.
 */
package kr.co.callalin.toy.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXProgressDialog;

/**
 * Base of the SDK's screens: a dialog fragment themed by its "android:theme" argument whose back
 * key goes to onBackPressed.
 */
public class NPDialogBase extends DialogFragment {
	protected Activity activity;
	protected NXProgressDialog progressDialog;

	public static int getToyDefaultTheme(Activity activity) {
		return R.style.ToyDefaultTheme;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = getActivity();
		// Subclasses must check for this null before using the dialog.
		if (activity == null)
			return null;
		progressDialog = new NXProgressDialog(activity);
		// When there are no arguments or no theme key, the theme is 0, and Dialog then uses the
		// context's default dialog theme.
		int theme = getArguments() == null ? 0 : getArguments().getInt("android:theme", 0);
		return new Dialog(activity, theme) {
			@Override
			public void onBackPressed() {
				NPDialogBase.this.onBackPressed();
			}
		};
	}

	public void onBackPressed() {
		dismiss();
	}

	public void showDialog(Activity activity, String tag) {
		this.activity = activity;
		show(activity.getFragmentManager(), tag);
	}
}
