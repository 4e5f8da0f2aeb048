package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

/**
 * Sent with the current session: links it (a guest or Game Center account) to the account just
 * signed in (npsn, npToken), or with change true ends it and changes to that account.
 */
public class NXToyLinkAccountRequest extends NXToyBoltRequest {
	public NXToyLinkAccountRequest(long npsn, String npToken, boolean change) {
		super();
		addPathToURI(change ? "/sdk/changeAccount.nx" : "/sdk/linkAccount.nx");
		putMessageBody("npsn", npsn);
		putMessageBody("npToken", npToken);
		setResultClass(NXToyLoginResult.class);
	}
}
