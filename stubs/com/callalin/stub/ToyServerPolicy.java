/*
 * Stand-in for the platform server's policy endpoints (policy API 1: getPolicy, validatePolicy;
 * policy API 2: getPolicyList and the email, phone number and funds settlement policy requests).
 * State is kept per npsn: the policies the service offers the user (set by a test through
 * setPolicy), each with its terms, agreement toast, status and the value it collected.
 */
package com.callalin.stub;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ToyServerPolicy {
	// policy types (NXPPolicyManager.CODE_POLICY_TYPE_*) and policy API 1 codes (CODE_POLICY_*)
	public static final int TYPE_PHONE_NUMBER = 1, TYPE_EMAIL = 2, TYPE_FUNDS_SETTLEMENT = 3;
	static final int CODE_NONE = 2500, CODE_NONE_TARGET_USER = 2501, CODE_SETTLEMENT_YEARS = 2502,
			CODE_SETTLEMENT_OVER_AGE = 2504, CODE_PHONE_NUMBER = 2505;

	/** One policy offered to one user. */
	public static class Policy {
		public int type;
		/** 0 = not answered, 1 = agreed/subscribed, 2 = disagreed/unsubscribed */
		public int status;
		/** policy API 1: the answer to the policy's terms (0/1/2) */
		public int termsAgree;
		public int[] termIDs = new int[0];
		public String agreeToast;
		/** the collected phone number, email or device model */
		public String value;
	}

	private static final Map<ToyServer, ToyServerPolicy> servers = new WeakHashMap<ToyServer, ToyServerPolicy>();
	private final Map<Long, Map<Integer, Policy>> policies = new ConcurrentHashMap<Long, Map<Integer, Policy>>();

	static void register(ToyServer s) {
		ToyServerPolicy p = new ToyServerPolicy();
		synchronized (servers) {
			servers.put(s, p);
		}
		s.register("/sdk/getPolicy.nx", ex -> p.getPolicyV1(ex.account().npsn, ex.body.get("policyType").getAsString()));
		s.register("/sdk/validatePolicy.nx", ex -> p.validate(ex.account().npsn, ex.body.get("policyCode").getAsInt(), ex.body.getAsJsonObject("data")));
		s.register("/sdk/getPolicyList.nx", ex -> {
			JsonArray list = new JsonArray();
			for (Policy policy : p.of(ex.account().npsn).values())
				list.add(toJson(policy));
			JsonObject result = new JsonObject();
			result.add("policyList", list);
			return ToyServer.ok(result);
		});
		for (String method : new String[] {"get", "put", "delete"}) {
			s.register("/sdk/" + method + "EmailPolicy.nx", ex -> p.subscription(ex, TYPE_EMAIL, method, "emailID"));
			s.register("/sdk/" + method + "PhoneNumberPolicy.nx", ex -> p.subscription(ex, TYPE_PHONE_NUMBER, method, "phoneNumber"));
		}
		s.register("/sdk/getFundsSettlementPolicy.nx", ex -> p.fundsSettlement(ex.account().npsn, null));
		s.register("/sdk/putFundsSettlementPolicy.nx", ex -> p.fundsSettlement(ex.account().npsn, ex.body.has("deviceModel") ? ex.body.get("deviceModel").getAsString() : ""));
	}

	public static ToyServerPolicy of(ToyServer s) {
		synchronized (servers) {
			return servers.get(s);
		}
	}

	/** Offers the user a policy (or changes it) and returns it. */
	public Policy setPolicy(long npsn, int type, int status, String agreeToast, int... termIDs) {
		Policy policy = of(npsn).computeIfAbsent(type, t -> new Policy());
		policy.type = type;
		policy.status = status;
		policy.agreeToast = agreeToast;
		policy.termIDs = termIDs;
		return policy;
	}

	public Policy getPolicy(long npsn, int type) {
		return of(npsn).get(type);
	}

	private Map<Integer, Policy> of(long npsn) {
		return policies.computeIfAbsent(npsn, n -> new TreeMap<Integer, Policy>());
	}

	private static JsonArray terms(Policy policy) {
		JsonArray terms = new JsonArray();
		for (int id : policy.termIDs) {
			JsonObject term = new JsonObject();
			term.addProperty("termID", id);
			term.addProperty("title", "Term " + id);
			terms.add(term);
		}
		return terms;
	}

	private static JsonObject toJson(Policy policy) {
		JsonObject json = new JsonObject();
		json.addProperty("type", policy.type);
		json.addProperty("status", policy.status);
		json.add("terms", terms(policy));
		json.addProperty("agreeToast", policy.agreeToast);
		return json;
	}

	/** Policy API 1 code of a policy type. */
	private static int codeOf(Policy policy) {
		return policy.type == TYPE_PHONE_NUMBER ? CODE_PHONE_NUMBER : CODE_SETTLEMENT_YEARS;
	}

	private JsonObject getPolicyV1(long npsn, String policyType) {
		Policy policy = getPolicy(npsn, "purchase".equals(policyType) ? TYPE_FUNDS_SETTLEMENT : TYPE_PHONE_NUMBER);
		JsonArray list = new JsonArray();
		if (policy != null) {
			JsonObject json = new JsonObject();
			json.addProperty("code", codeOf(policy));
			json.add("terms", terms(policy));
			// a settlement policy's terms answer is its status
			json.addProperty("isTermsAgree", policy.type == TYPE_FUNDS_SETTLEMENT ? policy.status : policy.termsAgree);
			list.add(json);
		}
		JsonObject result = new JsonObject();
		result.add("policy", list);
		return ToyServer.ok(result);
	}

	/** Policy API 1: get/put/delete on the phone number policy, put on a settlement policy. */
	private JsonObject validate(long npsn, int code, JsonObject data) {
		boolean settlement = code >= CODE_SETTLEMENT_YEARS && code <= CODE_SETTLEMENT_OVER_AGE;
		if (code != CODE_PHONE_NUMBER && !settlement)
			return ToyServer.fail(NXToyErrorCode.INVALID_ARGS.getCode(), "Unknown policy code.", String.valueOf(code));
		Policy policy = getPolicy(npsn, settlement ? TYPE_FUNDS_SETTLEMENT : TYPE_PHONE_NUMBER);
		JsonObject result = new JsonObject();
		if (policy == null) {
			result.addProperty("code", CODE_NONE);
			return ToyServer.ok(result);
		}
		String method = data.get("method").getAsString();
		if (data.has("isTermsAgree"))
			policy.termsAgree = data.get("isTermsAgree").getAsInt();
		String phone = data.has("phone") ? data.get("phone").getAsString() : "";
		if (settlement && "put".equals(method)) {
			policy.status = policy.termsAgree == 1 ? 1 : 2;
			policy.value = data.has("deviceModel") ? data.get("deviceModel").getAsString() : null;
		} else if ("put".equals(method) && !phone.isEmpty()) {
			policy.status = 1;
			policy.value = phone;
		} else if ("delete".equals(method)) {
			policy.status = 2;
			policy.value = null;
		}
		// "get" asks whether this number is collected
		boolean met = policy.status == 1 && (settlement || !"get".equals(method) || phone.equals(policy.value));
		result.addProperty("code", met ? CODE_NONE_TARGET_USER : code);
		return ToyServer.ok(result);
	}

	/** Policy API 2: email and phone number subscriptions. */
	private JsonObject subscription(ToyServer.Exchange ex, int type, String method, String field) throws ToyServer.TokenExpired {
		Policy policy = getPolicy(ex.account().npsn, type);
		if (policy == null)
			return ToyServer.fail(NXToyErrorCode.INVALID_ARGS.getCode(), "Policy not offered.", ex.path);
		String value = ex.body.has(field) ? ex.body.get(field).getAsString() : "";
		if ("put".equals(method)) {
			if (value.isEmpty())
				return ToyServer.fail(NXToyErrorCode.INVALID_ARGS.getCode(), "Missing " + field + ".", ex.path);
			policy.status = 1;
			policy.value = value;
		} else if ("delete".equals(method)) {
			policy.status = 2;
			policy.value = null;
		}
		JsonObject result = new JsonObject();
		result.addProperty("isSubscription", policy.status);
		return ToyServer.ok(result);
	}

	/** Policy API 2: the funds settlement policy, agreed when deviceModel is given. */
	private JsonObject fundsSettlement(long npsn, String deviceModel) {
		Policy policy = getPolicy(npsn, TYPE_FUNDS_SETTLEMENT);
		if (policy != null && deviceModel != null) {
			policy.status = 1;
			policy.value = deviceModel;
		}
		JsonObject result = new JsonObject();
		if (policy != null)
			result.add("policy", toJson(policy));
		return ToyServer.ok(result);
	}
}
