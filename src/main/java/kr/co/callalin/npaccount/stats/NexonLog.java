/*
 * Builds JSON analytics events, either funnel stages or named custom logs, and posts them over
 * HTTPS on a background thread. Each event gets a UTC timestamp and two service ids from
 * fillMandotaryFields, then any extra fields. Gson serializes it with nulls kept, and an
 * empty-object placeholder is swapped for a raw JSON string from the caller. Both ids are parsed
 * from the manifest meta-data key and cached in static fields. An event goes out only when
 * analyticsServiceId is cached, which getAnalyticsServiceId does as a side effect of filling the
 * mandatory fields.
 */
package kr.co.callalin.npaccount.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import com.callalin.core.util.NXStringUtil;

public class NexonLog {
	private static String toyServiceId = null;
	private static String analyticsServiceId = null;
	private static NexonLog instance = null;
	private static long npsn;
	/**
	 * Merged into the top level of every event after the mandatory fields, so its keys can replace
	 * createDate, toyServiceId or serviceId, but not "type" or the payload key, which are put
	 * afterwards.
	 */
	private static Map<String, Object> toyAdditionalFields = null;
	
	public static NexonLog getInstance(){
		if(instance== null){
			instance = new NexonLog();
		}
		return instance;
	}

	private NexonLog(){}
	
	public void setToyAdditionalFields(Map<String, Object> toyAdditionalFields){
		// Keeps the caller's map itself, so later changes to it show up in later events.
		NexonLog.toyAdditionalFields = toyAdditionalFields;
	}
	
	public void sendFunnel(Context context,String funnelStageName){
		sendFunnel(context, funnelStageName,null);
	}
	public void sendFunnel(Context context,String funnelStageName,String funnelInfo){
		// The stage name is recorded as sent before anything is built, so it stays recorded even
		// if no analytics id exists or the request fails.
		if(isSentFunnelName(context, funnelStageName)){
			Log.d("NexonLog", "already been sent same funnelname.");
			return;
		}
		Gson gson = new GsonBuilder().serializeNulls().create();
		Map<String, Object> data = new HashMap<String, Object>();
		Map<String, Object> funnelMap = new HashMap<String, Object>();
		fillMandotaryFields(context, data);
		fillToyAddtionalFileds(context, data);
		data.put("type", "Mobile_Funnel");
		data.put("Mobile_Funnel", funnelMap);
		funnelMap.put("funnelStageName", funnelStageName);
		// A null funnelInfo becomes a JSON null through serializeNulls; otherwise an empty map
		// serializes as {} and is replaced as text below, e.g. funnelInfo "{\"step\":2}" yields
		// "funnelInfo":{"step":2}.
		if(funnelInfo == null){
			funnelMap.put("funnelInfo", null);
		}else{
			funnelMap.put("funnelInfo", new HashMap<Object, Object>());
		}
		
		String json = gson.toJson(data);		
		json = json.replace("\"funnelInfo\":{}", "\"funnelInfo\":"+funnelInfo);

		// analyticsServiceId is filled by the getAnalyticsServiceId call made inside
		// fillMandotaryFields above, so this check sees that call's result.
		if(analyticsServiceId != null)
		{
			sendToServer(json);
		}
	}

	private boolean isSentFunnelName(Context context,String funnelName){
		// Mode 0 is a private preferences file; commit writes synchronously, so a second call
		// right after already sees true.
		SharedPreferences pref = context.getSharedPreferences("NexonLog", 0);
		boolean isSent = pref.getBoolean(funnelName, false);
		if(isSent == false)
			pref.edit().putBoolean(funnelName, true).commit();
		else
			return true;
		
		return false;
	}
	
	public void sendNXLog(Context context,String logname, String logData) {
		Gson gson = new GsonBuilder().serializeNulls().create();
		Map<String, Object> data = new HashMap<String, Object>();
		fillMandotaryFields(context, data);
		fillToyAddtionalFileds(context, data);
		data.put("type", logname);
		data.put(logname, new HashMap<Object, Object>());
		String json = gson.toJson(data);
		// logData must be a JSON fragment; it is pasted in without escaping, and every occurrence
		// of the placeholder pattern is replaced.
		json = json.replace("\"" + logname + "\":{}", "\"" + logname + "\":" + logData);
		if (analyticsServiceId != null)
			sendToServer(json);
	}

	private void fillToyAddtionalFileds(Context context, Map<String, Object> data){
		if(toyAdditionalFields != null){
			data.putAll(toyAdditionalFields);
		}
	}
	private void fillMandotaryFields(Context context, Map<String, Object> data){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		data.put("createDate", sdf.format(Calendar.getInstance().getTime()));
		data.put("toyServiceId", getToyServiceId(context));
		data.put("serviceId", getAnalyticsServiceId(context));
	}
	
	private String getAnalyticsServiceId(Context context){
		// Failures return "" without caching, so the manifest is read again on each later call.
		if(analyticsServiceId != null)
			return analyticsServiceId;
		
		ApplicationInfo ai;
		String toyKey = "";
		try {
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			toyKey = ai.metaData.getString("com.callalin.platform.ServiceKey");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		} catch (ClassCastException | NullPointerException e) { // NullPointerException: no meta-data
			e.printStackTrace();
			return "";
		}
		if(NXStringUtil.isNull(toyKey))
			return "";
		
		// The key is split on dots and the fourth segment is the analytics id, e.g. "a.b.c.d"
		// gives "d"; fewer than four segments gives "".
		String[] array = toyKey.split("\\.");
		if(array.length <4 || NXStringUtil.isNull(array[3])){
			Log.d("NexonLog", "Analytics key not included");
			return "";
		}
		else
			analyticsServiceId = array[3];

		return analyticsServiceId;
	}

	private String getToyServiceId(Context context){
		if(toyServiceId != null)
			return toyServiceId;
		
		ApplicationInfo ai;
		String toyKey = "";
		String npaServiceId = "";
		try {
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			toyKey = ai.metaData.getString("com.callalin.platform.ServiceKey");
			npaServiceId = ai.metaData.getString("NPAServiceID");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			
			// "1000" is returned on lookup failure and is not cached.
			return "1000";
		} catch (ClassCastException | NullPointerException e) { // NullPointerException: no meta-data
			e.printStackTrace();
			
			return "1000";
		}
		// The first dot segment is the toy id; if it is empty, NPAServiceID without its "NPA_"
		// prefix is used, e.g. "NPA_123" gives "123". A null NPAServiceID makes replace throw,
		// which falls back to "1000".
		if(NXStringUtil.isNotNull(toyKey)){
			String array[] = toyKey.split("\\.");
			if(array.length > 0)
				toyServiceId = array[0];
		}
		if(NXStringUtil.isNull(toyServiceId)){
			try{
				toyServiceId = npaServiceId.replace("NPA_", "");
			} catch(Exception e) {
				e.printStackTrace();		
				return "1000";
			}					
		}

		return toyServiceId;
	}
	private void sendToServer(String json){
		// The body is the literal prefix "json=" followed by the JSON text.
		final String data = "json="+json;
		Log.d("NexonLog", data);
		new Thread(new Runnable() {			
			@Override
			public void run() {
				HttpsURLConnection connection;
				try {
					connection = (HttpsURLConnection) new URL("https://logs.collector.example/client.all").openConnection();
					connection.setRequestMethod("POST");
					// Connect and read timeouts are each 10 seconds.
					connection.setConnectTimeout(1 * 10 * 1000);
					connection.setReadTimeout( 1 * 10 * 1000);
					connection.connect();
					
					
					BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
					outputStream.write(data.getBytes());
					outputStream.flush();
					// Reading the response code here sends the request and waits for the server's
					// reply.
					Log.d("NexonLog", "responseCode :" + connection.getResponseCode());
					outputStream.close();
					
					BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
					byte[] buffer = new byte[65535];
					// Only the first read, at most 65535 bytes, is logged; anything beyond it is
					// ignored.
					int readLength = inputStream.read(buffer);
					if(readLength >0){
						Log.d("NexonLog", new String(buffer, 0, readLength));
					}

					connection.disconnect();
				} catch (MalformedURLException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				
			}
		}).start();
	}
	
}
