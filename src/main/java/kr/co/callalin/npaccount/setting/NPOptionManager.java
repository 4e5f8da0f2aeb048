package kr.co.callalin.npaccount.setting;

/**
 * Holds the options the game set on the SDK.
 */
public class NPOptionManager {

	private static final NPOptionManager instance = new NPOptionManager();

	private final NPOptions options = new NPOptions();

	public static NPOptionManager getInstance() {
		return instance;
	}

	public NPOptions getOptions() {
		return options;
	}
}
