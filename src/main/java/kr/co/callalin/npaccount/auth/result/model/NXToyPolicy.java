package kr.co.callalin.npaccount.auth.result.model;

import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

/**
 * A policy of the version-1 policy API (getPolicyListV1), as the server sends it.
 */
public class NXToyPolicy {
	/** NXPPolicyManager.CODE_POLICY_* */
	public int code;
	public List<NXToyTerm> terms;
	/** 0 = not answered, 1 = agreed, 2 = disagreed */
	public int isTermsAgree;
}
