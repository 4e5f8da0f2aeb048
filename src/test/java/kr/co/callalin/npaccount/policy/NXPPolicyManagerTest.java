/*
 * Exercises the policy manager singleton against the stub server, which each test seeds with
 * policies for the signed-in account. Setup signs in, selects policy API 2 and push API 1, and
 * gives the telephony shadow a network operator and line number. The default locale is restored
 * after each test because the SMS test changes it. Results of asynchronous calls are collected
 * through await, and dialogs through waiting helpers. Each outcome is then checked both in the
 * returned result and in the stub's stored policy fields: value, status and termsAgree.
 */
package kr.co.callalin.npaccount.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.npaccount.R;
import com.callalin.stub.ToyServer;
import com.callalin.stub.ToyServerPolicy;
import com.callalin.test.ToyTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.npaccount.auth.result.NXToyEmailPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyFundsSettlementPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyGetPolicyListResult;
import kr.co.callalin.npaccount.auth.result.NXToyGetSmsEnabledResult;
import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyValidatePolicyResult;
import kr.co.callalin.toy.listener.NPListener;

public class NXPPolicyManagerTest extends ToyTestBase {
	/**
	 * The same number is given to the telephony shadow, so the collection tests compare the stub's
	 * stored value against it.
	 */
	private static final String PHONE = "01012345678";
	private final NXPPolicyManager manager = NXPPolicyManager.getInstance();
	/**
	 * Captured when the test object is constructed, before any test changes the default, and put
	 * back in restoreLocale.
	 */
	private final Locale defaultLocale = Locale.getDefault();
	private ToyServerPolicy policies;
	private ToyServer.Account account;

	@Before
	public void login() {
		policies = ToyServerPolicy.of(server);
		account = signIn("user", NXToyLoginType.LoginTypeNotLogined.getValue());
		// Most tests run on these versions; a test that needs a different version sets it itself.
		NXToyCommonPreferenceController.getInstance().setPolicyApiVer(2);
		NXToyCommonPreferenceController.getInstance().setPushApiVer(1);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkOperator("45005");
		// The shadow answers later telephony queries with these values.
		shadowOf(telephony).setLine1Number(PHONE);
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(defaultLocale);
	}

	/**
	 * Passes the call a listener that stores its result, then blocks in waitFor until the result
	 * is non-null; a later second answer would overwrite the first.
	 */
	private NXToyResult await(Consumer<NPListener> call) {
		AtomicReference<NXToyResult> answer = new AtomicReference<>();
		call.accept(answer::set);
		waitFor(() -> answer.get() != null);
		return answer.get();
	}

	/**
	 * The ints are read in pairs as termID then isAgree, so answers(10, 1, 11, 2) gives term 10
	 * answered 1 and term 11 answered 2. An odd count throws ArrayIndexOutOfBoundsException on the
	 * last id.
	 */
	private static List<NXToyTerm> answers(int... idAndAnswer) {
		List<NXToyTerm> terms = new ArrayList<>();
		for (int i = 0; i < idAndAnswer.length; i += 2) {
			NXToyTerm term = new NXToyTerm();
			term.termID = idAndAnswer[i];
			term.isAgree = idAndAnswer[i + 1];
			terms.add(term);
		}
		return terms;
	}

	private void grantPhoneState() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	private AlertDialog latestAlert() {
		// Waits until the latest dialog is actually showing, not just created, so that clicks
		// reach a visible dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private <T extends DialogFragment> T fragment(String tag) {
		waitFor(() -> {
			// Commits run asynchronously, so each check first executes the pending transactions;
			// this lets findFragmentByTag see a dialog that has been shown but not yet added.
			activity.getFragmentManager().executePendingTransactions();
			return activity.getFragmentManager().findFragmentByTag(tag) != null;
		});
		// The cast to T erases to DialogFragment, so a fragment of the wrong subtype fails at the
		// caller's assignment rather than here.
		@SuppressWarnings("unchecked")
		T dialog = (T) activity.getFragmentManager().findFragmentByTag(tag);
		return dialog;
	}

	@Test
	public void policyListsAndValidatePolicy() {
		// The phone policy is seeded with term 7 and termsAgree 1; the email policy is seeded with
		// 1 and no terms.
		policies.setPolicy(account.npsn, ToyServerPolicy.TYPE_PHONE_NUMBER, 0, null, 7).termsAgree = 1;
		policies.setPolicy(account.npsn, ToyServerPolicy.TYPE_EMAIL, 1, null);

		NXToyPolicyResult v1 = (NXToyPolicyResult) await(l -> manager.getPolicyListV1(activity, NXPPolicyManager.TYPE_POLICY_TERMS, l));
		// V1 lists the phone policy first, and it carries the seeded term 7 and the agreed flag.
		assertEquals(NXPPolicyManager.CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, v1.result.policy.get(0).code);
		assertEquals(1, v1.result.policy.get(0).isTermsAgree);
		assertEquals(7, v1.result.policy.get(0).terms.get(0).termID);

		NXToyGetPolicyListResult v2 = (NXToyGetPolicyListResult) await(l -> manager.getPolicyListV2(activity, l));
		// V2 returns both seeded policies, with the email policy at index 1 and its seeded 1 read
		// back as POLICY_AGREE.
		assertEquals(2, v2.result.policyList.size());
		assertEquals(NXPPolicyManager.CODE_POLICY_TYPE_EMAIL, v2.result.policyList.get(1).getType());
		assertEquals(NXPPolicyManager.POLICY_AGREE, v2.result.policyList.get(1).getStatus());

		Map<String, Object> data = new HashMap<>();
		data.put(NXPPolicyManager.CODE_VALIDATE_POLICY_DATA_PHONE, PHONE);
		data.put(NXPPolicyManager.CODE_VALIDATE_POLICY_DATA_METHOD, NXPPolicyManager.CODE_VALIDATE_POLICY_DATA_METHOD_PUT);
		// Validating with the put method stores PHONE on the stub, even though the answer code is
		// CODE_POLICY_NONE_TARGET_USER.
		NXToyValidatePolicyResult put = (NXToyValidatePolicyResult) await(l -> manager.validatePolicy(NXPPolicyManager.CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, data, l));
		assertEquals(NXPPolicyManager.CODE_POLICY_NONE_TARGET_USER, put.result.code);
		assertEquals(PHONE, policies.getPolicy(account.npsn, ToyServerPolicy.TYPE_PHONE_NUMBER).value);
	}

	@Test
	public void emailPolicyGetPutDelete() {
		policies.setPolicy(account.npsn, ToyServerPolicy.TYPE_EMAIL, 0, null);
		NXToyEmailPolicyResult put = (NXToyEmailPolicyResult) await(l -> manager.putEmailPolicy("a@b.c", l));
		// isSubscription reads 1 after the put and stays 1 for the following get; it reads 2 after
		// the delete.
		assertEquals(1, put.result.isSubscription);
		assertEquals(NXToyRequestTag.PutEmailPolicy.getValue(), put.requestTag);
		assertEquals(NXPPolicyManager.CODE_POLICY_TYPE_EMAIL, put.result.policy.getType());
		assertEquals("a@b.c", policies.getPolicy(account.npsn, ToyServerPolicy.TYPE_EMAIL).value);
		assertEquals(1, ((NXToyEmailPolicyResult) await(manager::getEmailPolicy)).result.isSubscription);
		NXToyEmailPolicyResult delete = (NXToyEmailPolicyResult) await(l -> manager.deleteEmailPolicy("a@b.c", l));
		assertEquals(2, delete.result.isSubscription);
		assertEquals(NXToyRequestTag.DeleteEmailPolicy.getValue(), delete.requestTag);
	}

	@Test
	public void phoneNumberPolicyOnPolicyApi1And2() {
		ToyServerPolicy.Policy policy = policies.setPolicy(account.npsn, ToyServerPolicy.TYPE_PHONE_NUMBER, 0, null);
		// The same put, get and delete sequence runs on both policy API versions. Because the
		// delete clears policy.value, the second pass starts from an empty value again.
		for (int version : new int[] {1, 2}) {
			NXToyCommonPreferenceController.getInstance().setPolicyApiVer(version);
			assertEquals(1, ((NXToyPhoneNumberPolicyResult) await(l -> manager.putPhoneNumberPolicy(PHONE, l))).result.isSubscription);
			assertEquals(PHONE, policy.value);
			assertEquals(1, ((NXToyPhoneNumberPolicyResult) await(l -> manager.getPhoneNumberPolicy(activity, PHONE, l))).result.isSubscription);
			assertEquals(2, ((NXToyPhoneNumberPolicyResult) await(l -> manager.deletePhoneNumberPolicy(PHONE, l))).result.isSubscription);
			assertNull(policy.value);
		}
	}

	@Test
	public void smsEnabledOnlyInKoreaWithPermissionAndCollectedNumber() {
		Locale.setDefault(Locale.US);
		// No phone permission has been granted yet; outside the Korean locale the answer is still
		// success, with isEnable false.
		NXToyGetSmsEnabledResult abroad = (NXToyGetSmsEnabledResult) await(l -> manager.getSmsEnabled(activity, l));
		assertEquals(0, abroad.errorCode);
		assertFalse(abroad.result.isEnable);

		Locale.setDefault(Locale.KOREA);
		// In the Korean locale, the missing READ_PHONE_STATE permission makes the call fail with
		// PERMISSION_DENIED.
		assertEquals(NXToyErrorCode.PERMISSION_DENIED.getCode(), await(l -> manager.getSmsEnabled(activity, l)).errorCode);

		grantPhoneState();
		ToyServerPolicy.Policy policy = policies.setPolicy(account.npsn, ToyServerPolicy.TYPE_PHONE_NUMBER, 1, null, 7);
		policy.value = PHONE;
		// Permission is granted and the number is stored, but until termsAgree is set to 1 SMS
		// stays disabled.
		assertFalse(((NXToyGetSmsEnabledResult) await(l -> manager.getSmsEnabled(activity, l))).result.isEnable);
		policy.termsAgree = 1;
		NXToyGetSmsEnabledResult enabled = (NXToyGetSmsEnabledResult) await(l -> manager.getSmsEnabled(activity, l));
		assertTrue(enabled.result.isEnable);
		assertEquals(NXToyRequestTag.GetSmsEnabled.getValue(), enabled.requestTag);
	}

	@Test
	public void consignmentConsentCollectsThePhoneNumber() {
		grantPhoneState();
		ToyServerPolicy.Policy policy = policies.setPolicy(account.npsn, ToyServerPolicy.TYPE_PHONE_NUMBER, 0, null, 7);
		AtomicReference<NXToyResult> answer = new AtomicReference<>();
		// With the phone permission granted, consent value 1 shows an alert. Confirming it must
		// set termsAgree to 1 and store the shadow's line number on the stub.
		manager.setPersonalInformationConsingenmentState(activity, 1, answer::set);
		latestAlert().findViewById(R.id.phone_number_collection_policy_confirm).performClick();
		waitFor(() -> answer.get() != null);
		assertEquals(0, answer.get().errorCode);
		assertEquals(1, policy.termsAgree);
		assertEquals(PHONE, policy.value);
	}

	@Test
	public void deniedPhonePermissionDeletesTheNumber() {
		ToyServerPolicy.Policy policy = policies.setPolicy(account.npsn, ToyServerPolicy.TYPE_PHONE_NUMBER, 1, null, 7);
		policy.value = PHONE;
		AtomicReference<NXToyResult> answer = new AtomicReference<>();
		// No phone permission is granted in this test, so confirming the alert leads to a runtime
		// permission request.
		manager.setPersonalInformationConsingenmentState(activity, 1, answer::set);
		latestAlert().findViewById(R.id.phone_number_collection_policy_confirm).performClick();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
		// Robolectric only records the permission request, so the denial is delivered to the
		// permission manager by hand, using request code 100001.
		NXRuntimePermissionManager.getInstance().onRequestPermissionsResult(100001, asked, new int[] {PackageManager.PERMISSION_DENIED});
		// After the denial a second alert appears; its positive button ends the flow with
		// PERMISSION_DENIED, and the stored status becomes 2.
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> answer.get() != null);
		assertEquals(NXToyErrorCode.PERMISSION_DENIED.getCode(), answer.get().errorCode);
		assertEquals(2, policy.status);
	}

	@Test
	public void setAllEnabledPolicyAppliesPushEmailAndPhoneSteps() {
		grantPhoneState();
		// The service title feeds the toast checked at the end. Push agree 1 and the session email
		// are the starting state that the answers below change.
		NXToyCommonPreferenceController.getInstance().setServiceTitle("Toy");
		NXToyCommonPreferenceController.getInstance().setPushAgree(1);
		NXToySessionManager.getInstance().getSession().setEmailId("a@b.c");
		// The policy text uses the {%GAMENAME} and {%DATE} placeholders; the toast must show them
		// filled with the service title and today's date.
		ToyServerPolicy.Policy email = policies.setPolicy(account.npsn, ToyServerPolicy.TYPE_EMAIL, 0, "{%GAMENAME}: mail on {%DATE}", 10);
		ToyServerPolicy.Policy phone = policies.setPolicy(account.npsn, ToyServerPolicy.TYPE_PHONE_NUMBER, 1, null, 11);
		phone.value = PHONE;
		policies.setPolicy(account.npsn, NXPPolicyManager.CODE_POLICY_TYPE_AD_PUSH, 0, null, 12);

		// Term 10 (email) is answered 1, while terms 11 (phone) and 12 (ad push) are answered 2.
		// So the email is put, the phone status becomes 2, and push agree drops to 0.
		NXToyResult result = await(l -> manager.setAllEnabledPolicy(activity, answers(10, 1, 11, 2, 12, 2), l));
		assertEquals(0, result.errorCode);
		assertEquals(2, phone.status);
		// The email value and the push agree change are only awaited after the listener has
		// answered, so they may complete later than the result.
		waitFor(() -> "a@b.c".equals(email.value) && NXToyCommonPreferenceController.getInstance().getPushAgree() == 0);
		// Formatting the current date with the manager's DATE_FORMAT builds the text the {%DATE}
		// placeholder should produce.
		String today = new java.text.SimpleDateFormat(NXPPolicyManager.DATE_FORMAT).format(new java.util.Date());
		waitFor(() -> ("Toy: mail on " + today).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void fundsSettlementDialogsOnPolicyApi1And2() {
		NXToyFundsSettlementPolicyResult none = (NXToyFundsSettlementPolicyResult) await(l -> manager.showFundsSettlement(activity, "Gem", "100", l));
		// No funds-settlement policy has been seeded yet, so the answer carries a null policy.
		assertNull(none.result.policy);

		ToyServerPolicy.Policy policy = policies.setPolicy(account.npsn, ToyServerPolicy.TYPE_FUNDS_SETTLEMENT, 2, null, 20);
		// On API 1 a consent dialog shows the policy's term as "Term 20", and pressing OK stores
		// status 1.
		NXToyCommonPreferenceController.getInstance().setPolicyApiVer(1);
		AtomicReference<NXToyResult> agreed = new AtomicReference<>();
		manager.showFundsSettlement(activity, "Gem", "100", agreed::set);
		DialogFragment consent = fragment("NPSettlementFundDialog");
		assertEquals("Term 20", ((TextView) consent.getDialog().findViewById(R.id.settlement_fund_terms)).getText().toString());
		consent.getDialog().findViewById(R.id.settlement_fund_ok).performClick();
		waitFor(() -> agreed.get() != null);
		assertEquals(0, agreed.get().errorCode);
		assertEquals(1, policy.status);

		// On API 2 an item-confirm dialog appears instead; cancelling it answers USER_CANCEL,
		// tagged with the GetPolicyList request.
		NXToyCommonPreferenceController.getInstance().setPolicyApiVer(2);
		AtomicReference<NXToyResult> cancelled = new AtomicReference<>();
		manager.showFundsSettlement(activity, "Gem", "100", cancelled::set);
		fragment("NPSettlementFundItemConfirmDialog").getDialog().findViewById(R.id.settlement_fund_cancel).performClick();
		waitFor(() -> cancelled.get() != null);
		assertEquals(NXToyErrorCode.USER_CANCEL.getCode(), cancelled.get().errorCode);
		assertEquals(NXToyRequestTag.GetPolicyList.getValue(), cancelled.get().requestTag);
	}

	@Test
	public void putFundsSettlementPolicyOnPolicyApi2() {
		ToyServerPolicy.Policy policy = policies.setPolicy(account.npsn, ToyServerPolicy.TYPE_FUNDS_SETTLEMENT, 2, null, 20);
		// This call takes the application context instead of an activity, and the given string
		// must end up as the policy value.
		NXToyFundsSettlementPolicyResult put = (NXToyFundsSettlementPolicyResult) await(l -> manager.putFundsSettlementPolicy(app, "Pixel", l));
		assertEquals(NXPPolicyManager.POLICY_AGREE, put.result.policy.getStatus());
		assertEquals("Pixel", policy.value);
	}

	@Test
	public void didAgreeAllTermsFormPolicyAnswers() {
		List<NXToyTerm> agreed = answers(1, 1, 2, 2);
		// The second list's term ids are looked up in the first. Term 1 alone, answered 1, gives
		// POLICY_AGREE. Adding term 2, answered 2, gives POLICY_DISAGREE. Term 3, absent from the
		// first list, gives POLICY_NONE.
		assertEquals(NXPPolicyManager.POLICY_AGREE, manager.didAgreeAllTermsFormPolicy(agreed, answers(1, 0)));
		assertEquals(NXPPolicyManager.POLICY_DISAGREE, manager.didAgreeAllTermsFormPolicy(agreed, answers(1, 0, 2, 0)));
		assertEquals(NXPPolicyManager.POLICY_NONE, manager.didAgreeAllTermsFormPolicy(agreed, answers(3, 0)));
	}
}
