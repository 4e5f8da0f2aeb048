package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

/**
 * Answer of the terms agree request (and of the terms screen): the user's terms with their
 * answers, and the new NP token the server issued, if it issued one.
 */
public class NXToyTermResult extends NXToyResult {

	public class ResultSet extends NXClassInfo {
		public List<NXToyTerm> terms;
		public String npToken;
	}

	public ResultSet result = new ResultSet();
}
