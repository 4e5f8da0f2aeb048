/*
 * Stand-in for the platform server's terms endpoints: the service's terms list and each user's
 * answers (0 none, 1 agreed, 2 declined), kept per npsn. API 1 sends the ids of the agreed and
 * of the declined terms, API 2 each answered term with its answer.
 */
package com.callalin.stub;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ToyServerTerms {

	public static class Term {
		public final int termID;
		public final String title;
		/** 0 required, 1 optional */
		public final int optional;

		public Term(int termID, String title, int optional) {
			this.termID = termID;
			this.title = title;
			this.optional = optional;
		}
	}

	private static final Map<ToyServer, ToyServerTerms> byServer = new WeakHashMap<ToyServer, ToyServerTerms>();

	private final List<Term> terms = new ArrayList<Term>();
	private final Map<Long, Map<Integer, Integer>> answers = new HashMap<Long, Map<Integer, Integer>>();

	static void register(ToyServer s) {
		ToyServerTerms state = new ToyServerTerms();
		state.setTerms(new Term(1, "Terms of service", 0), new Term(2, "Privacy policy", 0), new Term(3, "Marketing", 1));
		synchronized (byServer) {
			byServer.put(s, state);
		}
		s.register("/sdk/getTermsList.nx", ex -> {
			// Before login (no npsn) every term is unanswered.
			long npsn = ex.npsn == 0 ? 0 : ex.account().npsn;
			return ToyServer.ok(state.listFor(npsn));
		});
		s.register("/sdk/agreeTerms.nx", ex -> {
			ToyServer.Account account = ex.account();
			Map<Integer, Integer> given = new HashMap<Integer, Integer>();
			for (JsonElement id : ex.body.getAsJsonArray("disagreeTermIDs"))
				given.put(id.getAsInt(), 2);
			for (JsonElement id : ex.body.getAsJsonArray("agreeTermIDs"))
				given.put(id.getAsInt(), 1);
			return state.save(s, account, given, ex.body);
		});
		s.register("/sdk/v2/agreeTerms.nx", ex -> {
			ToyServer.Account account = ex.account();
			Map<Integer, Integer> given = new HashMap<Integer, Integer>();
			for (JsonElement e : ex.body.getAsJsonArray("terms")) {
				JsonObject answer = e.getAsJsonObject();
				given.put(answer.get("termID").getAsInt(), answer.get("isAgree").getAsInt());
			}
			return state.save(s, account, given, ex.body);
		});
	}

	/** The stand-in's terms state of a server. */
	public static ToyServerTerms of(ToyServer s) {
		synchronized (byServer) {
			return byServer.get(s);
		}
	}

	/** Replaces the service's terms. */
	public synchronized void setTerms(Term... newTerms) {
		terms.clear();
		for (Term term : newTerms)
			terms.add(term);
	}

	/** Records a user's answer to a term, as if the user had given it. */
	public synchronized void setAnswer(long npsn, int termID, int answer) {
		answers.computeIfAbsent(npsn, n -> new HashMap<Integer, Integer>()).put(termID, answer);
	}

	/** A user's answer to a term: 0 none, 1 agreed, 2 declined. */
	public synchronized int answerOf(long npsn, int termID) {
		Integer answer = answers.containsKey(npsn) ? answers.get(npsn).get(termID) : null;
		return answer == null ? 0 : answer;
	}

	/** The service's terms with this npsn's answers, as getTermsList and every sign-in answer them. */
	synchronized JsonObject listFor(long npsn) {
		JsonArray list = new JsonArray();
		for (Term term : terms) {
			JsonObject item = new JsonObject();
			item.addProperty("termID", term.termID);
			item.addProperty("title", term.title);
			item.addProperty("optional", term.optional);
			item.addProperty("isAgree", answerOf(npsn, term.termID));
			list.add(item);
		}
		JsonObject result = new JsonObject();
		result.add("terms", list);
		return result;
	}

	/** Stores the answers if they name known terms and decline no required term. */
	private synchronized JsonObject save(ToyServer s, ToyServer.Account account, Map<Integer, Integer> given, JsonObject body) {
		for (Map.Entry<Integer, Integer> answer : given.entrySet()) {
			Term term = find(answer.getKey());
			if (term == null || (answer.getValue() != 1 && answer.getValue() != 2))
				return ToyServer.fail(NXToyErrorCode.INVALID_ARGS.getCode(), "Unknown term or answer.", answer.toString());
			if (term.optional == 0 && answer.getValue() != 1)
				return ToyServer.fail(NXToyErrorCode.INVALID_ARGS.getCode(), "Required term declined.", String.valueOf(term.termID));
		}
		Map<Integer, Integer> merged = new HashMap<Integer, Integer>();
		if (answers.containsKey(account.npsn))
			merged.putAll(answers.get(account.npsn));
		merged.putAll(given);
		answers.put(account.npsn, merged);
		JsonObject result = listFor(account.npsn);
		if (body.get("updateToken").getAsInt() == 1)
			result.addProperty("npToken", s.issueToken(account));
		return ToyServer.ok(result);
	}

	private Term find(int termID) {
		for (Term term : terms)
			if (term.termID == termID)
				return term;
		return null;
	}
}
