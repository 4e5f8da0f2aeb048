/*
 * Gives the toy UI its own progress dialog type, built from an activity alone.
 */
package kr.co.callalin.toy.android.ui.dialog;

import android.app.Activity;

import kr.co.callalin.mdev.android.view.NXProgressDialog;

public class NPLoadingDialog extends NXProgressDialog {

	public NPLoadingDialog(Activity activity) {
		super(activity);
	}
}
