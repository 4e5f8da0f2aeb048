/*
 * Reuses the settlement consent layout for a plain buy confirmation with its own message and a
 * "confirm" button. Its overrides replace the parent's server call and NPListener reporting with a
 * two-method listener.
 */
package kr.co.callalin.toy.android.ui.etc;

import android.app.Activity;

import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;

/**
 * Asks once more whether to buy the item when funds settlement is already agreed: confirm calls
 * onSuccess, back or cancel calls onCancel with USER_CANCEL.
 */
public class NPSettlementFundItemConfirmDialog extends NPSettlementFundDialog {

	public interface NPSettlementFundItemConfirmListener {
		void onSuccess(NXToyResult result);

		void onCancel(NXToyResult result);
	}

	private NPSettlementFundItemConfirmListener confirmListener;

	public static NPSettlementFundItemConfirmDialog newInstance(Activity activity, String itemName, String itemPrice) {
		NPSettlementFundItemConfirmDialog dialog = new NPSettlementFundItemConfirmDialog();
		dialog.setArguments(arguments(activity, itemName, itemPrice));
		return dialog;
	}

	/**
	 * An overload, not an override: it sets a separate listener, and the parent's NPListener is
	 * left unused here.
	 */
	public void setResultListener(NPSettlementFundItemConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	@Override
	protected int getMessageId() {
		return R.string.npres_settlement_fund_item_confirm_msg;
	}

	@Override
	protected int getOkTextId() {
		return R.string.confirm;
	}

	@Override
	protected void onAgree() {
		// No progress dialog and no policy request here. The dialog closes, then onSuccess gets an
		// empty NXToyResult.
		dismiss();
		if (confirmListener != null) {
			confirmListener.onSuccess(new NXToyResult());
		}
	}

	@Override
	protected void onCancelled(NXToyResult result) {
		if (confirmListener != null) {
			confirmListener.onCancel(result);
		}
	}
}
