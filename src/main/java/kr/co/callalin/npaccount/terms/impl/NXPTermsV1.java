/*
 * Runs the first terms API by posting requests through the shared request postman and passing each
 * result to an NPListener. Every request goes through post, which stamps the result with a request
 * tag before any listener sees it. makeAgreeRequest builds the agree request and can be
 * overridden, so a subclass can swap only the request and keep the rest of the flow. agree also
 * stores a returned NP token in the session. showPreAgreement and show open NPTermsDialog instead
 * of answering directly.
 */
package kr.co.callalin.npaccount.terms.impl;

import android.app.Activity;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.util.NXStringUtil;

import java.util.List;

import kr.co.callalin.npaccount.auth.request.NXToyAgreeTermsRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetTermsListRequest;
import kr.co.callalin.npaccount.auth.result.NXToyTermResult;
import kr.co.callalin.npaccount.auth.result.NXToyTermsListResult;
import kr.co.callalin.npaccount.terms.interfaces.NXPTerms;
import kr.co.callalin.toy.android.ui.auth.NPTermsDialog;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Terms API 1.
 */
public class NXPTermsV1 implements NXPTerms {

	/** The agree request of this API version. */
	protected NXToyRequest makeAgreeRequest(List<NXToyTerm> terms, boolean updateToken) {
		// updateToken is passed on unchanged: agree passes true and
		// agreeTermsWithoutUpdateToyToken passes false.
		return new NXToyAgreeTermsRequest(terms, updateToken);
	}

	@Override
	public void getTermsList(NPListener listener) {
		post(new NXToyGetTermsListRequest(), NXToyRequestTag.GetTermsList, listener);
	}

	@Override
	public void agree(Activity activity, List<NXToyTerm> terms, final NPListener listener) {
		post(makeAgreeRequest(terms, true), NXToyRequestTag.AgreeTerms, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				// The token is read only on success, and the cast expects the agree result to be
				// an NXToyTermResult. Only a token that passes isNotNull replaces the session's
				// token, and save runs after the set, so the new token is the one stored.
				if (result.errorCode == 0) {
					String npToken = ((NXToyTermResult) result).result.npToken;
					if (NXStringUtil.isNotNull(npToken)) {
						NXToySessionManager sessionManager = NXToySessionManager.getInstance();
						sessionManager.getSession().setNPToken(npToken);
						sessionManager.save();
					}
				}
				// The caller hears the result on failure too, and on success only after the
				// session has been updated.
				if (listener != null) {
					listener.onResult(result);
				}
			}
		});
	}

	@Override
	public void agreeTermsWithoutUpdateToyToken(List<NXToyTerm> terms, NPListener listener) {
		post(makeAgreeRequest(terms, false), NXToyRequestTag.AgreeTerms, listener);
	}

	@Override
	public void showPreAgreement(final Activity activity, final NPListener listener) {
		getTermsList(new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				// A failed list call goes straight to the caller's listener, and no dialog opens.
				if (result.errorCode != 0) {
					if (listener != null) {
						listener.onResult(result);
					}
					return;
				}
				// The dialog is given the caller's listener, so after a successful list the caller
				// hears from the dialog and not from this method.
				NPTermsDialog dialog = NPTermsDialog.newInstance(activity, true, true);
				dialog.setAgreeTermsList(((NXToyTermsListResult) result).result.terms);
				dialog.setResultListener(listener);
				dialog.showDialog(activity, NPTermsDialog.TAG);
			}
		});
	}

	@Override
	public void show(Activity activity, List<NXToyTerm> terms, boolean isShowBackButton, NPListener listener) {
		// With a way back, going back with required terms unanswered asks the user first.
		NPTermsDialog dialog = NPTermsDialog.newInstance(activity, false, isShowBackButton);
		dialog.setAgreeTermsList(terms);
		dialog.setResultListener(listener);
		dialog.showDialog(activity, NPTermsDialog.TAG);
	}

	private void post(NXToyRequest request, final NXToyRequestTag tag, final NPListener listener) {
		NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				// The tag is overwritten on every result, whatever the request set, so the
				// listener can tell which call answered.
				result.requestTag = tag.getValue();
				if (listener != null) {
					listener.onResult(result);
				}
			}
		});
	}
}
