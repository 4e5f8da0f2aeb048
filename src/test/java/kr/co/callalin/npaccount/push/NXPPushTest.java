/*
 * Runs the policy manager's push-policy calls and NPAccount.setPushAgreement against service
 * settings chosen through service() with push API 1 or 2. On push API 2 get, set and default
 * registration succeed. On push API 1 get and set answer the unsupported-version code, while
 * setting from terms is answered as an OnPush request. Each result is checked by error code and
 * request tag, and also by reading the policies back.
 */
package kr.co.callalin.npaccount.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;

import org.junit.Test;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.auth.result.NXToyGetPushPolicyResult;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.npaccount.push.result.v1.NXToyOffPushResult;
import kr.co.callalin.npaccount.push.result.v1.NXToyOnPushResult;

public class NXPPushTest extends PushTestBase {
	/**
	 * This is the expected error code whenever the configured push API version does not support
	 * the call.
	 */
	private static final int UNSUPPORTED = NXPPushErrorCode.UnSupportedVersionError.getValue();
	private final NXPPolicyManager policyManager = NXPPolicyManager.getInstance();

	/**
	 * Reading back must succeed, so this needs a signed-in account.
	 */
	private void assertPolicies(boolean ad, boolean night) {
		NXToyGetPushPolicyResult result = (NXToyGetPushPolicyResult) await(l -> policyManager.getPushPolicy(app, l));
		assertEquals(0, result.errorCode);
		assertEquals(ad, result.result.policies.getAdPolicy().isEnabled());
		assertEquals(night, result.result.policies.getNightPolicy().isEnabled());
	}

	@Test
	public void policyManagerOnPushV2() {
		service(1, 2);
		NXToyResult result = await(l -> policyManager.getPushPolicy(app, l));
		// Before login the get fails with 5001, but is still tagged GetPushPolicy.
		assertEquals(5001, result.errorCode);
		assertEquals(NXToyRequestTag.GetPushPolicy.getValue(), result.requestTag);

		login();
		assertPolicies(false, false);
		// With nothing registered both flags read false; registering the default makes both read
		// true.
		assertEquals(0, await(l -> policyManager.setDefaultPushPolicyIfNotRegistered(app, l)).errorCode);
		assertPolicies(true, true);

		NXPPushPolicies policies = new NXPPushPolicies();
		policies.setEnableAdPolicy(false);
		policies.setEnableNightPolicy(true);
		result = await(l -> policyManager.setPushPolicy(app, policies, l));
		assertEquals(0, result.errorCode);
		assertEquals(NXToyRequestTag.SetPushPolicy.getValue(), result.requestTag);
		// Ad off with night on reads back as both off, so night does not stay enabled while ad is
		// off.
		assertPolicies(false, false);

		// Setting from terms with false, false still reads back as both enabled.
		assertEquals(0, await(l -> policyManager.setPushPolicyFromTerms(app, false, false, l)).errorCode);
		assertPolicies(true, true);

		// The int overload called with 2 answers the unsupported code under the OffPush tag, even
		// though this is push API 2.
		result = await(l -> policyManager.setPushPolicy(app, 2, l));
		assertEquals(UNSUPPORTED, result.errorCode);
		assertEquals(NXToyRequestTag.OffPush.getValue(), result.requestTag);
	}

	@Test
	public void policyManagerOnPushV1() {
		service(1, 1);
		login();
		NXToyResult result = await(l -> policyManager.getPushPolicy(app, l));
		assertEquals(UNSUPPORTED, result.errorCode);
		result = await(l -> policyManager.setPushPolicy(app, new NXPPushPolicies(), l));
		assertEquals(UNSUPPORTED, result.errorCode);
		assertEquals(NXToyRequestTag.SetPushPolicy.getValue(), result.requestTag);

		// On push API 1, setting from terms is answered as an OnPush request and sets push agree
		// to 1.
		result = await(l -> policyManager.setPushPolicyFromTerms(app, false, false, l));
		assertEquals(NXToyRequestTag.OnPush.getValue(), result.requestTag);
		assertEquals(1, NXToyCommonPreferenceController.getInstance().getPushAgree());
		assertEquals(0, await(l -> policyManager.setDefaultPushPolicyIfNotRegistered(app, l)).errorCode);
	}

	@Test
	public void setPushAgreementTurnsPushOnThenOff() {
		NPAccount account = service(1, 1);
		login();
		NXToyResult on = await(l -> account.setPushAgreement(1, l));
		assertEquals(NXToyRequestTag.OnPush.getValue(), on.requestTag);
		// createdAt must be exactly fourteen digits.
		assertTrue(((NXToyOnPushResult) on).result.createdAt.matches("\\d{14}"));
		assertEquals(1, NXToyCommonPreferenceController.getInstance().getPushAgree());

		// Agreement value 2 turns push off and resets the stored push agree to 0.
		NXToyResult off = await(l -> account.setPushAgreement(2, l));
		assertEquals(0, off.errorCode);
		assertEquals(NXToyRequestTag.OffPush.getValue(), off.requestTag);
		assertTrue(((NXToyOffPushResult) off).result.createdAt.matches("\\d{14}"));
		assertEquals(0, NXToyCommonPreferenceController.getInstance().getPushAgree());
	}
}
