/*
 * Shows a consent dialog whose message, item line, joined term titles and button labels all come
 * from the locale manager. Subclasses change the dialog by overriding the getMessageId,
 * getOkTextId, onAgree and onCancelled hooks. Call setResultListener and setPolicyTerms before
 * onCreateDialog runs, because both are read only there or in later clicks. The OK button leads to
 * onAgree. The cancel button and the back key both lead to onCancelled.
 */
package kr.co.callalin.toy.android.ui.etc;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Asks for consent to funds settlement before an item is bought: the item, its price and the
 * policy's terms. Agreeing puts the funds settlement policy and reports its result; back or cancel
 * reports USER_CANCEL.
 */
public class NPSettlementFundDialog extends NPDialogBase {

	/**
	 * Argument keys for the item name and price, which are formatted into the item line.
	 */
	private static final String KEY_ITEM_NAME = "itemName";
	private static final String KEY_ITEM_PRICE = "itemPrice";

	/**
	 * May stay null; each report checks it first, so the result is then dropped.
	 */
	private NPListener resultListener;
	/**
	 * Null or empty leaves the terms text blank.
	 */
	private List<NXToyTerm> policyTerms;

	public static NPSettlementFundDialog newInsatnce(Activity activity, String itemName, String itemPrice) {
		NPSettlementFundDialog dialog = new NPSettlementFundDialog();
		dialog.setArguments(arguments(activity, itemName, itemPrice));
		return dialog;
	}

	/**
	 * Package-private so that the confirm subclass builds the same arguments. The "android:theme"
	 * entry holds the toy's default theme for the parent class.
	 */
	static Bundle arguments(Activity activity, String itemName, String itemPrice) {
		Bundle args = new Bundle();
		args.putInt("android:theme", getToyDefaultTheme(activity));
		args.putString(KEY_ITEM_NAME, itemName);
		args.putString(KEY_ITEM_PRICE, itemPrice);
		return args;
	}

	public void setResultListener(NPListener resultListener) {
		this.resultListener = resultListener;
	}

	public void setPolicyTerms(List<NXToyTerm> policyTerms) {
		this.policyTerms = policyTerms;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// If the parent class yields no dialog, the fragment dismisses itself and shows nothing.
		if (dialog == null) {
			dismiss();
			return null;
		}
		dialog.setContentView(R.layout.np_settlement_fund);
		// Stretches the window to full width while its height follows the content.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
		((TextView) dialog.findViewById(R.id.settlement_fund_message)).setText(localeManager.getString(getMessageId()));
		((TextView) dialog.findViewById(R.id.settlement_fund_item)).setText(String.format(localeManager.getString(R.string.npres_settlement_fund_item),
				getArguments().getString(KEY_ITEM_NAME), getArguments().getString(KEY_ITEM_PRICE)));

		// Titles are joined with a newline and no trailing separator. For example, titles "A" and
		// "B" give "A\nB", and one title gives just "A".
		StringBuilder terms = new StringBuilder();
		if (policyTerms != null) {
			for (NXToyTerm term : policyTerms) {
				terms.append(terms.length() == 0 ? "" : "\n").append(term.title);
			}
		}
		((TextView) dialog.findViewById(R.id.settlement_fund_terms)).setText(terms);

		Button ok = (Button) dialog.findViewById(R.id.settlement_fund_ok);
		ok.setText(localeManager.getString(getOkTextId()));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAgree();
			}
		});
		Button cancel = (Button) dialog.findViewById(R.id.settlement_fund_cancel);
		cancel.setText(localeManager.getString(R.string.npres_cancel));
		// Cancel goes through onBackPressed, so it reports USER_CANCEL exactly as the back key
		// does.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		return dialog;
	}

	@Override
	public void onBackPressed() {
		// The parent handles the back key first, and then the listener gets USER_CANCEL.
		super.onBackPressed();
		onCancelled(new NXToyResult(NXToyErrorCode.USER_CANCEL.getCode(), "user canceled", ""));
	}

	/**
	 * Hook for the message string; the confirm subclass swaps in its own text.
	 */
	protected int getMessageId() {
		return R.string.npres_settlement_fund_consent_msg;
	}

	protected int getOkTextId() {
		return R.string.npres_settlement_fund_agree_btn;
	}

	/**
	 * Shows the progress dialog while the policy is put with the stored device model. In the
	 * callback, both dialogs close before the listener runs, so the listener can open new UI
	 * without this dialog still in the way. The listener receives the server's result unchanged,
	 * whether it succeeded or failed.
	 */
	protected void onAgree() {
		progressDialog.show();
		String deviceModel = NXToyCommonPreferenceController.getInstance().getDeviceModel();
		NXPPolicyManager.getInstance().putFundsSettlementPolicy(activity, deviceModel, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				progressDialog.dismiss();
				dismiss();
				if (resultListener != null) {
					resultListener.onResult(result);
				}
			}
		});
	}

	/**
	 * Hook for every cancel path, reached from onBackPressed.
	 */
	protected void onCancelled(NXToyResult result) {
		if (resultListener != null) {
			resultListener.onResult(result);
		}
	}
}
