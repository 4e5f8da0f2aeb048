/*
 * Robolectric tests for the push and policy setting screens, each opened through NXPPolicyManager.
 * A test sets service settings and logs in through PushTestBase, seeds policies on the test
 * server, then finds the screen fragment by tag, toggles rows and confirms each result alert.
 * Which dialog opens, which rows show and which entry point reports unsupported follow from the
 * service settings, the push API version preference, the locale, telephony values and granted
 * permissions. Server state is read back through NXPPush.getPolicy or ToyServerPolicy to prove
 * each toggle was saved.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;
import com.callalin.stub.ToyServer;
import com.callalin.stub.ToyServerPolicy;
import com.callalin.stub.ToyServerTerms;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.auth.result.NXToyGetPushPolicyResult;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.npaccount.push.NXPPushErrorCode;
import kr.co.callalin.npaccount.push.NXPPushPolicies;
import kr.co.callalin.npaccount.push.PushTestBase;

/** Each screen is opened through NXPPolicyManager, as a game does. */
public class PushSettingScreensTest extends PushTestBase {
	/**
	 * Error code expected from whichever entry point the configured service does not offer.
	 */
	private static final int UNSUPPORTED = NXPPushErrorCode.UnSupportedVersionError.getValue();
	/**
	 * JUnit builds a fresh instance per test, so this holds the default from before the test
	 * changed it, for restoreLocale to put back.
	 */
	private final Locale locale = Locale.getDefault();
	private final NXPPolicyManager policyManager = NXPPolicyManager.getInstance();
	private final List<NXToyResult> results = new ArrayList<>();
	/**
	 * The screen found by the last open call; view, visible and click all read from it.
	 */
	private DialogFragment screen;

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private void open(String tag) {
		waitFor(() -> {
			screen = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
			// Passes only once the fragment exists, its dialog has been created and its root
			// layout is visible.
			return screen != null && screen.getDialog() != null && visible(R.id.pushset_layout);
		});
	}

	private View view(int id) {
		return screen.getDialog().findViewById(id);
	}

	private boolean visible(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		// Runs main-looper work due within the next second before clicking.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view(id).performClick();
	}

	/** Clicks a row's toggle and confirms the result alert; returns the alert's text. */
	private String toggle(int id) {
		// Clears the remembered alert so the wait below matches a new alert, not the previous
		// toggle's.
		ShadowAlertDialog.reset();
		click(id);
		// ProgressDialog extends AlertDialog, so the request spinner is skipped while waiting for
		// the result alert.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((TextView) shadowOf(alert).getView()).getText().toString();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return text;
	}

	private void close(String tag) {
		click(R.id.closeBtn);
		// Waits until the fragment manager has removed the screen.
		waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) == null);
	}

	private NXToyGetPushPolicyResult serverPolicies() {
		// Reads the saved policies back through the push API, with await turning its listener into
		// a return value.
		return (NXToyGetPushPolicyResult) await(l -> NXPPush.getPolicy(app, l));
	}

	private void telephony(String networkOperator, String line1Number) {
		// Both the application and the activity get the same values, so either context the screen
		// asks answers alike.
		for (Context context : new Context[] {app, activity}) {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			shadowOf(telephony).setNetworkOperator(networkOperator);
			shadowOf(telephony).setLine1Number(line1Number);
		}
	}

	@Test
	public void pushV1PolicyV1Screen() {
		service(1, 1);
		login();
		// This service offers no policy settings screen, so the request answers unsupported with
		// the ShowPushMenu tag.
		NXToyResult unsupported = await(l -> policyManager.showPolicySettings(activity, l));
		assertEquals(UNSUPPORTED, unsupported.errorCode);
		assertEquals(NXToyRequestTag.ShowPushMenu.getValue(), unsupported.requestTag);

		policyManager.showPushNSmsSetting(activity, results::add);
		open(NPPushSettingDialog.TAG);
		assertFalse(visible(R.id.phoneset_layout));
		String text = toggle(R.id.push_set_on_off);
		// The alert text is a bracketed first line followed by the push-on message.
		assertEquals("[Toy 11]\n" + app.getString(R.string.npres_push_receive_on), text);
		waitFor(() -> !results.isEmpty());
		// Besides the alert, the toggle is reported to the listener with the OnPush tag.
		assertEquals(NXToyRequestTag.OnPush.getValue(), results.get(0).requestTag);
		close(NPPushSettingDialog.TAG);
	}

	@Test
	public void pushV2PolicyV1ScreenInKorea() {
		service(1, 2);
		long npsn = login().npsn;
		Locale.setDefault(Locale.KOREA);
		telephony("45005", null);
		// Korean locale and operator are set before the screen opens; with this phone policy
		// seeded, the phone row shows.
		ToyServerPolicy.of(server).setPolicy(npsn, ToyServerPolicy.TYPE_PHONE_NUMBER, 0, null, 7);
		NXToyResult unsupported = await(l -> policyManager.showPushNSmsSetting(activity, l));
		assertEquals(UNSUPPORTED, unsupported.errorCode);
		// Here the push and SMS screen is the one not offered, and its unsupported answer carries
		// its own tag.
		assertEquals(NXToyRequestTag.ShowPushNSMSSetting.getValue(), unsupported.requestTag);

		policyManager.showPolicySettings(activity, results::add);
		open(NXPPushSettingDialog.TAG);
		assertTrue(visible(R.id.night_pushset_layout));
		assertTrue(visible(R.id.phoneset_layout));
		assertTrue(toggle(R.id.push_set_on_off).endsWith(app.getString(R.string.npres_push_receive_on)));
		assertTrue(toggle(R.id.night_push_set_on_off).endsWith(app.getString(R.string.npres_night_push_receive_on)));
		NXToyGetPushPolicyResult policies = serverPolicies();
		assertTrue(policies.result.policies.getAdPolicy().isEnabled());
		assertTrue(policies.result.policies.getNightPolicy().isEnabled());
		close(NXPPushSettingDialog.TAG);
		// Closing reports ShowPushMenu as the last result, after those from the toggles.
		assertEquals(NXToyRequestTag.ShowPushMenu.getValue(), results.get(results.size() - 1).requestTag);
	}

	@Test
	public void pushV2PolicyV1ScreenAfterAdOnlySetAndFailedNumberCheck() {
		service(1, 2);
		long npsn = login().npsn;
		NXPPushPolicies adOnly = new NXPPushPolicies();
		adOnly.setEnableAdPolicy(true);
		// Ad push is enabled on the server before the screen opens.
		assertEquals(0, await(l -> policyManager.setPushPolicy(app, adOnly, l)).errorCode);
		Locale.setDefault(Locale.KOREA);
		telephony("45005", "01012345678");
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ToyServerPolicy.of(server).setPolicy(npsn, ToyServerPolicy.TYPE_PHONE_NUMBER, 0, null, 7).termsAgree = 1;
		// Every validatePolicy call fails on the server.
		server.register("/sdk/validatePolicy.nx", ex -> ToyServer.fail(NXToyErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR.getCode(), "Down.", ex.path));

		policyManager.showPolicySettings(activity, results::add);
		open(NXPPushSettingDialog.TAG);
		// With validation failing, the phone row stays hidden although number, permission and
		// agreement are all present.
		assertFalse(visible(R.id.phoneset_layout));
		assertTrue(toggle(R.id.night_push_set_on_off).endsWith(app.getString(R.string.npres_night_push_receive_on)));
		// Toggling night push leaves the earlier ad setting enabled on the server.
		assertTrue(serverPolicies().result.policies.getAdPolicy().isEnabled());
		close(NXPPushSettingDialog.TAG);
	}

	@Test
	public void pushV1PolicyV2Screen() {
		service(2, 1);
		long npsn = login().npsn;
		ToyServerPolicy.of(server).setPolicy(npsn, ToyServerPolicy.TYPE_PHONE_NUMBER, 0, null);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		telephony(null, "01012345678");

		policyManager.showPushNSmsSetting(activity, results::add);
		open(NPAdInformationDialog.TAG);
		// The phone row becomes visible after the root layout, so it needs its own wait.
		waitFor(() -> visible(R.id.phoneset_layout));
		assertEquals(app.getString(R.string.npres_push_receive_on), toggle(R.id.push_set_on_off));
		assertEquals(app.getString(R.string.npres_phone_collect_on_success), toggle(R.id.phone_set_on_off));
		// Turning phone collection on stores the device's line number on the server.
		assertEquals("01012345678", ToyServerPolicy.of(server).getPolicy(npsn, ToyServerPolicy.TYPE_PHONE_NUMBER).value);
		close(NPAdInformationDialog.TAG);
		assertEquals(NXToyRequestTag.ShowPushMenu.getValue(), results.get(0).requestTag);
	}

	@Test
	public void koreanResultAlertsCarryTheDate() {
		service(2, 1);
		ToyServerPolicy.of(server).setPolicy(login().npsn, NXPPolicyManager.CODE_POLICY_TYPE_AD_PUSH, 0, null);
		Locale.setDefault(Locale.KOREA);
		telephony("45005", null);
		// Matches a bracketed text, a space, a yyyy-MM-dd date, a newline and the message; (?s)
		// lets the dots span lines.
		String dated = "(?s)\\[.*\\] \\d{4}-\\d\\d-\\d\\d\n.+";
		policyManager.showPushNSmsSetting(activity, results::add);
		open(NPAdInformationDialog.TAG);
		assertTrue(toggle(R.id.push_set_on_off).matches(dated));
		close(NPAdInformationDialog.TAG);

		// With push API version 2 saved, showPolicySettings opens NXPAdInformationDialog, whose
		// alert must carry the date too.
		NXToyCommonPreferenceController.getInstance().setPushApiVer(2);
		policyManager.showPolicySettings(activity, results::add);
		open(NXPAdInformationDialog.TAG);
		assertTrue(toggle(R.id.push_set_on_off).matches(dated));
		close(NXPAdInformationDialog.TAG);
	}

	@Test
	public void pushV2PolicyV2Screen() {
		service(2, 2);
		long npsn = login().npsn;
		// The email row stores this session email id when turned on.
		NXToySessionManager.getInstance().getSession().setEmailId("user@example.com");
		for (int type : new int[] {ToyServerPolicy.TYPE_EMAIL, NXPPolicyManager.CODE_POLICY_TYPE_AD_PUSH, NXPPolicyManager.CODE_POLICY_TYPE_NIGHT_PUSH})
			ToyServerPolicy.of(server).setPolicy(npsn, type, 0, null);

		policyManager.showPolicySettings(activity, results::add);
		open(NXPAdInformationDialog.TAG);
		waitFor(() -> visible(R.id.night_pushset_layout) && visible(R.id.emailset_layout));
		assertFalse(visible(R.id.phoneset_layout));
		// The test waits until the night toggle is disabled, then turns ad push on before toggling
		// night push.
		waitFor(() -> !view(R.id.night_push_set_on_off).isEnabled());
		assertEquals(app.getString(R.string.npres_push_receive_on), toggle(R.id.push_set_on_off));
		assertEquals(app.getString(R.string.npres_night_push_receive_on), toggle(R.id.night_push_set_on_off));
		assertTrue(serverPolicies().result.policies.getNightPolicy().isEnabled());
		assertEquals(app.getString(R.string.npres_email_receive_on), toggle(R.id.email_set_on_off));
		assertEquals("user@example.com", ToyServerPolicy.of(server).getPolicy(npsn, ToyServerPolicy.TYPE_EMAIL).value);
		close(NXPAdInformationDialog.TAG);
		assertEquals(NXToyRequestTag.ShowPushMenu.getValue(), results.get(0).requestTag);
	}

	@Test
	public void adPushTapRightAfterLoginAgreesItsTerm() {
		NPAccount account = service(2, 2);
		// Logs in through NPAccount as a game would, so the toggle below happens right after a
		// fresh login.
		assertEquals(0, await(l -> account.login(activity, NPAccount.LoginTypeGuest, l)).errorCode);
		long npsn = NXToySessionManager.getInstance().getSession().getNpsn();
		// The ad push policy is seeded with term 3, the same term whose answer is checked below.
		ToyServerPolicy.of(server).setPolicy(npsn, NXPPolicyManager.CODE_POLICY_TYPE_AD_PUSH, 0, null, 3);

		policyManager.showPolicySettings(activity, results::add);
		open(NXPAdInformationDialog.TAG);
		assertEquals(app.getString(R.string.npres_push_receive_on), toggle(R.id.push_set_on_off));
		assertTrue(serverPolicies().result.policies.getAdPolicy().isEnabled());
		// The term answer is saved asynchronously, so this polls the server until it records
		// agreement.
		waitFor(() -> ToyServerTerms.of(server).answerOf(npsn, 3) == 1);
		close(NXPAdInformationDialog.TAG);
	}
}
