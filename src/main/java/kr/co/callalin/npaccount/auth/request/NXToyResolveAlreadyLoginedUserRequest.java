package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

/**
 * Signs in an account that is in use on another device, from the session's temporary login info:
 * the other device's session is dropped, or (dropOtherSession false) the current guest is linked.
 */
public class NXToyResolveAlreadyLoginedUserRequest extends NXToyBoltRequest {
	public NXToyResolveAlreadyLoginedUserRequest(Map<String, Object> loginInfo, boolean dropOtherSession) {
		super();
		addPathToURI("/sdk/resolveAlreadyLoginedUser.nx");
		for (Map.Entry<String, Object> entry : loginInfo.entrySet())
			putMessageBody(entry.getKey(), entry.getValue());
		putMessageBody("dropOtherSession", dropOtherSession);
		setResultClass(NXToyLoginResult.class);
	}
}
