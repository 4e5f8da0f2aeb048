/*
 * Stand-in for the platform server's account endpoints (the login part of NPAccount): guest
 * sign-in by device uuid, recovery of a withdrawal-pending account, resolving an account in use on
 * another device, linking and changing accounts, and user info. An account's state comes from
 * ToyServer.Account's flags, which a test sets (withdrawing, otherDevice, channelingUrl).
 */
package com.callalin.stub;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.google.gson.JsonObject;

public class ToyServerAccount {
	static final String GUEST_ID_PREFIX = "guest:";
	static final int WITHDRAW_EXPIRES_IN_DAYS = 7;
	// loginResultType values of NXToyLoginResult
	static final int LOGIN = 0, LINK = 1, CHANGE = 2;

	static void register(final ToyServer s) {
		s.register("/sdk/signInGuest.nx", ex -> {
			String uuid = str(ex.body, "uuid");
			if (uuid == null)
				return ToyServer.fail(NXToyErrorCode.INVALID_ARGS.getCode(), "uuid is missing.", "");
			ToyServer.Account account = guestOf(s, uuid);
			boolean isNew = account.token == null;
			JsonObject error = stateError(account);
			return error != null ? error : signIn(s, account, LOGIN, isNew);
		});
		s.register("/sdk/recoverUser.nx", ex -> {
			ToyServer.Account account = byLoginInfo(s, ex.body);
			if (account == null)
				return ToyServer.fail(NXToyErrorCode.NPSN_NOT_FOUND.getCode(), "No such account.", "");
			account.withdrawing = false;
			JsonObject error = stateError(account);
			return error != null ? error : signIn(s, account, LOGIN, false);
		});
		s.register("/sdk/resolveAlreadyLoginedUser.nx", ex -> {
			ToyServer.Account account = byLoginInfo(s, ex.body);
			if (account == null)
				return ToyServer.fail(NXToyErrorCode.NPSN_NOT_FOUND.getCode(), "No such account.", "");
			account.otherDevice = false;
			JsonObject error = stateError(account);
			if (error != null)
				return error;
			if (ex.body.has("dropOtherSession") && !ex.body.get("dropOtherSession").getAsBoolean()) {
				link(ex.account(), account);
				return signIn(s, account, LINK, false);
			}
			return signIn(s, account, LOGIN, false);
		});
		s.register("/sdk/linkAccount.nx", ex -> {
			ToyServer.Account current = ex.account();
			ToyServer.Account target = signedIn(s, ex.body);
			if (target == null)
				return ToyServer.fail(NXToyErrorCode.INVALID_ARGS.getCode(), "The account to link is not signed in.", "");
			link(current, target);
			return signIn(s, target, LINK, false);
		});
		s.register("/sdk/changeAccount.nx", ex -> {
			ToyServer.Account current = ex.account();
			ToyServer.Account target = signedIn(s, ex.body);
			if (target == null)
				return ToyServer.fail(NXToyErrorCode.INVALID_ARGS.getCode(), "The account to change to is not signed in.", "");
			current.token = null;
			return signIn(s, target, CHANGE, false);
		});
		s.register("/sdk/getUserInfo.nx", ex -> {
			ToyServer.Account account = ex.account();
			JsonObject result = new JsonObject();
			result.addProperty("npSN", account.npsn);
			result.addProperty("loginType", account.loginType);
			result.addProperty("accountId", account.loginType == NXToyLoginType.LoginTypeGuest.getValue() ? "" : account.id);
			result.addProperty("umKey", account.umKey);
			return ToyServer.ok(result);
		});
	}

	/** The guest account of the device with this uuid, made on its first sign-in. */
	public static ToyServer.Account guestOf(ToyServer s, String uuid) {
		ToyServer.Account account = s.accountById(GUEST_ID_PREFIX + uuid);
		if (account == null) {
			account = s.addAccount(GUEST_ID_PREFIX + uuid, "");
			account.loginType = NXToyLoginType.LoginTypeGuest.getValue();
		}
		return account;
	}

	/**
	 * The answer a sign-in gets for an account that is withdrawing, in use on another device or
	 * waiting for a channeling agreement; null when it may sign in.
	 */
	static JsonObject stateError(ToyServer.Account account) {
		if (account.withdrawing) {
			JsonObject answer = ToyServer.fail(NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode(), "This account is being withdrawn.", "");
			JsonObject result = new JsonObject();
			result.addProperty("npSN", account.npsn);
			result.addProperty("withdrawExpiresIn", WITHDRAW_EXPIRES_IN_DAYS);
			answer.add("result", result);
			return answer;
		}
		if (account.otherDevice)
			return ToyServer.fail(NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE.getCode(), "This account is in use on another device.", "");
		if (account.channelingUrl != null) {
			JsonObject detail = new JsonObject();
			detail.addProperty("channelingErrorMessage", "Please agree to move your account to this service.");
			detail.addProperty("channelingUrl", account.channelingUrl);
			return ToyServer.fail(NXToyErrorCode.NEED_CHANNELING_AGREE.getCode(), "Channeling agreement needed.", detail.toString());
		}
		return null;
	}

	/** Issues a new token (ending any other session) and answers the login result with the user's terms. */
	static JsonObject signIn(ToyServer s, ToyServer.Account account, int loginResultType, boolean isNew) {
		JsonObject result = new JsonObject();
		result.addProperty("npSN", account.npsn);
		result.addProperty("npToken", s.issueToken(account));
		result.addProperty("umKey", account.umKey);
		result.addProperty("isNewUser", isNew ? 1 : 0);
		result.addProperty("loginResultType", loginResultType);
		result.add("termsAgree", ToyServerTerms.of(s).listFor(account.npsn).get("terms"));
		return ToyServer.ok(result);
	}

	/** A guest linked to another account is merged into it: the device gets a new guest next time. */
	private static void link(ToyServer.Account current, ToyServer.Account target) {
		if (current.npsn != target.npsn && current.loginType == NXToyLoginType.LoginTypeGuest.getValue()) {
			current.id = null;
			current.token = null;
		}
	}

	/** The account of body's loginType with its id and pw, or the guest of its uuid. */
	private static ToyServer.Account byLoginInfo(ToyServer s, JsonObject body) {
		int loginType = body.has("loginType") ? body.get("loginType").getAsInt() : 0;
		if (loginType == NXToyLoginType.LoginTypeGuest.getValue())
			return str(body, "uuid") == null ? null : s.accountById(GUEST_ID_PREFIX + str(body, "uuid"));
		ToyServer.Account account = s.accountById(str(body, "id"));
		return account != null && account.pw != null && account.pw.equals(str(body, "pw")) ? account : null;
	}

	/** The account of body's npsn, if body's npToken is its current token. */
	static ToyServer.Account signedIn(ToyServer s, JsonObject body) {
		ToyServer.Account account = body.has("npsn") ? s.accountByNpsn(body.get("npsn").getAsLong()) : null;
		return account != null && account.token != null && account.token.equals(str(body, "npToken")) ? account : null;
	}

	private static String str(JsonObject body, String key) {
		return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
	}
}
