package com.callalin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;
import com.callalin.stub.ToyServer;
import com.callalin.test.ToyTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.npaccount.auth.result.NXToyNexonSNResult;
import kr.co.callalin.npaccount.auth.result.NXToyNpsnResult;

public class NPNexonComTest extends ToyTestBase {
	private ToyServer.Account hero;
	private NPNexonCom nexon;

	/**
	 * Keeps the latest code and bundle. A null code means no answer has come yet, which is what
	 * the waitFor conditions test.
	 */
	static class Answer implements NPAuthListener {
		Integer code;
		Bundle bundle;

		public void onResult(int code, String message, Bundle result) {
			this.code = code;
			this.bundle = result;
		}
	}

	@Before
	public void setUp() {
		hero = server.addAccount("hero", "pw1");
		nexon = new NPNexonCom(activity);
	}

	/**
	 * Idling first commits pending fragment transactions; without it, a dialog just asked for
	 * would not be found by its tag.
	 */
	private DialogFragment shown(String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	private View view(DialogFragment dialog, int id) {
		return dialog.getDialog().findViewById(id);
	}

	/**
	 * The login dialog and the member-number dialog share these field and button ids, so one
	 * helper serves both.
	 */
	private void submit(DialogFragment dialog, String id, String pw) {
		((EditText) view(dialog, R.id.nplogin_id)).setText(id);
		((EditText) view(dialog, R.id.nplogin_pw)).setText(pw);
		view(dialog, R.id.nplogin_login_btn).performClick();
	}

	private Answer login(String id, String pw) {
		Answer answer = new Answer();
		nexon.login(activity, answer);
		submit(shown("NPNXComLoginDialog"), id, pw);
		waitFor(() -> answer.code != null);
		return answer;
	}

	/**
	 * Assumes the web view is the first child of the dialog's content frame, and returns the URL
	 * last loaded into it.
	 */
	private String pageOf(String tag) {
		ViewGroup content = (ViewGroup) shown(tag).getDialog().findViewById(android.R.id.content);
		return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
	}

	/**
	 * The code is unboxed right after the call returns, so this fits only calls that answer
	 * synchronously. A call that has not answered yet would throw NullPointerException here.
	 */
	private int answer(java.util.function.Consumer<NPAuthListener> call) {
		Answer answer = new Answer();
		call.accept(answer);
		return answer.code;
	}

	@Test
	public void loginSignsInAndKeepsTheResult() {
		Answer answer = login("hero", "pw1");
		assertEquals(0, (int) answer.code);
		NXToyLoginResult result = NXJsonUtil.fromObject(answer.bundle.getString("toyresult"), NXToyLoginResult.class);
		NXToySession session = NXJsonUtil.fromObject(answer.bundle.getString("toysession"), NXToySession.class);
		assertEquals(hero.npsn, result.result.npSN);
		assertEquals(hero.npsn, session.getNpsn());
		assertEquals(hero.token, session.getNPToken());
		assertEquals(NXToyLoginType.LoginTypeNXCom.getValue(), session.getType());
		assertEquals(0, answer(l -> nexon.isConnect(app, l)));
		assertEquals(0, answer(l -> nexon.getUserInfo(app, l)));
		nexon.logout(app, null);
		assertEquals(90200, answer(l -> nexon.isConnect(app, l)));
	}

	@Test
	public void loginDialogChecksItsInput() {
		Answer answer = new Answer();
		nexon.login(activity, answer);
		DialogFragment dialog = shown("NPNXComLoginDialog");
		submit(dialog, "", "pw1");
		assertEquals(activity.getString(R.string.nplogin_need_id), ShadowToast.getTextOfLatestToast());
		submit(dialog, "hero", "");
		assertEquals(activity.getString(R.string.nplogin_need_pw), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		submit(dialog, "hero", "bad");
		waitFor(() -> "The password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(answer.code);
		view(dialog, R.id.nxcom_login_close_btn).performClick();
		assertEquals(NXToyErrorCode.LOGIN_USER_CANCELED.getCode(), (int) answer.code);

		assertEquals(0, (int) login("hero", "pw1").code);
		nexon.login(activity, new Answer());
		assertEquals("hero", ((EditText) view(shown("NPNXComLoginDialog"), R.id.nplogin_id)).getText().toString());
	}

	/**
	 * Sends a plain GET and returns the HTTP status.
	 */
	private static int statusOf(String url) throws Exception {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	@Test
	public void needAuthAccountLogsInAfterTheAuthenticationPage() throws Exception {
		hero.needAuth = true;
		Answer answer = new Answer();
		nexon.login(activity, answer);
		submit(shown("NPNXComLoginDialog"), "hero", "pw1");
		// ProgressDialog is an AlertDialog subclass, so the loading dialog is skipped while
		// waiting for the real alert.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.nxauth2_text), shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(() -> activity.getFragmentManager().findFragmentByTag("NPNXComUserAuthWebDialog") != null);
		String url = pageOf("NPNXComUserAuthWebDialog");
		assertTrue(url, url.startsWith(server.getBaseURL() + "/page/nxcom/auth?encrypt=") && url.contains("npsn=" + hero.npsn));

		// The auth page refuses a stale token with 403 and leaves needAuth set. With the real
		// token it answers 200. After going back, the same credentials log in.
		assertEquals(403, statusOf(url.replace(hero.token, "stale")));
		assertTrue(hero.needAuth);
		assertEquals(200, statusOf(url));
		shown("NPNXComUserAuthWebDialog").getDialog().onBackPressed();
		submit(shown("NPNXComLoginDialog"), "hero", "pw1");
		waitFor(() -> answer.code != null);
		assertEquals(0, (int) answer.code);
		assertEquals(hero.npsn, NXJsonUtil.fromObject(answer.bundle.getString("toysession"), NXToySession.class).getNpsn());
	}

	@Test
	public void searchIdPwOpensTheSearchPages() {
		nexon.login(activity, new Answer());
		view(shown("NPNXComLoginDialog"), R.id.nplogin_searchidpw_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(server.getBaseURL() + "/page/nxcom/searchId", pageOf("NPNXComSearchIDPWDialog"));

		nexon.getNexonSN(activity, new Answer());
		view(shown("NPGetNexonSNDialog"), R.id.nplogin_searchidpw_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(server.getBaseURL() + "/page/nxcom/searchPw", pageOf("NPNXComSearchIDPWDialog"));
	}

	@Test
	public void signUpOpensTheSignUpPage() {
		nexon.login(activity, new Answer());
		view(shown("NPNXComLoginDialog"), R.id.nplogin_join_btn).performClick();
		assertEquals(server.getBaseURL() + "/page/nxcom/signup", pageOf("NPNXComSignUpSelectDialog"));
	}

	@Test
	public void queryNpsnAnswersFoundAndNotFound() {
		Answer found = new Answer();
		nexon.queryNpsn(activity, found);
		DialogFragment dialog = shown("NPNXComLoginDialog");
		assertEquals(View.GONE, view(dialog, R.id.nplogin_join_btn).getVisibility());
		submit(dialog, "hero", "pw1");
		waitFor(() -> found.code != null);
		assertEquals(hero.npsn, NXJsonUtil.fromObject(found.bundle.getString("toyresult"), NXToyNpsnResult.class).result.npsn);

		Answer missing = new Answer();
		nexon.queryNpsn(activity, missing);
		submit(shown("NPNXComLoginDialog"), "nobody", "x");
		waitFor(() -> missing.code != null);
		assertEquals(NXToyErrorCode.NPSN_NOT_FOUND.getCode(), (int) missing.code);
	}

	@Test
	public void getNexonSNAnswersTheMemberNumber() {
		Answer answer = new Answer();
		nexon.getNexonSN(activity, answer);
		DialogFragment dialog = shown("NPGetNexonSNDialog");
		submit(dialog, "hero", "bad");
		waitFor(() -> "The password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
		submit(dialog, "hero", "pw1");
		waitFor(() -> answer.code != null);
		NXToyNexonSNResult.ResultSet result = NXJsonUtil.fromObject(answer.bundle.getString("toyresult"), NXToyNexonSNResult.class).result;
		assertEquals(hero.nexonSN, result.nexonSN);
		assertEquals(String.valueOf(hero.nexonSN), result.nexonSNString);
		assertEquals("hero", result.id);
		assertEquals("pw1", result.pw);
	}

	@Test
	public void friendsAndAccessTokenAreEmpty() {
		// A one-element array lets the lambda store the code; it is read at once, so getFriends
		// answers before it returns.
		int[] friends = new int[1];
		nexon.getFriends(app, false, (code, message, hasNext, result) -> friends[0] = code);
		assertEquals(90200, friends[0]);
		Answer token = new Answer();
		nexon.getAccessToken(app, token);
		assertEquals("", token.bundle.getString("KEY_ACCESSTOKEN"));
		assertEquals("", token.bundle.getString("KEY_SECRETTOKEN"));
	}
}
