package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

/**
 * Recovers a withdrawal-pending account and signs it in. loginInfo is the session's temporary login
 * info (loginType with id/pw, or with the guest's uuid/uuid2).
 */
public class NXToyRecoverUserRequest extends NXToyBoltRequest {
	public NXToyRecoverUserRequest(Map<String, Object> loginInfo) {
		super();
		addPathToURI("/sdk/recoverUser.nx");
		for (Map.Entry<String, Object> entry : loginInfo.entrySet())
			putMessageBody(entry.getKey(), entry.getValue());
		setResultClass(NXToyLoginResult.class);
	}
}
