package kr.co.callalin.npaccount.auth.result.model;

import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

/**
 * A policy of the version-2 policy API: its type (NXPPolicyManager.CODE_POLICY_TYPE_*), the user's
 * status (POLICY_NONE/AGREE/DISAGREE), the terms it needs and the toast shown once it is agreed.
 */
public class NXPPolicy {
	private int type;
	private int status;
	private List<NXToyTerm> terms;
	private String agreeToast;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<NXToyTerm> getTermsList() {
		return terms;
	}

	public void setTermsList(List<NXToyTerm> terms) {
		this.terms = terms;
	}

	public String getAgreeToast() {
		return agreeToast;
	}
}
