/*
 * Drives the GCM broadcast receiver with RECEIVE intents under Robolectric and inspects the
 * services it starts. An intent without a senderNPSN extra starts nothing. An intent with one
 * starts the intent service while holding a wake lock, and handling that intent releases the lock.
 * A receiver constructed with a class name starts that class in the app's own package instead.
 */
package kr.co.callalin.npaccount.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NXBaseGcmBroadcastReceiverTest {
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Test
	public void senderNpsnStartsTheServiceWithAWakeLock() {
		Application app = RuntimeEnvironment.getApplication();
		NXBaseGcmBroadcastReceiver receiver = new NXBaseGcmBroadcastReceiver();
		receiver.onReceive(app, new Intent(RECEIVE).putExtra("message", "hi"));
		// The intent carries only a message extra and no senderNPSN, so no service may be queued.
		assertNull(shadowOf(app).getNextStartedService());

		receiver.onReceive(app, new Intent(RECEIVE).putExtra("senderNPSN", "1001"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NXBaseGcmIntentService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The wake lock must already be held once onReceive returns, before the service has done
		// any work.
		assertTrue(lock.isHeld());
		// Handling the started intent directly is what releases the lock the receiver took, so the
		// two must stay paired.
		new NXBaseGcmIntentService().onHandleIntent(started);
		assertFalse(lock.isHeld());

		new NXBaseGcmBroadcastReceiver("com.game.PushService").onReceive(app, new Intent(RECEIVE).putExtra("senderNPSN", "1001"));
		started = shadowOf(app).getNextStartedService();
		// The component's package comes from the context's package name, not from the class name
		// string given to the constructor.
		assertEquals(app.getPackageName(), started.getComponent().getPackageName());
		assertEquals("com.game.PushService", started.getComponent().getClassName());
	}
}
