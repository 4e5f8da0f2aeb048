package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyServerURL;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.stub.ToyServer;
import com.callalin.stub.ToyServerPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.auth.result.NXToyGetPushPolicyResult;
import kr.co.callalin.toy.android.ui.auth.NPLoginSelectDialog;

/**
 * A game's part, run under Robolectric against the platform server stand-in: log in as a guest
 * from the login chooser, then read the push policy. Not part of the test run; the README gives
 * its command.
 */
@RunWith(RobolectricTestRunner.class)
public class NPAccountExample {
	private static final String SERVICE_KEY = "1000.example.game.777";

	@Test
	public void run() throws Exception {
		ToyServer server = ToyServer.start();
		ToyServerPush.setServiceSettings(server, SERVICE_KEY, 1, 1, 2, "Example Game");
		NXToyServerURL.setServerURL(server.getBaseURL());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bundle metaData = new Bundle();
		metaData.putString("com.callalin.platform.ServiceKey", SERVICE_KEY);
		// Set before NPAccount.getInstance is called.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;

		NPAccount account = NPAccount.getInstance(activity);
		// The chooser opens only after this preference reads 2.
		runUntil(() -> NXToyCommonPreferenceController.getInstance().getPushApiVer() == 2);

		AtomicReference<NXToyResult> login = new AtomicReference<>();
		// The chooser offers guest and NXCom.
		NPLoginSelectDialog chooser = NPLoginSelectDialog.newInstance(activity,
				Arrays.asList(NXToyLoginType.LoginTypeGuest.getValue(), NXToyLoginType.LoginTypeNXCom.getValue()));
		chooser.setResultListener(login::set);
		chooser.showDialog(activity, NPLoginSelectDialog.TAG);
		shadowOf(Looper.getMainLooper()).idle();
		// Each chooser entry is tagged with its login type value, so the guest entry is found by
		// that value.
		chooser.getView().findViewWithTag(NXToyLoginType.LoginTypeGuest.getValue()).performClick();
		runUntil(() -> login.get() != null);
		System.out.println("login: " + login.get().errorText + " (" + login.get().errorCode + "), npsn "
				+ NXToySessionManager.getInstance().getSession().getNpsn() + ", login type "
				+ NXToyLoginType.searchLoginTypeBigON(account.getLoginType()));

		AtomicReference<NXToyResult> push = new AtomicReference<>();
		account.getPushPolicy(push::set);
		runUntil(() -> push.get() != null);
		System.out.println("push policy: " + ((NXToyGetPushPolicyResult) push.get()).result.policies);
		server.stop();
	}

	/**
	 * Unlike the tests' waitFor, a timeout fails nothing: the loop just ends, and the following
	 * get() can return null.
	 */
	private static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
