/*
 * Tests the singleton request manager under Robolectric against LegoIdStandIn, reading every
 * answer through one shared listener that records the last code and bundle into fields. Each test
 * starts with all cookies deleted and failNextCall reset with null. The tests cover cookie lookup
 * before and after login, endpoint configuration into CoreSettings along with how queued
 * connection errors map to error codes, and the profile fields returned after login. Each
 * assertion reads the fields right after its call, so the tests need the listener to answer before
 * the call returns.
 */
package kr.co.callalin.android.sns.legoid.request;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.lego.android.sdk.core.ConnectionErrors;
import com.lego.android.sdk.core.CoreSettings;
import com.lego.android.sdk.legoid.Cookies;
import com.lego.android.sdk.legoid.LegoIdStandIn;

import kr.co.callalin.android.sns.NPAuthListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NPLegoIdReqeustManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final NPLegoIdReqeustManager manager = NPLegoIdReqeustManager.getInstance();
	private int code;
	private Bundle bundle;
	/**
	 * The message argument is ignored, and each answer overwrites code and bundle, so an assertion
	 * only ever sees the most recent call's result.
	 */
	private final NPAuthListener listener = (c, m, b) -> { code = c; bundle = b; };

	@Before
	public void loggedOut() {
		Cookies.deleteAll(context);
		LegoIdStandIn.failNextCall(null);
	}

	private void login() {
		// get() returns the activity as built, without running its lifecycle callbacks, and a
		// fresh activity is built on every login.
		manager.login(Robolectric.buildActivity(Activity.class).get(), listener);
	}

	@Test
	public void requestCookieAnswersTheLoginsCookies() {
		manager.requestCookie(listener);
		// No login has happened yet and the cookies were deleted in setup, so the lookup must fail
		// with the cookie error code.
		assertEquals(NXToyErrorCode.LEGOID_GET_COOKIES_FAILED.getCode(), code);
		login();
		manager.requestCookie(listener);
		assertEquals(0, code);
		// The bundle must hold exactly the cookie string the SDK reports for the login just made.
		assertEquals(LegoIdStandIn.getCookies(), bundle.getString(NPLegoIdReqeustManager.KEY_LEGOID_COOKIES));
	}

	@Test
	public void endpointConfiguratorSetsTheSettingsAndMapsConnectionErrors() {
		manager.executeEndpointConfigurator(context, "castle", "LIVE", listener);
		assertEquals(0, code);
		assertEquals("castle", CoreSettings.EXPERIENCE);
		assertEquals(30000, CoreSettings.TIME_OUT_CONNECTION);
		assertEquals(30000, CoreSettings.TIME_OUT_SOCKET);

		// The two arrays are paired by index, so each queued error must come back as the code at
		// the same position; for example, NoConnection maps to LEGOID_UNKNOWN_ERROR.
		ConnectionErrors[] errors = {ConnectionErrors.SocketTimeout, ConnectionErrors.ResponseError, ConnectionErrors.NoConnection};
		NXToyErrorCode[] codes = {NXToyErrorCode.NETWORK_TIMEOUT, NXToyErrorCode.LEGOID_COMMON_RESPONSE_ERROR, NXToyErrorCode.LEGOID_UNKNOWN_ERROR};
		for (int i = 0; i < errors.length; i++) {
			LegoIdStandIn.failNextCall(errors[i]);
			manager.executeEndpointConfigurator(context, "castle", "LIVE", listener);
			assertEquals(codes[i].getCode(), code);
		}
	}

	@Test
	public void loginThenCurrentUserGivesTheProfile() {
		manager.getCurrentUser(context, listener);
		assertEquals(NXToyErrorCode.LEGOID_GET_USERINFO_FAILED.getCode(), code);

		// The gender strings deliberately differ in case, and the expected KEY_GENDER is the loop
		// index, so MALE gives 0, female gives 1 and other gives 2.
		String[] genders = {"MALE", "female", "other"};
		for (int i = 0; i < genders.length; i++) {
			// Each pass sets a new name and age before logging in again, so the profile must
			// reflect the latest account.
			LegoIdStandIn.setAccount("brick" + i, genders[i], 9 + i, 1272974400000L); // 2010-05-04 12:00 UTC
			login();
			assertEquals(0, code);
			String id = bundle.getString(NPLegoIdReqeustManager.KEY_LOGIN_RESULT);
			manager.getCurrentUser(context, listener);
			assertEquals(0, code);
			// The id returned by login must match the id in the profile.
			assertEquals(id, bundle.getString("KEY_ID"));
			assertEquals("brick" + i, bundle.getString("KEY_PERSON_NAME"));
			assertEquals(i, bundle.getInt("KEY_GENDER"));
			assertEquals(9 + i, bundle.getInt("KEY_AGERANGE_MIN"));
			assertEquals(9 + i, bundle.getInt("KEY_AGERANGE_MAX"));
			// The epoch milliseconds set above must come back as a dotted year.month.day string.
			assertEquals("2010.05.04", bundle.getString("KEY_BIRTHDAY"));
		}
	}
}
