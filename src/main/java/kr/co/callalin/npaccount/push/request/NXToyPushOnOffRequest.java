package kr.co.callalin.npaccount.push.request;

import com.callalin.core.requestpostman.request.NXToyPushRequest;

import kr.co.callalin.npaccount.push.result.v1.NXToyOffPushResult;
import kr.co.callalin.npaccount.push.result.v1.NXToyOnPushResult;

/**
 * Push v1: turns the user's ad push on or off.
 */
public class NXToyPushOnOffRequest extends NXToyPushRequest {
	public NXToyPushOnOffRequest(boolean on) {
		super();
		addPathToURI(on ? "/v1/on" : "/v1/off");
		setResultClass(on ? NXToyOnPushResult.class : NXToyOffPushResult.class);
	}
}
