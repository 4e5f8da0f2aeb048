/*
 * Plain model of the logged-in user. Gson writes every field of it, including the temporary login
 * info and the terms list, into the saved session JSON.
 */
package com.callalin.core.session.model;

import java.util.HashMap;
import java.util.List;

/**
 * The logged-in user as the platform server knows it. Kept as JSON by NXToySessionManager.
 */
public class NXToySession {
	/**
	 * Stays 0 in a fresh session. Requests send it in their header, and Bolt crypto derives its
	 * key from it.
	 */
	private long npsn;
	private String npToken;
	/**
	 * Has a setter but no getter here, yet it is still saved with the session JSON.
	 */
	private String umKey;
	private int type;
	private String accountId;
	private String emailId;
	private String serviceId;
	private HashMap<String, Object> tempUserLoginInfo;
	/**
	 * Records which npsn the temporary login info belongs to, and only setTempUserLoginInfoForNpsn
	 * sets it.
	 */
	private long tempUserLoginInfoNpsn;
	private List<NXToyTerm> loginTermsList;

	public long getNpsn() {
		return npsn;
	}

	public void setNpsn(long npsn) {
		this.npsn = npsn;
	}

	public String getNPToken() {
		return npToken;
	}

	public void setNPToken(String npToken) {
		this.npToken = npToken;
	}

	public void setUMKey(String umKey) {
		this.umKey = umKey;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * Login info kept for a later recover or resolve call. Read back from JSON, numbers are Double.
	 */
	public HashMap<String, Object> getTempUserLoginInfo() {
		return tempUserLoginInfo;
	}

	public void setTempUserLoginInfo(HashMap<String, Object> tempUserLoginInfo) {
		this.tempUserLoginInfo = tempUserLoginInfo;
	}

	/**
	 * Sets the map together with its owner npsn, whereas setTempUserLoginInfo leaves the npsn as
	 * it was.
	 */
	public void setTempUserLoginInfoForNpsn(long npsn, HashMap<String, Object> tempUserLoginInfo) {
		this.tempUserLoginInfoNpsn = npsn;
		this.tempUserLoginInfo = tempUserLoginInfo;
	}

	public List<NXToyTerm> getLoginTermsList() {
		return loginTermsList;
	}

	public void setLoginTermsList(List<NXToyTerm> loginTermsList) {
		this.loginTermsList = loginTermsList;
	}
}
