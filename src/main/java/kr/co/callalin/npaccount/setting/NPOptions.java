package kr.co.callalin.npaccount.setting;

/**
 * Options the game sets on the SDK through NPOptionManager.getInstance().getOptions().
 */
public class NPOptions {
	private boolean skipPushAgree;

	/**
	 * @return true when the game asked that ad push is not turned on from the terms agreement
	 */
	public boolean isSkipPushAgree() {
		return skipPushAgree;
	}

	public void setSkipPushAgree(boolean skipPushAgree) {
		this.skipPushAgree = skipPushAgree;
	}
}
