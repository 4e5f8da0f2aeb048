package kr.co.callalin.npaccount.push;

/**
 * One push setting (ad or night push): on or off.
 */
public class NXPPushPolicy {
	private boolean enabled;

	public NXPPushPolicy(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
