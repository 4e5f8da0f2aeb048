/*
 * Shared helpers for the push tests, built on ToyTestBase. They configure the stub's service
 * settings for a chosen pair of API versions, sign in as a guest, and wait for an asynchronous
 * listener result.
 */
package kr.co.callalin.npaccount.push;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.stub.ToyServer;
import com.callalin.stub.ToyServerPush;
import com.callalin.test.ToyTestBase;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.toy.listener.NPListener;

/** The service's versions come from the stand-in through NPAccount, as in a game. */
public abstract class PushTestBase extends ToyTestBase {

	protected NPAccount service(int policyApiVer, int pushApiVer) {
		// The title encodes both versions, so 1 and 2 give "Toy 12". Waiting for that exact title
		// shows these settings, not an earlier test's, have reached the preferences.
		String title = "Toy " + policyApiVer + pushApiVer;
		ToyServerPush.setServiceSettings(server, SERVICE_KEY, 1, policyApiVer, pushApiVer, title);
		NPAccount account = NPAccount.getInstance(app);
		// Returning before the title appears could leave the old versions in effect for the first
		// call.
		waitFor(() -> title.equals(NXToyCommonPreferenceController.getInstance().getServiceTitle()));
		return account;
	}

	protected ToyServer.Account login() {
		return signIn("user", NPAccount.LoginTypeGuest);
	}

	/**
	 * Blocks until the first result arrives; any later answer simply overwrites it.
	 */
	protected NXToyResult await(Consumer<NPListener> call) {
		AtomicReference<NXToyResult> answer = new AtomicReference<>();
		call.accept(answer::set);
		waitFor(() -> answer.get() != null);
		return answer.get();
	}
}
