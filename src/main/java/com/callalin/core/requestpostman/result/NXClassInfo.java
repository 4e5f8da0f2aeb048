package com.callalin.core.requestpostman.result;

/**
 * Base of the ResultSet classes held in the result field of the result classes.
 */
public class NXClassInfo {

	public NXClassInfo() {
	}
}
