package kr.co.callalin.npaccount.push;

import com.callalin.core.util.NXJsonUtil;

/**
 * The user's push settings: ad push and night push. A policy that was never set is null.
 */
public class NXPPushPolicies {
	private NXPPushPolicy adPolicy;
	private NXPPushPolicy nightPolicy;

	public NXPPushPolicy getAdPolicy() {
		return adPolicy;
	}

	public NXPPushPolicy getNightPolicy() {
		return nightPolicy;
	}

	public void setEnableAdPolicy(boolean enable) {
		if (adPolicy == null)
			adPolicy = new NXPPushPolicy(enable);
		adPolicy.setEnabled(enable);
	}

	public void setEnableNightPolicy(boolean enable) {
		if (nightPolicy == null)
			nightPolicy = new NXPPushPolicy(enable);
		nightPolicy.setEnabled(enable);
	}

	/**
	 * JSON, read back with NXJsonUtil.fromObject(json, NXPPushPolicies.class).
	 */
	@Override
	public String toString() {
		return NXJsonUtil.toJsonString(this);
	}
}
