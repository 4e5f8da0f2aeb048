package kr.co.callalin.npaccount.stats;

import android.os.Build;
import android.util.Base64;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Client metadata sent with a sign-in: the device and the npsn of the last signed-in user.
 */
public class NPMapWrapper {
	private static String npsn = "";

	public static void setNpsn(String value) {
		npsn = value;
	}

	/** Base64 of the metadata JSON. */
	public static String base64JSONClientMetadata() {
		JsonObject metadata = new JsonObject();
		metadata.addProperty("npsn", npsn);
		metadata.addProperty("os", "android");
		metadata.addProperty("osVersion", Build.VERSION.RELEASE);
		metadata.addProperty("deviceModel", Build.MODEL);
		return Base64.encodeToString(metadata.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
