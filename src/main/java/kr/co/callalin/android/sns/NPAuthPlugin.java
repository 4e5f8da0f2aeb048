package kr.co.callalin.android.sns;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of a login plugin (one sign-in service). Each plugin keeps its state in its own
 * SharedPreferences file, named after the plugin class.
 */
public abstract class NPAuthPlugin {
	protected Context context;
	/** JSON the game hands to the plugin's screens (the current session). */
	public String extraData;

	public NPAuthPlugin(Context context) {
		this.context = context;
	}

	protected SharedPreferences getPref() {
		return context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
	}

	protected SharedPreferences.Editor getEditor() {
		return getPref().edit();
	}

	public abstract void login(Activity activity, NPAuthListener listener);

	public abstract void logout(Context context, NPAuthListener listener);

	public abstract void getUserInfo(Context context, NPAuthListener listener);

	public abstract void getFriends(Context context, boolean familyOnly, NPAuthFriendsListener listener);

	public abstract void getAccessToken(Context context, NPAuthListener listener);

	public abstract void isConnect(Context context, NPAuthListener listener);

	public abstract boolean isConnected();

	public abstract String getServiceName();
}
