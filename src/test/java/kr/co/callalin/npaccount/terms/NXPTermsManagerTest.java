/*
 * Tests the terms manager singleton against the stub server. It covers listing terms, the terms
 * dialog before and after login, closing with required terms missing, the web and text viewers,
 * additional terms on entering under terms API 1 and 2, and the policy-side consent alert. Setup
 * clears the stored agreement flag and selects terms API 2. Dialogs are found by fragment tag
 * after running pending transactions, and term rows are reached by index inside the npterms_terms
 * layout. Server state is checked through the stub's recorded answers and the account's token.
 */
package kr.co.callalin.npaccount.terms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.constants.NXToyServerURL;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.npaccount.R;
import com.callalin.stub.ToyServer;
import com.callalin.stub.ToyServerPolicy;
import com.callalin.stub.ToyServerTerms;
import com.callalin.test.ToyTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.callalin.npaccount.auth.result.NXToyTermResult;
import kr.co.callalin.npaccount.auth.result.NXToyTermsListResult;
import kr.co.callalin.toy.android.ui.auth.NPTermsDialog;
import kr.co.callalin.toy.android.ui.auth.NPTermsViewDialog;

public class NXPTermsManagerTest extends ToyTestBase {
	private final NXPTermsManager terms = NXPTermsManager.getInstance();
	private NXToyCommonPreferenceController prefs;
	private ToyServerTerms serverTerms;

	@Before
	public void setUp() {
		prefs = NXToyCommonPreferenceController.getInstance();
		// Every test starts with no stored agreement, because the first test expects the dialog's
		// save to set it.
		prefs.setIsTermsOfAgree(false);
		prefs.setTermsApiVer(2);
		serverTerms = ToyServerTerms.of(server);
	}

	private ToyServer.Account login() {
		return signIn("user", NXToyLoginType.LoginTypeNotLogined.getValue());
	}

	/**
	 * The title is "term " plus the id, and optional and isAgree are taken as given, so term(3, 1,
	 * 2) is an optional term answered 2.
	 */
	private static NXToyTerm term(int termID, int optional, int isAgree) {
		NXToyTerm term = new NXToyTerm();
		term.termID = termID;
		term.title = "term " + termID;
		term.optional = optional;
		term.isAgree = isAgree;
		return term;
	}

	private static List<NXToyTerm> list(NXToyTerm... items) {
		return new ArrayList<NXToyTerm>(Arrays.asList(items));
	}

	/**
	 * Starts nothing itself: the caller has already made its call with answer::set, and this only
	 * waits for the answer to arrive.
	 */
	private NXToyResult await(AtomicReference<NXToyResult> answer) {
		waitFor(() -> answer.get() != null);
		return answer.get();
	}

	private DialogFragment shown(String tag) {
		FragmentManager fm = activity.getFragmentManager();
		waitFor(() -> {
			// Runs pending commits on every check so that findFragmentByTag can see a dialog that
			// has been shown but not yet added.
			fm.executePendingTransactions();
			return fm.findFragmentByTag(tag) != null;
		});
		return (DialogFragment) fm.findFragmentByTag(tag);
	}

	private static View view(DialogFragment dialog, int id) {
		return dialog.getDialog().findViewById(id);
	}

	/**
	 * Each child of npterms_terms is one term row, in list order; the id selects a view inside
	 * that row, such as its checkbox.
	 */
	private static View row(DialogFragment dialog, int index, int id) {
		return ((LinearLayout) view(dialog, R.id.npterms_terms)).getChildAt(index).findViewById(id);
	}

	@Test
	public void termsListFromServerThenFromSavedPreAgreement() {
		AtomicReference<NXToyResult> listed = new AtomicReference<>();
		terms.getTermsList(listed::set);
		NXToyTermsListResult list = (NXToyTermsListResult) await(listed);
		assertEquals(NXToyRequestTag.GetTermsList.getValue(), list.requestTag);
		// The stub's default list has three terms, and the third is optional.
		assertEquals(3, list.result.terms.size());
		assertEquals(1, list.result.terms.get(2).optional);

		// Before login the list is answered in the dialog and handed over unsaved.
		AtomicReference<NXToyResult> saved = new AtomicReference<>();
		terms.showTermsOfAgree(activity, saved::set);
		DialogFragment dialog = shown(NPTermsDialog.TAG);
		// Only the two required rows are ticked; the optional third row comes back with isAgree 2.
		row(dialog, 0, R.id.npterms_agree_checkbox).performClick();
		row(dialog, 1, R.id.npterms_agree_checkbox).performClick();
		view(dialog, R.id.npterms_agree_and_start).performClick();
		NXToyTermResult result = (NXToyTermResult) await(saved);
		assertEquals(NXToyRequestTag.SaveTermsOfAgree.getValue(), result.requestTag);
		assertEquals(2, result.result.terms.get(2).isAgree);
		// Saving before login sets the stored agreement flag, which the second getTermsList call
		// relies on.
		assertTrue(prefs.getIsTermsOfAgree());

		// Now the saved agreement answers, with titles from the login list.
		serverTerms.setTerms(new ToyServerTerms.Term(9, "other", 0));
		// The stub now holds only term 9, yet three terms come back, so the answer comes from the
		// saved agreement, with titles taken from this login list.
		NXToyTerm renamed = term(1, 0, 1);
		listed.set(null);
		terms.getTermsList(list(renamed), listed::set);
		// Read without waiting, because this overload answers before it returns.
		list = (NXToyTermsListResult) listed.get();
		assertEquals(3, list.result.terms.size());
		assertEquals("term 1", list.result.terms.get(0).title);
		assertEquals(1, list.result.terms.get(1).isAgree);
	}

	@Test
	public void dialogStartsOnlyWithRequiredTermsThenSavesAndEnablesPolicies() {
		ToyServer.Account account = login();
		String oldToken = account.token;
		// An email policy tied to term 2: setAllEnabledPolicy puts the email once term 2 is agreed.
		NXToySessionManager.getInstance().getSession().setEmailId("user@example.com");
		ToyServerPolicy.Policy email = ToyServerPolicy.of(server).setPolicy(account.npsn, ToyServerPolicy.TYPE_EMAIL, 0, null, 2);
		AtomicReference<NXToyResult> answer = new AtomicReference<>();
		// Terms 1 and 2 are required (optional 0) and term 3 is optional, and none is agreed yet.
		terms.goTermsAgree(activity, list(term(1, 0, 0), term(2, 0, 0), term(3, 1, 0)), true, answer::set);
		DialogFragment dialog = shown(NPTermsDialog.TAG);
		View start = view(dialog, R.id.npterms_agree_and_start);
		assertFalse(start.isClickable());
		row(dialog, 0, R.id.npterms_agree_checkbox).performClick();
		// One ticked required term out of two is not enough to make start clickable.
		assertFalse(start.isClickable());
		row(dialog, 1, R.id.npterms_agree_checkbox).performClick();
		assertTrue(start.isClickable());
		start.performClick();

		NXToyTermResult result = (NXToyTermResult) await(answer);
		assertEquals(0, result.errorCode);
		assertEquals(NXToyRequestTag.AgreeTerms.getValue(), result.requestTag);
		// Term 2 is stored as 1, and the untouched optional term 3 as 2.
		assertEquals(1, serverTerms.answerOf(account.npsn, 2));
		assertEquals(2, serverTerms.answerOf(account.npsn, 3));
		// Agreeing issues a new token, and the session must hold that same token.
		assertNotEquals(oldToken, account.token);
		assertEquals(account.token, NXToySessionManager.getInstance().getSession().getNPToken());
		waitFor(() -> "user@example.com".equals(email.value));
	}

	@Test
	public void backWithRequiredTermsMissingAsksFirst() {
		login();
		AtomicReference<NXToyResult> answer = new AtomicReference<>();
		terms.goTermsAgree(activity, list(term(1, 0, 0)), true, answer::set);
		DialogFragment dialog = shown(NPTermsDialog.TAG);
		// Closing with a required term unticked opens a confirm alert instead of answering.
		view(dialog, R.id.agree_terms_close_btn).performClick();
		assertNull(answer.get());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The cancel answer arrives only after the main looper runs, so it is idled before the
		// result is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NXToyErrorCode.LOGIN_USER_CANCELED.getCode(), answer.get().errorCode);
		assertEquals(NXToyRequestTag.AgreeTerms.getValue(), answer.get().requestTag);
	}

	@Test
	public void termPageAndTermViewShowTheirContent() {
		terms.showTerms(activity, 7);
		DialogFragment page = shown("NPWebDialogFullScreen");
		WebView web = (WebView) ((ViewGroup) view(page, android.R.id.content)).getChildAt(0);
		// The full-screen web dialog loads the page server URL followed by /term/ and the id.
		assertEquals(NXToyServerURL.getPageServerURL() + "/term/7", shadowOf(web).getLastLoadedUrl());

		NPTermsViewDialog.newInstance(activity, "Title", "Body").showDialog(activity, NPTermsViewDialog.TAG);
		DialogFragment viewer = shown(NPTermsViewDialog.TAG);
		assertEquals("Title", ((TextView) view(viewer, R.id.nptermview_title)).getText().toString());
		assertEquals("Body", ((TextView) view(viewer, R.id.nptermview_content)).getText().toString());
	}

	@Test
	public void additionalTermsOnApi1AreTheUnansweredOnes() {
		prefs.setTermsApiVer(1);
		ToyServer.Account account = login();
		AtomicReference<NXToyResult> answer = new AtomicReference<>();
		// Term 3 has already been answered 2, so the call answers at once with the EnterToy tag.
		terms.checkAdditionalTermsFromEnterToy(activity, list(term(1, 0, 1), term(3, 1, 2)), NXPTermsManager.TERMS_AGREE, answer::set);
		assertEquals(NXToyRequestTag.EnterToy.getValue(), answer.get().requestTag);

		// Agree-all checks the shown term and saves through terms API 1.
		answer.set(null);
		// Term 3 is now unanswered (0), so it is written to the additional-terms preference and
		// shown as the dialog's only row.
		terms.checkAdditionalTermsFromEnterToy(activity, list(term(1, 0, 1), term(3, 1, 0)), NXPTermsManager.TERMS_AGREE, answer::set);
		assertTrue(prefs.getAdditionalTermsAgree().contains("\"termID\":3"));
		DialogFragment dialog = shown(NPTermsDialog.TAG);
		assertEquals(1, ((LinearLayout) view(dialog, R.id.npterms_terms)).getChildCount());
		view(dialog, R.id.npterms_agree_all).performClick();
		// Agree-all saves term 3 as 1 on the stub.
		assertEquals(0, await(answer).errorCode);
		assertEquals(1, serverTerms.answerOf(account.npsn, 3));
	}

	@Test
	public void additionalTermsOnApi2ShowTheLoginTermsUntilAllAreAnswered() {
		login();
		AtomicReference<NXToyResult> answer = new AtomicReference<>();
		terms.checkAdditionalTermsFromEnterToy(activity, list(term(1, 0, 1), term(3, 1, 2)), NXPTermsManager.TERMS_AGREE, answer::set);
		assertEquals(NXToyRequestTag.EnterToy.getValue(), answer.get().requestTag);
		// On API 2 the login terms list keeps both terms, even when nothing needs to be shown.
		assertEquals(2, terms.getLoginTermsList().size());

		// answer is not reset here; this step only checks that the dialog shows one row.
		terms.checkAdditionalTermsFromEnterToy(activity, list(term(1, 0, 1), term(3, 1, 0)), NXPTermsManager.TERMS_AGREE, answer::set);
		DialogFragment dialog = shown(NPTermsDialog.TAG);
		assertEquals(1, ((LinearLayout) view(dialog, R.id.npterms_terms)).getChildCount());
	}

	@Test
	public void policyDialogAgreesWithoutNewTokenOrDeclines() {
		ToyServer.Account account = login();
		String token = account.token;
		AtomicReference<NXToyResult> answer = new AtomicReference<>();
		terms.showTermsAgreementFromPolicyDialog(activity, list(term(3, 1, 0)), list(term(1, 0, 1), term(3, 1, 2)), answer::set);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The alert lists only the terms from the first list, which gives one row, for term 3.
		assertEquals(1, ((LinearLayout) alert.findViewById(R.id.ad_info_consignment_terms_list)).getChildCount());
		alert.findViewById(R.id.ad_info_consignment_agree).performClick();
		assertEquals(0, await(answer).errorCode);
		assertEquals(1, serverTerms.answerOf(account.npsn, 3));
		// Agreeing here saves term 3 without issuing a new token.
		assertEquals(token, account.token);

		answer.set(null);
		terms.showTermsAgreementFromPolicyDialog(activity, list(term(3, 1, 0)), list(term(3, 1, 1)), answer::set);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ad_info_consignment_disagree).performClick();
		// Declining answers error code 10006.
		assertEquals(10006, answer.get().errorCode);
	}
}
