package kr.co.callalin.android.sns.legoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.stub.ToyServerLego;
import com.callalin.test.ToyTestBase;
import com.google.gson.JsonObject;
import com.lego.android.sdk.legoid.Cookies;

import kr.co.callalin.android.sns.legoid.request.NPLegoIdReqeustManager;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class NPLegoIdAccessTokenTest extends ToyTestBase {
	private NPLegoIdReqeustManager manager;
	private NPLegoIdAccessToken tokens;

	@Before
	public void legoStandIn() {
		NPLegoIdAccessToken.setAccessTokenDomain(server.getBaseURL() + ToyServerLego.PARTNER_TOKEN_PATH);
		// Disposing before getInstance gives fresh instances with no remembered token.
		NPLegoIdReqeustManager.disposeOfInstance();
		NPLegoIdAccessToken.disposeOfInstance();
		tokens = NPLegoIdAccessToken.getInstance();
		manager = NPLegoIdReqeustManager.getInstance();
		Cookies.deleteAll(app);
		manager.login(activity, (c, m, b) -> { });
	}

	/** code and bundle of one requestAccessToken */
	private Object[] request() {
		AtomicReference<Object[]> answer = new AtomicReference<>();
		tokens.requestAccessToken("castle", (c, m, b) -> answer.set(new Object[] {c, b}));
		waitFor(() -> answer.get() != null);
		return answer.get();
	}

	@Test
	public void tokenIsFetchedWithTheCookiesKeptAndClearedByLogout() {
		Object[] first = request();
		assertEquals(0, first[0]);
		String token = ((Bundle) first[1]).getString("KEY_ACCESSTOKEN");
		assertTrue(token.startsWith("castle."));

		Cookies.deleteAll(app); // the stand-in would refuse now, so this one comes from memory
		assertEquals(token, ((Bundle) request()[1]).getString("KEY_ACCESSTOKEN"));

		manager.login(activity, (c, m, b) -> { });
		AtomicReference<Integer> loggedOut = new AtomicReference<>();
		// loggedOut is read straight after the call, so logout answers before it returns. After
		// logout, the memory token is gone and the cookies are missing, giving
		// LEGOID_GET_COOKIES_FAILED.
		manager.logout(app, (c, m, b) -> loggedOut.set(c));
		assertEquals(0, (int) loggedOut.get());
		assertEquals(NXToyErrorCode.LEGOID_GET_COOKIES_FAILED.getCode(), request()[0]);
	}

	@Test
	public void httpErrorAndTokenlessAnswerAreReportedAsTokenFailure() {
		// An unregistered path gives an HTTP error, and a registered one that returns an empty
		// object has no token. Both report LEGOID_GET_ACCESS_TOKEN_FAILED.
		NPLegoIdAccessToken.setAccessTokenDomain(server.getBaseURL() + "/lego/missing/");
		assertEquals(NXToyErrorCode.LEGOID_GET_ACCESS_TOKEN_FAILED.getCode(), request()[0]);
		server.register("/lego/tokenless/", ex -> new JsonObject());
		NPLegoIdAccessToken.setAccessTokenDomain(server.getBaseURL() + "/lego/tokenless/");
		assertEquals(NXToyErrorCode.LEGOID_GET_ACCESS_TOKEN_FAILED.getCode(), request()[0]);
	}
}
