/*
 * Stand-in for the platform server's ID/password endpoints (the Nexon.com login): sign-in, npsn
 * lookup, member number lookup, the value that opens the real-name authentication page and that
 * page, which clears needAuth for the session it is given. Accounts are ToyServer's (addAccount);
 * a test marks one with needAuth.
 */
package com.callalin.stub;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import kr.co.callalin.mdev.crypt.NXCrypto;

public class ToyServerAuth {
	private static final AtomicLong nexonSNCounter = new AtomicLong(70000000);

	static void register(ToyServer s) {
		s.register("/sdk/signIn.nx", ex -> {
			JsonObject error = checkIdPw(s, ex.body);
			if (error != null)
				return error;
			ToyServer.Account account = s.accountById(ex.body.get("id").getAsString());
			JsonObject state = ToyServerAccount.stateError(account);
			if (state != null)
				return state;
			if (account.umKey == null)
				account.umKey = UUID.randomUUID().toString();
			JsonObject result = new JsonObject();
			result.addProperty("npSN", account.npsn);
			result.addProperty("umKey", account.umKey);
			result.addProperty("isNewUser", account.token == null ? 1 : 0);
			result.addProperty("npToken", s.issueToken(account));
			result.add("termsAgree", ToyServerTerms.of(s).listFor(account.npsn).get("terms"));
			if (account.needAuth) {
				JsonObject answer = ToyServer.fail(NXToyErrorCode.NEED_AUTH.getCode(), "Real-name authentication is needed.", "");
				answer.add("result", result);
				return answer;
			}
			account.loginType = ex.body.get("loginType").getAsInt();
			return ToyServer.ok(result);
		});
		s.register("/sdk/getNpsn.nx", ex -> {
			if (s.accountById(ex.body.get("id").getAsString()) == null)
				return ToyServer.fail(NXToyErrorCode.NPSN_NOT_FOUND.getCode(), "No npsn for this ID.", "");
			JsonObject error = checkIdPw(s, ex.body);
			if (error != null)
				return error;
			JsonObject result = new JsonObject();
			result.addProperty("npsn", s.accountById(ex.body.get("id").getAsString()).npsn);
			return ToyServer.ok(result);
		});
		s.register("/sdk/getNexonSNByNXKLogin.nx", ex -> {
			JsonObject error = checkIdPw(s, ex.body);
			if (error != null)
				return error;
			ToyServer.Account account = s.accountById(ex.body.get("id").getAsString());
			if (account.nexonSN == 0)
				account.nexonSN = nexonSNCounter.incrementAndGet();
			JsonObject result = new JsonObject();
			result.addProperty("nexonSN", account.nexonSN);
			return ToyServer.ok(result);
		});
		// the caller's npsn and the time, sealed with a key of the service
		s.register("/sdk/encryptForNXKRealNameAuth.nx", ex -> {
			String plain = ex.npsn + ":" + System.currentTimeMillis();
			byte[] key = NXCrypto.encodeHmacSha256("NXKRealName", String.valueOf(ex.serviceKey));
			JsonObject result = new JsonObject();
			result.addProperty("encrypt", NXCrypto.encryptWithAES128ToHex(key, plain.getBytes(StandardCharsets.UTF_8)));
			return ToyServer.ok(result);
		});
		// the real-name authentication page: the npsn and token it is given name the account it checks
		s.register("/page/nxcom/auth", ex -> {
			ToyServer.Account account = ToyServerAccount.signedIn(s, ex.body);
			JsonObject page = new JsonObject();
			if (account == null) {
				page.addProperty("text", "This page is not for this session.");
				throw new ToyServer.HttpFailure(403, page);
			}
			account.needAuth = false;
			page.addProperty("text", "The check is done. Close this page and log in again.");
			return page;
		});
	}

	/** null when the body's id and pw match an account, else the error answer. */
	private static JsonObject checkIdPw(ToyServer s, JsonObject body) {
		ToyServer.Account account = s.accountById(body.get("id").getAsString());
		if (account == null)
			return ToyServer.fail(NXToyErrorCode.INVALID_ARGS.getCode(), "The ID does not exist.", "");
		if (!account.pw.equals(body.get("pw").getAsString()))
			return ToyServer.fail(NXToyErrorCode.INVALID_ARGS.getCode(), "The password is wrong.", "");
		return null;
	}
}
