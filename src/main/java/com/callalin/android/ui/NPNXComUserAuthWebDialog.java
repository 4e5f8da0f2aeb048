/*
 * Opens the real-name authentication page. newInstance stores the theme, the encrypted value and
 * the session JSON as fragment arguments. onCreateDialog reads them back to build the page query
 * once the base dialog has made the WebView.
 */
package com.callalin.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;

import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXJsonUtil;

/**
 * The real-name authentication page, opened with the value the server encrypted for it and the
 * npsn and token of the session (JSON) that it checks.
 */
public class NPNXComUserAuthWebDialog extends NPNXComWebDialog {
	public static final String KEY_ENCRYPT = "encrypt";
	public static final String KEY_SESSION = "session";

	public static NPNXComUserAuthWebDialog newInstance(Activity activity, String encrypt, String session) {
		NPNXComUserAuthWebDialog dialog = new NPNXComUserAuthWebDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", getToyDefaultTheme(activity));
		args.putString(KEY_ENCRYPT, encrypt);
		args.putString(KEY_SESSION, session);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (dialog != null) {
			NXToySession session = NXJsonUtil.fromObject(getArguments().getString(KEY_SESSION), NXToySession.class);
			// The encrypted value and the token are URL-encoded, while the npsn is a long and
			// needs no encoding. For example, npsn 42 gives a query ending in "&npsn=42&npToken="
			// followed by the encoded token.
			loadPage("/nxcom/auth?encrypt=" + Uri.encode(getArguments().getString(KEY_ENCRYPT))
					+ "&npsn=" + session.getNpsn() + "&npToken=" + Uri.encode(session.getNPToken()));
		}
		return dialog;
	}
}
