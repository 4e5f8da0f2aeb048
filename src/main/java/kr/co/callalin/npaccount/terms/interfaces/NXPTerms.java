package kr.co.callalin.npaccount.terms.interfaces;

import android.app.Activity;

import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

import kr.co.callalin.toy.listener.NPListener;

/**
 * One version of the service's terms API.
 */
public interface NXPTerms {
	/** The service's terms; the listener gets an NXToyTermsListResult. */
	void getTermsList(NPListener listener);

	/** Saves the answers and keeps the new NP token of the answer; the listener gets an NXToyTermResult. */
	void agree(Activity activity, List<NXToyTerm> terms, NPListener listener);

	/** Saves the answers and leaves the session's token as it is. */
	void agreeTermsWithoutUpdateToyToken(List<NXToyTerm> terms, NPListener listener);

	/** Gets the terms list and lets the user answer it before login; nothing is saved. */
	void showPreAgreement(Activity activity, NPListener listener);

	/** Lets the user answer the unanswered terms of the list, then saves them. */
	void show(Activity activity, List<NXToyTerm> terms, boolean isShowBackButton, NPListener listener);
}
