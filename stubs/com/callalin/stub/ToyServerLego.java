/*
 * Stand-in for LEGO's partner-token endpoint, served by the platform server stand-in (plain JSON under
 * /lego): GET PARTNER_TOKEN_PATH + experience + ".json" answers {"Token": ...} when the request's Cookie
 * header carries the cookies of the LEGO ID stand-in's login (com.lego.android.sdk.legoid.LegoIdStandIn),
 * else 401. NPLegoIdAccessToken.setAccessTokenDomain(server.getBaseURL() + PARTNER_TOKEN_PATH) points the SDK at it.
 */
package com.callalin.stub;

import com.google.gson.JsonObject;
import com.lego.android.sdk.legoid.LegoIdStandIn;

import java.util.UUID;

public class ToyServerLego {
	public static final String PARTNER_TOKEN_PATH = "/lego/account/v1/partnertoken/";

	static void register(ToyServer s) {
		s.register(PARTNER_TOKEN_PATH, ex -> {
			String cookies = LegoIdStandIn.getCookies();
			if (cookies == null || !cookies.equals(ex.headers.getFirst("Cookie"))) {
				JsonObject body = new JsonObject();
				body.addProperty("Message", "Not logged in.");
				throw new ToyServer.HttpFailure(401, body);
			}
			String experience = ex.path.substring(PARTNER_TOKEN_PATH.length()).replace(".json", "");
			JsonObject answer = new JsonObject();
			answer.addProperty("Token", experience + "." + UUID.randomUUID());
			return answer;
		});
	}
}
