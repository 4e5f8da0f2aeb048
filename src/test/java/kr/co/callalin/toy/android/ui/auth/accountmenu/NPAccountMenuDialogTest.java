/*
 * Robolectric tests for the account menu and its change and link dialogs, run against the test
 * server after signIn gives the session a chosen login type. The menu loads user info
 * asynchronously, so openMenu waits until one of its two login-type sections is visible or a
 * result has arrived. Nexon.com logins from the change or link dialog go through the
 * NPNXComLoginDialog fragment, filled by logInAsHero, and results collect in a shared list whose
 * first entry the tests inspect. Failure tests check that server text reaches a toast verbatim and
 * that nothing is reported.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;
import com.callalin.stub.ToyServer;
import com.callalin.test.ToyTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

public class NPAccountMenuDialogTest extends ToyTestBase {
	/**
	 * Results from the menu and the dialogs opened from it, in arrival order.
	 */
	private final List<NXToyResult> results = new ArrayList<NXToyResult>();

	/** A session of a new account of the type, signed in at the stand-in. */
	private void loginAs(int loginType) {
		// Each type gets its own user name, so signing in with another type switches to a
		// different account.
		signIn("user" + loginType, loginType);
	}

	private NPAccountMenuDialog openMenu() {
		NPAccountMenuDialog menu = new NPAccountMenuDialog(activity, results::add);
		menu.show();
		// In these tests the etc section shows for guest and type 5 sessions and gcid for Game
		// Center; a failed user-info load reports a result instead, which also ends the wait.
		waitFor(() -> menu.findViewById(R.id.account_menu_etc).getVisibility() == View.VISIBLE
				|| menu.findViewById(R.id.account_menu_gcid).getVisibility() == View.VISIBLE || !results.isEmpty());
		return menu;
	}

	private String text(android.app.Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void menuShowsTheCurrentTypeAndItsButtons() {
		loginAs(NPAccount.LoginTypeGuest);
		NPAccountMenuDialog menu = openMenu();
		assertTrue(text(menu, R.id.account_menu_desc).startsWith("You are logged in with Guest.\nA guest account"));
		assertEquals("Link account", text(menu, R.id.account_menu_etc_link_account_btn));
		menu.dismiss();

		loginAs(NPAccount.LoginTypeGameCenter);
		menu = openMenu();
		assertEquals("Change account", text(menu, R.id.account_menu_gcid_link_account_btn));
		menu.findViewById(R.id.account_menu_link_other_device_btn).performClick();
		// The other-device button swaps the menu for NPAccountMenuLinkDialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof NPAccountMenuLinkDialog);
		assertFalse(menu.isShowing());

		// Type 5 is shown as Nexon.com and, like Game Center, offers Change account rather than
		// Link account.
		loginAs(5);
		menu = openMenu();
		assertEquals("You are logged in with Nexon.com.", text(menu, R.id.account_menu_desc));
		assertEquals("Change account", text(menu, R.id.account_menu_etc_link_account_btn));
	}

	@Test
	public void failedUserInfoClosesWithShowAccountMenuTag() {
		// With no session signed in, user info cannot load, so the menu reports INVALID_ARGS
		// tagged ShowAccountMenu and closes itself.
		NPAccountMenuDialog menu = openMenu();
		assertEquals(NXToyErrorCode.INVALID_ARGS.getCode(), results.get(0).errorCode);
		assertEquals(NXToyRequestTag.ShowAccountMenu.getValue(), results.get(0).requestTag);
		assertFalse(menu.isShowing());
	}

	@Test
	public void backReportsUserCancel() {
		loginAs(NPAccount.LoginTypeGuest);
		NPAccountMenuDialog menu = openMenu();
		menu.onBackPressed();
		// The menu's cancel code is USER_CANCEL, unlike the login chooser's LOGIN_USER_CANCELED.
		assertEquals(NXToyErrorCode.USER_CANCEL.getCode(), results.get(0).errorCode);
		assertFalse(menu.isShowing());
	}

	/** Opens the change menu and logs in with Nexon.com's "hero" from its button. */
	private ToyServer.Account changeToHero() {
		ToyServer.Account hero = server.addAccount("hero", "pw1");
		// The change dialog builds buttons from this list, so type 5 must be in it for the button
		// clicked below to exist.
		NXToyCommonPreferenceController.getInstance().setDefaultLoginTypeList(Arrays.asList(1, 5, 10));
		new NPAccountMenuChangeDialog(activity, results::add).show();
		ShadowDialog.getLatestDialog().findViewById(R.id.account_menu_login_icon).findViewWithTag(5).performClick();
		// Returns without waiting; each caller waits for the result, alert or toast it expects.
		logInAsHero();
		return hero;
	}

	/** Fills Nexon.com's login dialog with "hero" and its password and logs in. */
	private void logInAsHero() {
		// Idling lets the login fragment commit so findFragmentByTag can find it.
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog login = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("NPNXComLoginDialog")).getDialog();
		((EditText) login.findViewById(R.id.nplogin_id)).setText("hero");
		((EditText) login.findViewById(R.id.nplogin_pw)).setText("pw1");
		login.findViewById(R.id.nplogin_login_btn).performClick();
	}

	@Test
	public void guestLinksAndTheCallerHearsAtOnce() {
		loginAs(NPAccount.LoginTypeGuest);
		ToyServer.Account hero = changeToHero();
		waitFor(() -> !results.isEmpty());
		// From a guest session the Nexon.com login is linked, and the result arrives with no
		// confirmation step.
		assertEquals(NXToyLoginResult.LOGIN_RESULT_TYPE_LINK, ((NXToyLoginResult) results.get(0)).result.loginResultType);
		assertEquals(hero.npsn, NXToySessionManager.getInstance().getSession().getNpsn());
		assertEquals(5, NPAccount.getInstance(activity).getLoginType());
	}

	@Test
	public void otherAccountChangesAndTheCallerHearsOnConfirm() {
		loginAs(NPAccount.LoginTypeGameCenter);
		ToyServer.Account hero = changeToHero();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// From Game Center the switch is a change, which waits for the alert's confirmation before
		// reporting anything.
		assertTrue(results.isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NXToyLoginResult.LOGIN_RESULT_TYPE_CHANGE, ((NXToyLoginResult) results.get(0)).result.loginResultType);
		assertEquals(hero.token, NXToySessionManager.getInstance().getSession().getNPToken());
	}

	@Test
	public void serverTextWithPercentShowsAsItIs() {
		int code = NXToyErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR.getCode();
		loginAs(NPAccount.LoginTypeGameCenter);
		ToyServer.Account hero = server.addAccount("hero", "pw1");
		// Withdrawing makes the change go through recoverUser first, whose failure text must reach
		// the toast with its percent sign intact.
		hero.withdrawing = true;
		server.register("/sdk/recoverUser.nx", ex -> ToyServer.fail(code, "Quota 100% used.", ""));
		NXToyCommonPreferenceController.getInstance().setDefaultLoginTypeList(Arrays.asList(1, 5, 10));
		new NPAccountMenuChangeDialog(activity, results::add).show();
		View heroButton = ShadowDialog.getLatestDialog().findViewById(R.id.account_menu_login_icon).findViewWithTag(5);
		heroButton.performClick();
		logInAsHero();
		waitFor(() -> ("Quota 100% used.(" + code + ")").equals(ShadowToast.getTextOfLatestToast()));

		// With the flag cleared recovery is skipped, so the next attempt reaches changeAccount
		// even though recoverUser still fails.
		hero.withdrawing = false;
		server.register("/sdk/changeAccount.nx", ex -> ToyServer.fail(code, "Changes 100% down.", ""));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		heroButton.performClick();
		logInAsHero();
		waitFor(() -> ("Changes 100% down.(" + code + ")").equals(ShadowToast.getTextOfLatestToast()));

		server.register("/sdk/linkAccount.nx", ex -> ToyServer.fail(code, "Links 100% down.", ""));
		// The link dialog's type 5 button goes through linkAccount instead of changeAccount.
		new NPAccountMenuLinkDialog(activity, results::add).show();
		ShadowDialog.getLatestDialog().findViewById(R.id.account_menu_login_icon).findViewWithTag(5).performClick();
		logInAsHero();
		waitFor(() -> ("Links 100% down.(" + code + ")").equals(ShadowToast.getTextOfLatestToast()));
		// None of the three failures is reported to the listener.
		assertTrue(results.isEmpty());
	}

	@Test
	public void changeMenuListsTypesByPriorityAndBackReopensTheMenu() {
		loginAs(5);
		NXToyCommonPreferenceController.getInstance().setDefaultLoginTypeList(Arrays.asList(1, 10, 3, 5, 12));
		NPAccountMenuChangeDialog change = new NPAccountMenuChangeDialog(activity, results::add);
		change.show();
		LinearLayout icons = (LinearLayout) change.findViewById(R.id.account_menu_login_icon);
		List<Object> tags = new ArrayList<Object>();
		for (int i = 0; i < icons.getChildCount(); i++)
			tags.add(icons.getChildAt(i).getTag());
		// From the list 1, 10, 3, 5, 12 with a type 5 session, the buttons are tagged 12, 3, 10:
		// types 5 and 1 are left out and the rest come in reverse list order.
		assertEquals(Arrays.asList(12, 3, 10), tags);
		assertEquals("Log in with Email", ((Button) icons.getChildAt(0)).getText().toString());

		change.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(change.isShowing());
		// Back on the change dialog closes it and shows the account menu again.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof NPAccountMenuDialog && d.isShowing()));
	}
}
