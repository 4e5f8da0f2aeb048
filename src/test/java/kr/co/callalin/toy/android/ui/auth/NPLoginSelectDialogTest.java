/*
 * Robolectric tests drive the login chooser dialog end to end against the test server. Each test
 * opens it with guest, Nexon.com and Google buttons, clicks a button found by its login-type tag,
 * then waits for the result listener, a toast or an alert. Results land in a shared list, and the
 * helpers read only its first entry, so a test that logs in twice must clear the list between
 * logins. The session, the saved login type and the terms manager are then checked to prove the
 * choice took effect.
 */
package kr.co.callalin.toy.android.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;
import com.callalin.stub.ToyServer;
import com.callalin.stub.ToyServerAccount;
import com.callalin.stub.ToyServerPush;
import com.callalin.stub.ToyServerTerms;
import com.callalin.test.ToyTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.npaccount.terms.NXPTermsManager;

public class NPLoginSelectDialogTest extends ToyTestBase {
	/**
	 * Every result the chooser reports, in arrival order; the assertions read index 0.
	 */
	private final List<NXToyResult> results = new ArrayList<NXToyResult>();
	private NPLoginSelectDialog dialog;

	private void open() {
		// Google is offered so a test can click a type that this app reports as unsupported.
		dialog = NPLoginSelectDialog.newInstance(activity, Arrays.asList(NPAccount.LoginTypeGuest, NXToyLoginType.LoginTypeNXCom.getValue(), NXToyLoginType.LoginTypeGoogle.getValue()));
		dialog.setResultListener(results::add);
		dialog.showDialog(activity, NPLoginSelectDialog.TAG);
		// Idling the main looper lets the fragment show and build its view before any click looks
		// a button up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int loginType) {
		// Buttons carry their login type as their tag; findViewWithTag compares with equals, so
		// the boxed int matches.
		dialog.getView().findViewWithTag(loginType).performClick();
	}

	private ToyServer.Account guest() {
		// The guest account on the test server is keyed by this device's UUID from the common
		// preferences.
		return ToyServerAccount.guestOf(server, NXToyCommonPreferenceController.getInstance().getUUID());
	}

	private void assertLoggedInAsGuest() {
		// Login finishes asynchronously, so this polls until the first result arrives.
		waitFor(() -> !results.isEmpty());
		assertEquals(0, results.get(0).errorCode);
		assertEquals(app.getString(R.string.npres_loginsuccess), results.get(0).errorText);
		assertEquals(guest().npsn, NXToySessionManager.getInstance().getSession().getNpsn());
		assertEquals(NPAccount.LoginTypeGuest, NPAccount.getInstance(activity).getLoginType());
		// A fragment that is no longer added means the chooser closed itself after success.
		assertFalse(dialog.isAdded());
	}

	@Test
	public void guestButtonLogsInAndCloses() {
		List<NXToyResult> heard = new ArrayList<NXToyResult>();
		// Checks that NPAccount's own registered listener hears the login as well, not just the
		// dialog's listener.
		NPAccount.getInstance(activity).registerResultListener(heard::add);
		open();
		click(NPAccount.LoginTypeGuest);
		assertLoggedInAsGuest();
		assertEquals(guest().npsn, ((NXToyLoginResult) heard.get(0)).result.npSN);
	}

	/** Logs in from the chooser's Nexon.com button through the login dialog. */
	private void loginAsHero(ToyServer.Account hero) {
		open();
		click(NXToyLoginType.LoginTypeNXCom.getValue());
		// Lets the chooser show the Nexon.com login fragment so it can be looked up by tag below.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog login = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("NPNXComLoginDialog")).getDialog();
		((EditText) login.findViewById(R.id.nplogin_id)).setText("hero");
		((EditText) login.findViewById(R.id.nplogin_pw)).setText("pw1");
		login.findViewById(R.id.nplogin_login_btn).performClick();
		// Assumes results is empty on entry; otherwise this wait would pass on an earlier result.
		waitFor(() -> !results.isEmpty());
		assertEquals(0, results.get(0).errorCode);
		assertEquals(hero.npsn, NXToySessionManager.getInstance().getSession().getNpsn());
		assertEquals(hero.token, NXToySessionManager.getInstance().getSession().getNPToken());
		assertEquals(NXToyLoginType.LoginTypeNXCom.getValue(), NPAccount.getInstance(activity).getLoginType());
	}

	@Test
	public void nxcomButtonLogsInThroughTheLoginDialog() {
		loginAsHero(server.addAccount("hero", "pw1"));
	}

	@Test
	public void loginTermsFollowTheAccount() {
		ToyServerPush.setServiceSettings(server, SERVICE_KEY, 2, 1, 1, "Toy");
		ToyServer.Account hero = server.addAccount("hero", "pw1");
		// Hero's stored term answers differ from the guest's, so the third login term's agreement
		// should go from 0 to 1 when the session switches to hero.
		ToyServerTerms.of(server).setAnswer(hero.npsn, 3, 1);
		open();
		click(NPAccount.LoginTypeGuest);
		assertLoggedInAsGuest();
		assertEquals(3, NXPTermsManager.getInstance().getLoginTermsList().size());
		assertEquals(0, NXPTermsManager.getInstance().getLoginTermsList().get(2).isAgree);
		// Cleared so loginAsHero's wait and index-0 checks see the second login's result, not the
		// guest's.
		results.clear();
		loginAsHero(hero);
		assertEquals(1, NXPTermsManager.getInstance().getLoginTermsList().get(2).isAgree);
	}

	@Test
	public void backReportsLoginCanceled() {
		open();
		dialog.getDialog().onBackPressed();
		// Back is handled synchronously: the cancel code is already in the list without any wait.
		assertEquals(NXToyErrorCode.LOGIN_USER_CANCELED.getCode(), results.get(0).errorCode);
	}

	@Test
	public void unsupportedTypeShowsTextAndCode() {
		open();
		click(NXToyLoginType.LoginTypeGoogle.getValue());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Google login is not supported in this app.(1001)", ShadowToast.getTextOfLatestToast());
		// An unsupported choice shows the text with the code in parentheses and reports no result.
		assertTrue(results.isEmpty());
	}

	@Test
	public void serverTextWithPercentShowsAsItIs() {
		int code = NXToyErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR.getCode();
		// A withdrawing guest makes login call recoverUser, whose failure text must reach the
		// toast unchanged, percent sign included.
		guest().withdrawing = true;
		server.register("/sdk/recoverUser.nx", ex -> ToyServer.fail(code, "Quota 100% used.", ""));
		open();
		click(NPAccount.LoginTypeGuest);
		waitFor(() -> ("Quota 100% used.(" + code + ")").equals(ShadowToast.getTextOfLatestToast()));
		// recoverUser still fails here, yet the expected toast is signInGuest's, so sign-in fails
		// before recovery is reached.
		server.register("/sdk/signInGuest.nx", ex -> ToyServer.fail(code, "Logins 100% down.", ""));
		click(NPAccount.LoginTypeGuest);
		waitFor(() -> ("Logins 100% down.(" + code + ")").equals(ShadowToast.getTextOfLatestToast()));
		// Neither failure is reported to the result listener.
		assertTrue(results.isEmpty());
	}

	@Test
	public void withdrawingAccountIsRecovered() {
		guest().withdrawing = true;
		open();
		click(NPAccount.LoginTypeGuest);
		assertLoggedInAsGuest();
		// Recovery clears the withdrawing flag on the server's guest account.
		assertFalse(guest().withdrawing);
	}

	@Test
	public void accountInUseElsewhereIsResolved() {
		ToyServer.Account hero = server.addAccount("hero", "pw1");
		hero.otherDevice = true;
		loginAsHero(hero);
		// Resolving the other-device state during login clears the flag.
		assertFalse(hero.otherDevice);
	}

	@Test
	public void channelingAnswerShowsAlertWhoseAgreeOpensTheUrl() {
		guest().channelingUrl = server.getBaseURL() + "/page/channeling";
		open();
		click(NPAccount.LoginTypeGuest);
		// ProgressDialog extends AlertDialog, so the request spinner would otherwise match as the
		// latest alert.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Agreeing starts an activity whose data is the channeling URL, and no login result
		// follows.
		assertEquals(guest().channelingUrl, shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(results.isEmpty());
	}
}
