/*
 * Builds the sign-up dialog: newInstance packs the theme and the session JSON into the fragment
 * arguments, and onCreateDialog loads the sign-up page once the base dialog has set up the
 * WebView.
 */
package com.callalin.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import kr.co.callalin.android.sns.google.NPGoogleSignIn;

/**
 * The sign-up page. Keeps the Google sign-in of the login screen.
 */
public class NPNXComSignUpSelectDialog extends NPNXComWebDialog {
	public static final String KEY_SESSION = "session";

	private NPGoogleSignIn googleSignIn;

	public static NPNXComSignUpSelectDialog newInstance(Activity activity, String session) {
		NPNXComSignUpSelectDialog dialog = new NPNXComSignUpSelectDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", getToyDefaultTheme(activity));
		args.putString(KEY_SESSION, session);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The base returns null without making a WebView, so the page is loaded only when a dialog
		// exists.
		if (dialog != null)
			loadPage("/nxcom/signup");
		return dialog;
	}

	public void setGoogleSignIn(NPGoogleSignIn googleSignIn) {
		this.googleSignIn = googleSignIn;
	}
}
