package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.session.model.NXToyTerm;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.NXToyTermResult;

/**
 * Terms API 1: saves the user's answers as two id lists, the agreed and the declined terms;
 * unanswered terms are left out. With updateToken the server issues a new NP token in the answer.
 */
public class NXToyAgreeTermsRequest extends NXToyBoltRequest {
	public NXToyAgreeTermsRequest(List<NXToyTerm> terms, boolean updateToken) {
		this("/sdk/agreeTerms.nx", updateToken);
		List<Integer> agreed = new ArrayList<Integer>();
		List<Integer> declined = new ArrayList<Integer>();
		for (NXToyTerm term : terms) {
			if (term.isAgree == 1) {
				agreed.add(term.termID);
			} else if (term.isAgree == 2) {
				declined.add(term.termID);
			}
		}
		putMessageBody("agreeTermIDs", agreed);
		putMessageBody("disagreeTermIDs", declined);
	}

	protected NXToyAgreeTermsRequest(String path, boolean updateToken) {
		super();
		addPathToURI(path);
		putMessageBody("updateToken", updateToken ? 1 : 0);
		setResultClass(NXToyTermResult.class);
	}
}
