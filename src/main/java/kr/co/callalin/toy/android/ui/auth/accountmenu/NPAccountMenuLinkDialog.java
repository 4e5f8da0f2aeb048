/*
 * Lists login types the user can link with the current account, and calls linkAccount for the type
 * the user picks. The list starts from the stored default login type list, leaves out guest and
 * Game Center, and is sorted by NPLoginUIUtil's display priority. isProcessing stays true from the
 * pick until the answer arrives; during that time a second pick is ignored and back does not
 * reopen the menu. On success the menu's listener gets the result and the dialog closes. On
 * failure a toast shows the error and the list stays open.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;
import kr.co.callalin.toy.android.ui.common.NPScrollView;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Game Center's "add device": the list of the change menu (the service's login types less guest and
 * Game Center); the picked type's account is linked with this one, so another device reaches it.
 */
public class NPAccountMenuLinkDialog extends NPAccountMenuDialogBase {

	public NPAccountMenuLinkDialog(Activity activity, NPListener listener) {
		super(activity, listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setFrame must come after setContentView because it looks up the title bar in this
		// layout. setOnClickListener must come after setFrame, which assigns the buttons that
		// setOnClickListener wires.
		setContentView(R.layout.account_menu_change_account);
		setFrame();
		setTitle(localeManager.getString(R.string.npres_account_menu_add_device_btn));
		((TextView) findViewById(R.id.account_menu_link_account_desc)).setText(localeManager.getString(R.string.npres_account_menu_add_device_desc));
		drawAccountIcon();
		setOnClickListener();
	}

	@Override
	public void onBackPressed() {
		// super closes this dialog first, and the account menu is reopened only when no link is
		// pending.
		super.onBackPressed();
		if (!isProcessing)
			new NPAccountMenuDialog(mActivity, listener).show();
	}

	private void drawAccountIcon() {
		// A null list gives an empty menu rather than an error.
		List<Integer> types = NXToyCommonPreferenceController.getInstance().getDefaultLoginTypeList();
		List<Integer> shown = new ArrayList<Integer>();
		if (types != null) {
			for (Integer type : types) {
				// Only guest and Game Center are dropped, and the other types keep the list's
				// order until the sort.
				if (type != NPAccount.LoginTypeGuest && type != NPAccount.LoginTypeGameCenter)
					shown.add(type);
			}
		}
		Collections.sort(shown, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				// Types missing from the display order get its length, so they sort after every
				// listed type. Collections.sort is stable, so ties keep the list's order. Example:
				// Google (index 2) against Naver (index 6) gives 2 - 6 = -4, so Google comes
				// first.
				return NPLoginUIUtil.getDisplayPriority(a) - NPLoginUIUtil.getDisplayPriority(b);
			}
		});
		((NPScrollView) findViewById(R.id.account_menu_login_select_scrollview)).setScrollEnabled(shown.size() >= 4);
		LinearLayout iconLayout = (LinearLayout) findViewById(R.id.account_menu_login_icon);
		for (Integer type : shown) {
			Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.np_login_button, null);
			int selectorId = NPLoginUIUtil.getLoginSelectorResourceId(type);
			// -1 marks the not-logined type, and the button then keeps the background it was
			// inflated with.
			if (selectorId != -1)
				button.setBackgroundResource(selectorId);
			button.setText(NPLoginUIUtil.getLoginButtonDisplayText(type));
			// The type rides on the tag, and the click handler reads it back from the clicked
			// view.
			button.setTag(type);
			button.setOnClickListener(new NXClickListener() {
				@Override
				protected void onSwallowClick(View v) {
					link((Integer) v.getTag());
				}
			});
			iconLayout.addView(button);
		}
	}

	private void link(int type) {
		// A second pick that arrives before the first answer returns here, and only the callback
		// clears the flag.
		if (isProcessing)
			return;
		isProcessing = true;
		npAccount.linkAccount(mActivity, type, new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				// The answer is handled on the UI thread because it touches views, a toast, and
				// the flag that clicks read.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isProcessing = false;
						if (result.errorCode == 0) {
							listener.onResult(result);
							onDismiss();
						} else {
							// Example: errorText "Failed" with errorCode 5 shows "Failed(5)".
							Toast.makeText(mActivity, String.format("%s(%d)", result.errorText, result.errorCode), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
}
