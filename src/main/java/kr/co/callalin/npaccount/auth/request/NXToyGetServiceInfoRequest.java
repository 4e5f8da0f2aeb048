package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyServiceInfoResult;

/**
 * Asks the platform server for the service's settings; the service key goes in the header.
 */
public class NXToyGetServiceInfoRequest extends NXToyBoltRequest {
	public NXToyGetServiceInfoRequest() {
		super();
		addPathToURI("/sdk/getServiceInfo.nx");
		setResultClass(NXToyServiceInfoResult.class);
	}
}
