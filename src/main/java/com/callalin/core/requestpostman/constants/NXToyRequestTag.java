/*
 * Numbers each request kind so a listener can tell which call an NXToyResult answers. The values
 * run from 1 to 19 in declaration order, and getValue returns them.
 */
package com.callalin.core.requestpostman.constants;

/**
 * Tags set on NXToyResult.requestTag to tell which call a result answers.
 */
public enum NXToyRequestTag {
	Login(1),
	GetNexonSN(2),
	GetFriends(3),
	EnterToy(4),
	GetTermsList(5),
	AgreeTerms(6),
	SaveTermsOfAgree(7),
	ShowAccountMenu(8),
	ShowPushMenu(9),
	ShowPushNSMSSetting(10),
	OnPush(11),
	OffPush(12),
	GetPushPolicy(13),
	SetPushPolicy(14),
	GetSmsEnabled(15),
	GetPolicyList(16),
	GetEmailPolicy(17),
	PutEmailPolicy(18),
	DeleteEmailPolicy(19);

	private final int value;

	NXToyRequestTag(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
