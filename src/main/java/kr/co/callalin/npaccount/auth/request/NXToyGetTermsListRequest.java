package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyTermsListResult;

/**
 * The service's terms, each with the current user's answer (0 when nobody is logged in).
 */
public class NXToyGetTermsListRequest extends NXToyBoltRequest {
	public NXToyGetTermsListRequest() {
		super();
		addPathToURI("/sdk/getTermsList.nx");
		setResultClass(NXToyTermsListResult.class);
	}
}
