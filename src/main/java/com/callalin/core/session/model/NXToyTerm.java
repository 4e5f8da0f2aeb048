package com.callalin.core.session.model;

/**
 * One term of service.
 */
public class NXToyTerm {
	public int termID;
	public String title;
	/** 0 = not answered, 1 = agreed, 2 = disagreed */
	public int isAgree;
	/** 0 = required, 1 = optional */
	public int optional;
}
