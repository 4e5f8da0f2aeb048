package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.session.model.NXToyTerm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Terms API 2: saves the answers of the given terms only, each agreed (1) or declined (2);
 * unanswered terms (0) are left out.
 */
public class NXToyAgreeTermsV2Request extends NXToyAgreeTermsRequest {
	public NXToyAgreeTermsV2Request(List<NXToyTerm> terms, boolean updateToken) {
		super("/sdk/v2/agreeTerms.nx", updateToken);
		List<Map<String, Integer>> answers = new ArrayList<Map<String, Integer>>();
		for (NXToyTerm term : terms) {
			if (term.isAgree == 0) {
				continue;
			}
			Map<String, Integer> answer = new HashMap<String, Integer>();
			answer.put("termID", term.termID);
			answer.put("isAgree", term.isAgree);
			answers.add(answer);
		}
		putMessageBody("terms", answers);
	}
}
