package kr.co.callalin.npaccount.terms.impl;

import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

import kr.co.callalin.npaccount.auth.request.NXToyAgreeTermsV2Request;

/**
 * Terms API 2: as version 1, but the agree request sends each answered term with its answer.
 */
public class NXPTermsV2 extends NXPTermsV1 {

	@Override
	protected NXToyRequest makeAgreeRequest(List<NXToyTerm> terms, boolean updateToken) {
		return new NXToyAgreeTermsV2Request(terms, updateToken);
	}
}
