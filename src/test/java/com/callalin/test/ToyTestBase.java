package com.callalin.test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyServerURL;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.stub.ToyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts the platform server stand-in, gives the app its service key and initializes the postman,
 * as a game does; each test gets a fresh session and activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ToyTestBase {
	public static final String SERVICE_KEY = "1000.toy.test.777";
	protected ToyServer server;
	protected Application app;
	protected Activity activity;

	@Before
	public void startToy() throws Exception {
		server = ToyServer.start();
		NXToyServerURL.setServerURL(server.getBaseURL());
		app = RuntimeEnvironment.getApplication();
		setServiceKey(SERVICE_KEY);
		NXToyRequestPostman.getInstance().initialize(app);
		NXToySessionManager.getInstance().setSession(new NXToySession());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopToy() {
		server.stop();
	}

	/** A new account of the stand-in, signed in as the session (npsn, token, login type). */
	protected ToyServer.Account signIn(String id, int loginType) {
		ToyServer.Account account = server.addAccount(id, "pw");
		account.loginType = loginType;
		NXToySession session = new NXToySession();
		session.setNpsn(account.npsn);
		session.setNPToken(server.issueToken(account));
		session.setType(loginType);
		NXToySessionManager.getInstance().setSession(session);
		return account;
	}

	protected void setServiceKey(String key) {
		Bundle metaData = new Bundle();
		metaData.putString("com.callalin.platform.ServiceKey", key);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
	}

	/** Runs the main looper until the condition holds (Volley delivers there). */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
