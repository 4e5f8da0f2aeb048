/*
 * Shows a URL in a WebView that fills a dialog fragment. newInstance puts the SDK theme and the
 * URL in the arguments. The base's onCreateDialog reads the theme from them, and this class reads
 * the URL. A subclass can wrap the page in more views by overriding makeContentView.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * A web page over the whole screen; back closes it.
 */
public class NPWebDialogFullScreen extends NPDialogBase {
	protected static final String KEY_URL = "url";

	public static NPWebDialogFullScreen newInstance(Activity activity, String url) {
		NPWebDialogFullScreen fragment = new NPWebDialogFullScreen();
		fragment.setArguments(makeArguments(activity, url));
		return fragment;
	}

	/**
	 * Subclasses can reuse these arguments, so the base still finds the theme under the key it
	 * reads.
	 */
	protected static Bundle makeArguments(Activity activity, String url) {
		Bundle args = new Bundle();
		args.putInt("android:theme", getToyDefaultTheme(activity));
		args.putString(KEY_URL, url);
		return args;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The base returns null when no activity is attached, and the fragment is then dismissed
		// instead of loading a page.
		if (dialog == null) {
			dismiss();
			return null;
		}
		WebView webView = new WebView(activity);
		// Links open inside the dialog rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString(KEY_URL));
		dialog.setContentView(makeContentView(webView));
		// MATCH_PARENT in both directions makes the dialog cover the screen instead of wrapping
		// its content.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		return dialog;
	}

	/** The dialog's content around the page. */
	protected View makeContentView(WebView webView) {
		return webView;
	}
}
