package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

/**
 * Answer of the terms list request: the service's terms, each with the user's answer.
 */
public class NXToyTermsListResult extends NXToyResult {

	public class ResultSet extends NXClassInfo {
		public List<NXToyTerm> terms;
	}

	public ResultSet result = new ResultSet();

	public NXToyTermsListResult() {
	}

	public NXToyTermsListResult(int errorCode, String errorText, String errorDetail) {
		super(errorCode, errorText, errorDetail);
	}
}
