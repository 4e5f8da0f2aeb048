package com.callalin.core.requestpostman.result;

/**
 * Answer of /sdk/createNPToken.nx: a new NP token.
 */
public class NXToyCreateTokenResult extends NXToyResult {

	public ResultSet result = new ResultSet();

	public class ResultSet extends NXClassInfo {
		public String npToken;
	}
}
