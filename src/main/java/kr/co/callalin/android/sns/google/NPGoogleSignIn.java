package kr.co.callalin.android.sns.google;

import android.app.Activity;

/**
 * Google sign-in handed from the login screen to the sign-up screen.
 */
public class NPGoogleSignIn {

	public NPGoogleSignIn(Activity activity) {
	}
}
