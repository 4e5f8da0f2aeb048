/*
 * Keeps one lazily loaded session for the process. The first getSession reads the saved JSON, or
 * starts an empty session when none is saved, and setSession replaces the session and writes it
 * back. All methods synchronize on the instance, so loading happens once even with concurrent
 * callers.
 */
package com.callalin.core.session;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

/**
 * Holds the one current session, saved as JSON in the common preferences and loaded on first use.
 */
public class NXToySessionManager {
	private static final NXToySessionManager instance = new NXToySessionManager();
	private NXToySession session;

	public static NXToySessionManager getInstance() {
		return instance;
	}

	public synchronized NXToySession getSession() {
		if (session == null) {
			String json = NXToyCommonPreferenceController.getInstance().getSession();
			session = NXStringUtil.isNull(json) ? new NXToySession() : NXJsonUtil.fromObject(json, NXToySession.class);
		}
		return session;
	}

	public synchronized void setSession(NXToySession session) {
		this.session = session;
		save();
	}

	public synchronized void save() {
		NXToyCommonPreferenceController.getInstance().setSession(NXJsonUtil.toJsonString(getSession()));
	}
}
