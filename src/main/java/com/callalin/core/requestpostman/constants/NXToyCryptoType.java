package com.callalin.core.requestpostman.constants;

/**
 * How a Bolt request body and its response are encrypted.
 */
public enum NXToyCryptoType {
	NPSN
}
