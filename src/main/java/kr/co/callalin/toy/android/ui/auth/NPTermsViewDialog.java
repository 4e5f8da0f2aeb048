/*
 * Shows one term read-only: a localized description, plus the title and content passed to
 * newInstance and read back from the fragment arguments. The close button only dismisses this
 * dialog; it reports no result and changes no agreement state.
 */
package kr.co.callalin.toy.android.ui.auth;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;

public class NPTermsViewDialog extends NPDialogBase {

	public static final String TAG = "NPTermsViewDialog";

	/** 表示すべき約款のタイトル */
	private static final String KEY_TERMS_TITLE = "termsTitle";
	/** 表示すべき約款のコンテンツ */
	private static final String KEY_TERMS_CONTENT = "termsContent";

	/**
	 * 約款照会ダイアログの設定
	 * 
	 * @param activity
	 * @param title
	 * @param content
	 * @return 約款照会ダイアログ
	 */
	public static NPTermsViewDialog newInstance(Activity activity, String title, String content) {
		final NPTermsViewDialog fragment = new NPTermsViewDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", getToyDefaultTheme(activity));
		args.putString(KEY_TERMS_TITLE, title);
		args.putString(KEY_TERMS_CONTENT, content);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * npterms_viewレイアウトで約款照会画面を構成
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// When the base class returns no dialog, this fragment dismisses itself and returns null
		// without touching any view.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (dialog == null) {
			dismiss();
			dialog = null;
		} else {
			dialog.setContentView(R.layout.npterms_view);
			// Layout size is set after setContentView so the full-screen size applies to the
			// inflated terms view.
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();

			TextView description = (TextView) dialog.findViewById(R.id.npterm_description);
			TextView title = (TextView) dialog.findViewById(R.id.nptermview_title);
			TextView article = (TextView) dialog.findViewById(R.id.nptermview_content);
			Button btnClose = (Button) dialog.findViewById(R.id.npterms_view_close);

			// Title and content come from the arguments, not fields, so they survive the fragment
			// being recreated from its arguments.
			String termsTitle = getArguments().getString(KEY_TERMS_TITLE);
			String termsContent = getArguments().getString(KEY_TERMS_CONTENT);
			
			description.setText(localeManager.getString(R.string.nptermsview_description));
			title.setText(termsTitle);
			article.setText(termsContent);
			
			btnClose.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					NPTermsViewDialog.this.dismiss();
				}
			});

		}

		return dialog;
	}
}
