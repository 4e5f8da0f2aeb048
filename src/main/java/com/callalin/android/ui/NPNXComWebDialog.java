/*
 * Hosts a server page in a full-screen dialog. onCreateDialog builds a WebView whose client shows
 * the inherited progress dialog when a page starts and hides it when the page finishes. loadPage
 * prefixes the page-server base, so subclasses and the search calls pass only a path. loadPage
 * needs onCreateDialog to have run first, because the WebView is made there.
 */
package com.callalin.android.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalin.core.requestpostman.constants.NXToyServerURL;
import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * A dialog showing one page of the page server in a WebView, with the loading spinner up while
 * the page loads.
 */
public class NPNXComWebDialog extends NPDialogBase {
	protected WebView webView;
	protected NPAuthListener resultListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A null base dialog is passed on unchanged, and subclasses check for it before loading a
		// page.
		if (dialog == null)
			return null;
		webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The progress dialog is dismissed only while it is showing, so repeated finish
				// callbacks do nothing.
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});
		dialog.setContentView(webView);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		progressDialog.setMessage(loadingMessage());
		return dialog;
	}

	/** Loads a page of the page server, path relative to its base. */
	protected void loadPage(String path) {
		webView.loadUrl(NXToyServerURL.getPageServerURL() + path);
	}

	public void initSearchID() {
		loadPage("/nxcom/searchId");
	}

	public void initSearchPW() {
		loadPage("/nxcom/searchPw");
	}

	public void setResultListener(NPAuthListener listener) {
		resultListener = listener;
	}

	public String loadingMessage() {
		return getString(R.string.progress_loading);
	}
}
