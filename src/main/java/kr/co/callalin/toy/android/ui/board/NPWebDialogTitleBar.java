/*
 * Shows a web page below a bar holding a title and an X button. newInstance adds the title to the
 * URL arguments that makeArguments builds. makeContentView reads the title back and stacks the bar
 * above the web view that the parent class supplies. The X button dismisses the dialog.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A web page under a title bar with a close button.
 */
public class NPWebDialogTitleBar extends NPWebDialogFullScreen {
	private static final String KEY_TITLE = "title";

	public static NPWebDialogTitleBar newInstance(Activity activity, String title, String url) {
		NPWebDialogTitleBar fragment = new NPWebDialogTitleBar();
		Bundle args = makeArguments(activity, url);
		args.putString(KEY_TITLE, title);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected View makeContentView(WebView webView) {
		LinearLayout bar = new LinearLayout(activity);
		TextView title = new TextView(activity);
		title.setText(getArguments().getString(KEY_TITLE));
		// A zero width with weight 1 lets the title take whatever width the close button leaves,
		// which pushes the button to the right edge.
		bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button close = new Button(activity);
		close.setText("X");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		bar.addView(close);

		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(bar);
		// A zero height with weight 1 makes the web view fill all the height below the bar.
		content.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		return content;
	}
}
