/*
 * Checks when the logger sends and what its payload holds, using the Robolectric log. Sent
 * payloads are taken to be the lines under the logger's tag that start with "json=". Nothing is
 * sent with the app metadata cleared or with the key "1000.toy.test". With the test base's key,
 * the payload carries both service ids and the event body, and a repeated identical funnel is
 * logged once.
 */
package kr.co.callalin.npaccount.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.callalin.test.ToyTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class NexonLogTest extends ToyTestBase {

	private List<String> sent() {
		List<String> payloads = new ArrayList<>();
		// The list is rebuilt from the whole log on every call, and only the json= lines are
		// counted, so other output under the same tag is ignored.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NexonLog"))
			if (item.msg.startsWith("json="))
				payloads.add(item.msg);
		return payloads;
	}

	@Test
	public void sendsPayloadWithServiceIdsOnlyWithAnAnalyticsId() {
		// The app's manifest metadata is cleared before the first send, and that send must log no
		// payload.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		NexonLog.getInstance().sendNXLog(app, "Mobile_Login", "{\"step\":1}");
		assertEquals(0, sent().size());

		setServiceKey("1000.toy.test");
		NexonLog.getInstance().sendNXLog(app, "Mobile_Login", "{\"step\":1}");
		assertEquals(0, sent().size());

		setServiceKey(SERVICE_KEY);
		NexonLog.getInstance().sendNXLog(app, "Mobile_Login", "{\"step\":1}");
		String payload = sent().get(0);
		// The first json= line must carry the ids 1000 and 777 as strings, with the event body
		// nested under its name.
		assertTrue(payload, payload.contains("\"toyServiceId\":\"1000\""));
		assertTrue(payload, payload.contains("\"serviceId\":\"777\""));
		assertTrue(payload, payload.contains("\"Mobile_Login\":{\"step\":1}"));

		NexonLog.getInstance().sendFunnel(app, "tutorial", "{\"stage\":2}");
		NexonLog.getInstance().sendFunnel(app, "tutorial", "{\"stage\":2}");
		// Two identical funnel sends add only one line to the earlier login line, so a repeat with
		// the same name and body is not logged again.
		assertEquals(2, sent().size());
		assertTrue(sent().get(1).contains("\"funnelInfo\":{\"stage\":2}"));
	}
}
