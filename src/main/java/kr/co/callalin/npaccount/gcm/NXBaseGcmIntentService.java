package kr.co.callalin.npaccount.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.callalin.core.log.NXLog;

/**
 * The service NXBaseGcmBroadcastReceiver starts for a push message: it logs the message and releases
 * the receiver's wake lock.
 */
public class NXBaseGcmIntentService extends IntentService {

	public NXBaseGcmIntentService() {
		super("NXBaseGcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		NXLog.debug("NXGcmIntentService : message " + intent.getExtras());
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
}
