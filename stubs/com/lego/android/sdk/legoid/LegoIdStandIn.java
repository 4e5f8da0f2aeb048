/*
 * Stand-in for the LEGO ID sign-in service behind the LEGO SDK (Login, Logout, Cookies, CurrentUser and
 * EndpointConfigurator in this package stand in for the SDK's classes): it keeps one account, the
 * logged-in user and the login's cookies in memory. The partner-token endpoint of the platform server
 * stand-in (com.callalin.stub.ToyServerLego) accepts exactly these cookies.
 */
package com.lego.android.sdk.legoid;

import com.google.gson.JsonObject;
import com.lego.android.sdk.core.ConnectionErrors;

import java.util.UUID;

public class LegoIdStandIn {
	// the account the login page signs in as
	private static String userName = "brickfan";
	private static String gender = "male";
	private static int age = 12;
	private static long birthMillis = 1272974400000L;

	private static String publicUserId;
	private static String cookies;
	private static ConnectionErrors failure;

	/** Sets the account the next login signs in as. */
	public static synchronized void setAccount(String name, String sex, int years, long birth) {
		userName = name;
		gender = sex;
		age = years;
		birthMillis = birth;
	}

	/** Makes the next login, logout, current-user or endpoint request fail with this error. */
	public static synchronized void failNextCall(ConnectionErrors error) {
		failure = error;
	}

	/** The login's cookies, or null when nobody is logged in. */
	public static synchronized String getCookies() {
		return cookies;
	}

	static synchronized ConnectionErrors takeFailure() {
		ConnectionErrors error = failure;
		failure = null;
		return error;
	}

	static synchronized String login() {
		publicUserId = UUID.randomUUID().toString();
		cookies = "LEGOSession=" + UUID.randomUUID() + "; LEGOUser=" + publicUserId;
		return publicUserId;
	}

	static synchronized void logout() {
		publicUserId = null;
		cookies = null;
	}

	/** {"Data":{...}} for the logged-in user; Authenticated is false when nobody is logged in. */
	static synchronized String currentUser() {
		JsonObject data = new JsonObject();
		data.addProperty("Authenticated", publicUserId != null);
		if (publicUserId != null) {
			data.addProperty("PublicUserId", publicUserId);
			data.addProperty("UserName", userName);
			data.addProperty("Email", userName + "@example.com");
			data.addProperty("Avatar", "avatar-" + userName + ".png");
			data.addProperty("Gender", gender);
			data.addProperty("Age", age);
			data.addProperty("DateOfBirth", "/Date(" + birthMillis + ")/");
		}
		JsonObject answer = new JsonObject();
		answer.add("Data", data);
		return answer.toString();
	}
}
