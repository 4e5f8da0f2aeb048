package com.callalin.core.requestpostman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyServerURL;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.requestpostman.request.NXToyPushRequest;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.request.NXToyStoreRequest;
import com.callalin.core.requestpostman.result.NXToyCreateTokenResult;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.stub.ToyServer;
import com.callalin.test.ToyTestBase;
import com.google.gson.JsonObject;

import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

public class NXToyRequestPostmanTest extends ToyTestBase {

	/**
	 * Signs in the account "user" with the not-logged-in type, so the session has a valid npsn and
	 * token.
	 */
	private ToyServer.Account login() {
		return signIn("user", NXToyLoginType.LoginTypeNotLogined.getValue());
	}

	private NXToyBoltRequest bolt(String path, Class<? extends NXToyResult> resultClass) {
		NXToyBoltRequest request = new NXToyBoltRequest();
		request.addPathToURI(path);
		request.setResultClass(resultClass);
		return request;
	}

	private NXToyResult post(NXToyRequest request) {
		AtomicReference<NXToyResult> answer = new AtomicReference<>();
		NXToyRequestPostman.getInstance().postRequest(request, answer::set);
		waitFor(() -> answer.get() != null);
		return answer.get();
	}

	/**
	 * The blocking call runs on its own thread. waitFor keeps idling the main looper until that
	 * thread has ended.
	 */
	private NXToyResult postSync(NXToyRequest request) {
		AtomicReference<NXToyResult> answer = new AtomicReference<>();
		Thread worker = new Thread(() -> answer.set(NXToyRequestPostman.getInstance().postSyncRequest(request)));
		worker.start();
		waitFor(() -> !worker.isAlive());
		return answer.get();
	}

	/** The server answers a whoami request only with the account's current token. */
	private void registerWhoAmI() {
		// The answer joins the account id and the "ask" body field: account "user" asking "name"
		// gets "user:name".
		server.register("/sdk/whoami.nx", ex -> {
			JsonObject result = new JsonObject();
			result.addProperty("npToken", ex.account().id + ":" + ex.body.get("ask").getAsString());
			return ToyServer.ok(result);
		});
	}

	@Test
	public void postRequestSendsEncryptedBoltBodyAndDecryptsTheAnswer() {
		ToyServer.Account account = login();
		NXToyResult result = post(bolt("/sdk/createNPToken.nx", NXToyCreateTokenResult.class));
		assertEquals(0, result.errorCode);
		assertEquals(account.token, ((NXToyCreateTokenResult) result).result.npToken);
	}

	@Test
	public void postSyncRequestFromWorkerThread() throws Exception {
		login();
		registerWhoAmI();
		NXToyBoltRequest request = bolt("/sdk/whoami.nx", NXToyCreateTokenResult.class);
		request.putMessageBody("ask", "name");
		assertEquals("user:name", ((NXToyCreateTokenResult) postSync(request)).result.npToken);
	}

	@Test
	public void errorAnswersBecomeResults() throws Exception {
		login();
		NXToyResult bolt = post(bolt("/sdk/unknown.nx", NXToyResult.class));
		assertEquals(NXToyErrorCode.INVALID_ARGS.getCode(), bolt.errorCode);
		assertEquals("/sdk/unknown.nx", bolt.errorDetail);

		NXToyPushRequest push = new NXToyPushRequest();
		push.addPathToURI("/unknown");
		// A push request's path gains a "/push" prefix, so "/unknown" comes back as
		// "/push/unknown". A store path comes back as given.
		assertEquals("/push/unknown", post(push).errorDetail);

		NXToyStoreRequest store = new NXToyStoreRequest();
		store.addPathToURI("/store/unknown");
		assertEquals("/store/unknown", post(store).errorDetail);

		server.register("/sdk/broken.nx", ex -> { throw new IllegalStateException("broken"); });
		assertEquals(NXToyErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR.getCode(), post(bolt("/sdk/broken.nx", NXToyResult.class)).errorCode);

		// an HTML page is no Bolt answer: it can't be decrypted
		assertEquals(NXToyErrorCode.PARSE_ERR5.getCode(), post(bolt("/page/term/1", NXToyResult.class)).errorCode);

		// a 4xx body that lacks one of the error fields
		server.register("/sdk/partial.nx", ex -> {
			JsonObject body = new JsonObject();
			body.addProperty("errorCode", NXToyErrorCode.INVALID_ARGS.getCode());
			throw new ToyServer.HttpFailure(400, body);
		});
		assertEquals(NXToyErrorCode.PARSE_ERR1.getCode(), post(bolt("/sdk/partial.nx", NXToyResult.class)).errorCode);

		int closedPort;
		// Port 0 takes a free port, and the socket closes when the try ends, so nothing listens
		// there. This step changes the global server URL, which is why it runs last.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		NXToyServerURL.setServerURL("http://127.0.0.1:" + closedPort);
		assertEquals(NXToyErrorCode.NETWORK_CONNECTION_LOST.getCode(), post(bolt("/sdk/createNPToken.nx", NXToyCreateTokenResult.class)).errorCode);
	}

	@Test
	public void expiredTokenIsRefreshedAndTheRequestSentAgain() {
		ToyServer.Account account = login();
		registerWhoAmI();
		server.expireToken(account.npsn);
		NXToyBoltRequest request = bolt("/sdk/whoami.nx", NXToyCreateTokenResult.class);
		request.putMessageBody("ask", "again");
		NXToyResult result = post(request);
		assertEquals("user:again", ((NXToyCreateTokenResult) result).result.npToken);
		assertEquals(account.token, NXToySessionManager.getInstance().getSession().getNPToken());
		assertTrue(app.getSharedPreferences("NXToyCommonPreferences", 0).getString("session", "").contains(account.token));
	}

	@Test
	public void failedTokenRefreshGivesInvalidNetwork() {
		NXToySession stranger = new NXToySession();
		stranger.setNpsn(42);
		NXToySessionManager.getInstance().setSession(stranger);
		registerWhoAmI();
		NXToyBoltRequest request = bolt("/sdk/whoami.nx", NXToyLoginResult.class);
		request.putMessageBody("ask", "x");
		NXToyResult result = post(request);
		assertEquals(NXToyErrorCode.INVALID_NETWORK.getCode(), result.errorCode);
		assertTrue(result instanceof NXToyLoginResult);

		NXToyResult sync = postSync(request);
		assertEquals(NXToyErrorCode.INVALID_NETWORK.getCode(), sync.errorCode);
		assertTrue(sync instanceof NXToyLoginResult);

		// the refresh request itself answered with token expired is not refreshed again
		server.register("/sdk/createNPToken.nx", ex -> ToyServer.fail(NXToyErrorCode.TOYSERVER_TOKEN_EXPIRED.getCode(), "Token expired.", ex.path));
		assertEquals(NXToyErrorCode.INVALID_NETWORK.getCode(), post(request).errorCode);
		assertEquals(NXToyErrorCode.INVALID_NETWORK.getCode(), postSync(request).errorCode);
	}
}
