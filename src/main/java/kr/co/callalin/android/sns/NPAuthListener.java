/*
 * Callback with a result code, a message and a Bundle of results.
 */
package kr.co.callalin.android.sns;

import android.os.Bundle;

public interface NPAuthListener {
	void onResult(int code, String message, Bundle result);
}
