/*
 * Stand-in for the platform server's service-settings endpoint and for the push backend (plain
 * JSON under /push): push v1 answers ad push on/off with the time it was stored, push v2 keeps
 * ad and night push policies per npsn, updating only those sent (one never sent answers as
 * off). A test may set a service key's settings with setServiceSettings.
 */
package com.callalin.stub;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.callalin.npaccount.push.NXPPushErrorCode;

public class ToyServerPush {
	private static final Map<ToyServer, ToyServerPush> areas = new WeakHashMap<ToyServer, ToyServerPush>();

	private final Map<String, JsonObject> serviceSettings = new ConcurrentHashMap<String, JsonObject>();
	private final Map<Long, JsonObject> policiesV2 = new ConcurrentHashMap<Long, JsonObject>();

	static void register(ToyServer s) {
		ToyServerPush area = new ToyServerPush();
		synchronized (areas) {
			areas.put(s, area);
		}
		s.register("/sdk/getServiceInfo.nx", ex -> ToyServer.ok(area.settingsOf(ex.serviceKey)));
		s.register("/push/v1/on", ToyServerPush::onOff);
		s.register("/push/v1/off", ToyServerPush::onOff);
		s.register("/push/v2/policies/get", ex -> {
			JsonObject policies = area.policiesV2.get(ex.npsn);
			if (policies == null)
				throw pushError(404, NXPPushErrorCode.NotRegisteredNpsn.getValue(), "NotRegisteredNpsn", "npsn " + ex.npsn + " has no push policies.");
			JsonObject result = new JsonObject();
			result.add("policies", policies.deepCopy());
			return ToyServer.ok(result);
		});
		s.register("/push/v2/policies/set", ex -> {
			JsonObject policies = ex.body.getAsJsonObject("policies");
			if (ex.npsn == 0 || policies == null)
				throw pushError(400, 400, "InvalidRequest", "npsn and policies are required.");
			area.policiesV2.compute(ex.npsn, (npsn, stored) -> {
				JsonObject updated = stored == null ? offPolicies() : stored.deepCopy();
				for (String name : policies.keySet())
					updated.add(name, policies.get(name).deepCopy());
				return updated;
			});
			return ToyServer.ok(null);
		});
	}

	/**
	 * Sets what the service-settings endpoint answers for a service key. A key never set gets
	 * version 1 everywhere, a title made from its service id and guest and NXCom login.
	 */
	public static void setServiceSettings(ToyServer server, String serviceKey, int termsApiVer, int policyApiVer, int pushApiVer, String serviceTitle) {
		JsonObject settings = of(server).settingsOf(serviceKey);
		settings.addProperty("termsApiVer", termsApiVer);
		settings.addProperty("policyApiVer", policyApiVer);
		settings.addProperty("pushApiVer", pushApiVer);
		settings.addProperty("serviceTitle", serviceTitle);
	}

	private static ToyServerPush of(ToyServer server) {
		synchronized (areas) {
			return areas.get(server);
		}
	}

	private JsonObject settingsOf(String serviceKey) {
		String key = serviceKey == null ? "" : serviceKey;
		return serviceSettings.computeIfAbsent(key, k -> {
			JsonObject settings = new JsonObject();
			settings.addProperty("termsApiVer", 1);
			settings.addProperty("policyApiVer", 1);
			settings.addProperty("pushApiVer", 1);
			settings.addProperty("serviceTitle", "Service " + k.split("\\.")[0]);
			JsonArray loginTypes = new JsonArray();
			loginTypes.add(NXToyLoginType.LoginTypeGuest.getValue());
			loginTypes.add(NXToyLoginType.LoginTypeNXCom.getValue());
			settings.add("defaultLoginTypeList", loginTypes);
			return settings;
		});
	}

	private static JsonObject offPolicies() {
		JsonObject policies = new JsonObject();
		for (String name : new String[] { "adPolicy", "nightPolicy" }) {
			JsonObject off = new JsonObject();
			off.addProperty("enabled", false);
			policies.add(name, off);
		}
		return policies;
	}

	private static JsonObject onOff(ToyServer.Exchange ex) throws ToyServer.HttpFailure {
		if (ex.npsn == 0)
			throw pushError(400, 400, "InvalidRequest", "npsn is required.");
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JsonObject result = new JsonObject();
		result.addProperty("createdAt", format.format(new Date()));
		return ToyServer.ok(result);
	}

	private static ToyServer.HttpFailure pushError(int status, int code, String error, String description) {
		JsonObject body = new JsonObject();
		body.addProperty("errorCode", code);
		body.addProperty("error", error);
		body.addProperty("errorDescription", description);
		return new ToyServer.HttpFailure(status, body);
	}
}
