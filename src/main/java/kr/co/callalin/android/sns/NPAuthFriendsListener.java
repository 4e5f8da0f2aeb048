package kr.co.callalin.android.sns;

import android.os.Bundle;

/**
 * Answer of NPAuthPlugin.getFriends: code, message, whether more pages follow, and the friends.
 */
public interface NPAuthFriendsListener {
	void onResult(int code, String message, boolean hasNext, Bundle result);
}
