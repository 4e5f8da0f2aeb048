/*
 * Sends NXToyRequest objects over two Volley queues, either blocking the caller through a
 * RequestFuture or reporting through an NXToyRequestListener, and turns each outcome into an
 * NXToyResult of the request's result class. Both paths wrap the request in an
 * NXToyByteArrayRequest whose headers and body are read from the request when Volley sends it.
 * Success bytes are decrypted with the session's npsn for Bolt requests, or read as text for the
 * others, then parsed from JSON. Volley failures are mapped to error codes by
 * convertVolleyErrorToToyResult. A Bolt result reporting an expired token triggers a token
 * creation call, stores the new token in the session and sends the original request again;
 * initialize must run first, since both queues are created there.
 */
package com.callalin.core.requestpostman;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.callalin.core.log.NXLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.requestpostman.request.NXToyByteArrayRequest;
import com.callalin.core.requestpostman.request.NXToyPushRequest;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.request.NXToyStoreRequest;
import com.callalin.core.requestpostman.result.NXToyCreateTokenResult;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXNetworkUtil;
import com.callalin.core.util.NXToyApplicationInfoUtil;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class NXToyRequestPostman {
	/**
	 * Starting socket timeout for each request, used with the retry policy set in both post
	 * methods.
	 */
	private final int TIME_OUT_MILLISECONDS = 30000;
	/** The token refresh path: the refresh request is built with it, and a refresh is never refreshed again. */
	private static final String CREATE_NP_TOKEN_PATH = "/sdk/createNPToken.nx";
	/**
	 * Queue for postRequest; it stays null until initialize runs, so posting earlier throws
	 * NullPointerException.
	 */
	private RequestQueue requestQueue;
	/**
	 * Separate queue used only by postSyncRequest, so blocking calls are kept apart from callback
	 * requests.
	 */
	private RequestQueue syncRequestQueue;

	/**
	 * Holder class: the JVM builds the instance the first time getInstance touches this class,
	 * which gives lazy creation without locking.
	 */
	private static class SingleTone {
		private static final NXToyRequestPostman instance = new NXToyRequestPostman();
	}
	public static NXToyRequestPostman getInstance() {

		return SingleTone.instance;
	}

	
	/**
	 * 초기화
	 * 
	 * @param context
	 */
	public void initialize(Context context) {
		// Each call replaces both queues with new ones; requests already in the old queues are not
		// cancelled here.
		this.syncRequestQueue = Volley.newRequestQueue(context);
		this.requestQueue = Volley.newRequestQueue(context);
		// The error paths read the locale from this controller, so it must be set up here before
		// any request can fail.
		NXToyCommonPreferenceController.getInstance().initialize(context, new NXToyApplicationInfoUtil().getCliendID(context));
	}

	
	/**
	 * 동기 요청 생성 메서드
	 * 
	 * @param request 
	 * @return NXToyResult 
	 */
	public NXToyResult postSyncRequest(final NXToyRequest request) {

		// The future is both the success and the error listener, and get() below blocks until
		// Volley delivers to one of them. Volley's default delivery runs on the main thread, so
		// calling this method from the main thread would wait forever; call it from a worker
		// thread.
		RequestFuture<byte[]> future = RequestFuture.newFuture();

		// Headers and body are read from the wrapped request only when Volley dispatches it, not
		// when this wrapper is built.
		NXToyByteArrayRequest byteArrayRequest = new NXToyByteArrayRequest(request.getMethod().getValue(), request.getRequestURI(), future, future) {

			public Map<String, String> getHeaders() { // get header for request
				final Map<String, Object> objectMap = request.getMessageHeader();
				NXLog.debug("Set request header : \n" + objectMap.toString());
				return convertObjectMapToStringMap(objectMap);
			}

			public byte[] getBody() { // get body for request
				return request.getMessageBody();
			}
		};
		
		// Volley adds the current timeout times the multiplier on each retry, so with 3 retries
		// and 1.0 the four attempts wait 30, 60, 120 and 240 seconds before a TimeoutError.
		byteArrayRequest.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT_MILLISECONDS, 3, 1.0f));
		syncRequestQueue.add(byteArrayRequest);
		byte[] response;
		
		try {
			// get() has no time limit of its own; the wait is bounded only by the retry policy
			// above.
			response = future.get();
		
		} catch (ExecutionException e1) { // Process error backend
			// Volley wraps its failure in the ExecutionException, so the cause carries the network
			// or HTTP details; any other cause is reported as NETWORK_CONNECTION_LOST.
			if ( e1.getCause() instanceof VolleyError ) {
				return convertVolleyErrorToToyResult(( VolleyError ) e1.getCause(), request);
					
			} else { // Processing an error which is not the backend
				NXLog.error("Catch exception. message is " + e1.getMessage());
				NXToyResult nxToyResult = NXNetworkUtil.makeErrorResult(NXToyErrorCode.NETWORK_CONNECTION_LOST.getCode(), "Fail to post request.", 
						NXToyRequestPostman.class.getSimpleName() + " fail to post " + request.getClass().getSimpleName() + " message is " + e1.getMessage(), request.getResultClass());
				NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), nxToyResult);
				return nxToyResult;
			}
		} catch (InterruptedException e) {
			// An interrupt ends the wait without a response, and the caller gets
			// NETWORK_CONNECTION_LOST with the interrupt message in the detail text.
			NXLog.error("Catch interrupt signal exception, but not receive response, message : " + e.getMessage());
			NXToyResult nxToyResult = NXNetworkUtil.makeErrorResult(NXToyErrorCode.NETWORK_CONNECTION_LOST.getCode(),	"Catch interrupt signal exception, but not receive response.", 
					request.getClass().getSimpleName() + " catch interrupt signal exception, but not receive response. fail to post "+ request.getClass().getSimpleName() + " message is " + e.getMessage(), request.getResultClass());
			NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), nxToyResult);
			return nxToyResult;
		}

		// check instance
		if ( request instanceof NXToyBoltRequest) {
			String decryptedString = null;
			try {
				// Any exception from decryption becomes PARSE_ERR1 here, whereas the callback path
				// reports the same failure as PARSE_ERR5.
				decryptedString = decryptResponse(response, ((NXToyBoltRequest)request).getDecryptType());
				NXLog.debug("Decrypt response : \n " + decryptedString);
			
			} catch (Exception e) {
				e.printStackTrace();
				NXLog.error("Catch exception. during decryption. message : " + e.getMessage());
				NXToyResult nxToyResult = NXNetworkUtil.makeErrorResult(NXToyErrorCode.PARSE_ERR1.getCode(), "Response decrypt fail.", 
						NXToyRequestPostman.class.getSimpleName() + " fail to decrypt, message is " + e.getMessage(), request.getResultClass());
				NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), nxToyResult);
				return nxToyResult;
				
			}
			// The body is parsed before the token check, so an expired token is detected from the
			// parsed errorCode, not from the HTTP status.
			NXToyResult nxToyResult = convertSuccessResponseToResult(decryptedString, request.getResultClass());

			// On TOYSERVER_TOKEN_EXPIRED, except for that refresh request itself, a new NP token is
			// requested through this same blocking path, with NPSN crypto both ways. On success
			// the token is stored and saved before the original request is sent again, and that
			// second result is returned. If the refresh fails, the caller gets INVALID_NETWORK
			// instead of the expired result.
			if (nxToyResult.errorCode == NXToyErrorCode.TOYSERVER_TOKEN_EXPIRED.getCode() && !request.getRequestURI().endsWith(CREATE_NP_TOKEN_PATH)) {
				final NXToyBoltRequest refreshRequest = new NXToyBoltRequest();
				refreshRequest.setMethod(NXToyRequestMethod.POST);
				refreshRequest.addPathToURI(CREATE_NP_TOKEN_PATH);

				refreshRequest.setDecryptType(NXToyCryptoType.NPSN);
				refreshRequest.setEncryptType(NXToyCryptoType.NPSN);
				refreshRequest.setResultClass(NXToyCreateTokenResult.class);

			
				final NXToySessionManager sessionManager = NXToySessionManager.getInstance();
				// Recursive blocking call on the same thread; the refresh passes through this same
				// method, so a network failure of the refresh arrives here as an ordinary error
				// result.
				NXToyResult createTokenResult = postSyncRequest(refreshRequest);

				if (createTokenResult.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
					// The cast relies on setResultClass above, which makes the refresh response
					// parse into NXToyCreateTokenResult.
					String refreshToken = ((NXToyCreateTokenResult) createTokenResult).result.npToken;
					NXLog.debug("Refresh token success.");
					sessionManager.getSession().setNPToken(refreshToken);
					// The token is saved before the resend, so it stays stored even if the resend
					// fails.
					sessionManager.save();
					// The resend runs this whole method again, including the expiry check, so
					// another expiry on it starts another refresh.
					return postSyncRequest(request);
				} else {
					NXLog.error("Refresh token fail.");
					nxToyResult = NXNetworkUtil.makeErrorResult(NXToyErrorCode.INVALID_NETWORK.getCode(), "Refresh token fail.", "Refresh token fail.", request.getResultClass());
					NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), nxToyResult);
					return nxToyResult;
				}
			}
			return nxToyResult;
		
		} else if ( request instanceof NXToyPushRequest) {
			// Push and Store bodies are plain text, decoded with the platform default charset.
			return convertSuccessResponseToResult(new String(response), request.getResultClass());
			
		} else if(request instanceof NXToyStoreRequest){
			return convertSuccessResponseToResult(new String(response), request.getResultClass());
		}else {
			// Any other request type gets null, so a caller of this method has to handle a null
			// result.
			return null;
		}
		
	}

	
	/**
	 * 비동기 요청 생성 메서드
	 * 
	 * @param request
	 * @param completionCallback
	 */
	public void postRequest(final NXToyRequest request, final NXToyRequestListener completionCallback) {

		// error
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			// Called after Volley gives up on the request; with a null callback the error result
			// is built and then discarded.
			public void onErrorResponse(VolleyError e) {
				NXToyResult error = convertVolleyErrorToToyResult(e, request);

				if (completionCallback != null)
					completionCallback.onComplete(error);
			}
		};

		// success
		Response.Listener<byte[]> responseListener = new Response.Listener<byte[]>() {

			// Called for responses Volley accepts as successful; decryption, parsing and any token
			// refresh start from here.
			public void onResponse(byte[] response) {
				NXToyResult result = null;
				if ( request instanceof NXToyBoltRequest ) {
					final NXToyBoltRequest bolt = (NXToyBoltRequest)request;
					String decryptedString = null;
					try {
						decryptedString = decryptResponse(response, bolt.getDecryptType());
						NXLog.debug("Decrypt result : \n " + decryptedString);
					
					} catch (Exception e) {
						e.printStackTrace();
						NXLog.debug("Decrypt fail, and catch exception. message is : " + e.getMessage());
						if (completionCallback != null) {
							final NXToyResult nxToyResult = NXNetworkUtil.makeErrorResult(NXToyErrorCode.PARSE_ERR5.getCode(), 
									" fail to decrypt.", NXToyRequestPostman.class.getSimpleName() + " decrypt fail, and catch exception. message is : " + e.getMessage(), bolt.getResultClass());
							NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), nxToyResult);
							completionCallback.onComplete(nxToyResult);
						}
						return;
					}
		
					// The expiry test below reads the errorCode parsed from the decrypted body.
					result = convertSuccessResponseToResult(decryptedString, bolt.getResultClass());
		
					// check token expired (the refresh request itself is not refreshed again)
					if ( result.errorCode == NXToyErrorCode.TOYSERVER_TOKEN_EXPIRED.getCode() && !bolt.getRequestURI().endsWith(CREATE_NP_TOKEN_PATH)) {
						final NXToyBoltRequest refreshRequest = new NXToyBoltRequest();
						refreshRequest.setMethod(NXToyRequestMethod.POST);
						refreshRequest.addPathToURI(CREATE_NP_TOKEN_PATH);
		
						refreshRequest.setDecryptType(NXToyCryptoType.NPSN);
						refreshRequest.setEncryptType(NXToyCryptoType.NPSN);
						refreshRequest.setResultClass(NXToyCreateTokenResult.class);

						final NXToySessionManager sessionManager = NXToySessionManager.getInstance();
						NXLog.debug("Refresh token due to token expired.");
						// The refresh also goes through postRequest, so its network errors reach
						// the listener below as results; the caller's callback is called only from
						// there.
						postRequest(refreshRequest, new NXToyRequestListener() {
							
							public void onComplete( NXToyResult refreshResult ) {

								if ( refreshResult.errorCode == NXToyErrorCode.SUCCESS.getCode() ) {
									final String nptoken = ((NXToyCreateTokenResult)refreshResult).result.npToken;
									sessionManager.getSession().setNPToken(nptoken);
									NXLog.debug("Refresh token success.");
									sessionManager.save();
									// The original request is queued again with the same callback,
									// so the caller hears from the resend's handling.
									postRequest(request, completionCallback);
								} else {
									NXLog.error("Fail to refresh token.");
									if ( completionCallback != null ) {
										final NXToyResult nxToyResult = NXNetworkUtil.makeErrorResult(
												NXToyErrorCode.INVALID_NETWORK.getCode(), "Token refresh fail." , "Token refresh fail.", bolt.getResultClass() );
										NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), nxToyResult);
										completionCallback.onComplete(nxToyResult);
									}
								}
							}
						});
						// Returning here keeps the expired result from reaching the caller.
						return;
					}
				
				} else {
					// Every non-Bolt type is handled here, not just Push and Store, so unlike the
					// blocking path no type yields null.
					String str = new String( response );
					result = convertSuccessResponseToResult(str, request.getResultClass());
				}
				
				NXLog.debug("Post " + request.getClass().getSimpleName() + " and receive success result : \n" + result);
				// The callback may be null; the result is then only logged.
				if(completionCallback != null )
					completionCallback.onComplete(result);
			}
		};


		// Same wrapper as the blocking path, but with real listeners, so Volley calls back instead
		// of completing a future.
		NXToyByteArrayRequest byteArrayRequest = new NXToyByteArrayRequest(request.getMethod().getValue(),
				request.getRequestURI(), responseListener, errorListener) {


			public Map<String, String> getHeaders() {
				final Map<String, Object> objectMap = request.getMessageHeader();
				NXLog.debug("Request header : \n" + objectMap.toString());
				return convertObjectMapToStringMap(objectMap);
			}


			public byte[] getBody() {
				return request.getMessageBody();
			}
		};

		// Same retry timing as the blocking path; add returns at once and the listeners above run
		// later.
		byteArrayRequest.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT_MILLISECONDS, 3, 1.0f));
		requestQueue.add(byteArrayRequest);
	}

	/**
	 * 성공 응답을 NXToyResult 의 서브 클래스로 변환한다.
	 * 만약 Volley에서 onErrorResponse 가 아닌 onResponse 로 넘어왔을 때 발생할 수 있는 에러는
	 * 파싱 에러 뿐이다.
	 * 
	 * @param responseString 
	 * @param resultClass	 
	 * @return NXToyResult 
	 */
	private NXToyResult convertSuccessResponseToResult(String responseString, Class <? extends NXToyResult> resultClass) {

		NXToyResult result = null;
		// A null or empty body counts as success: a result of resultClass with the SUCCESS code,
		// without a localization step.
		if ( responseString == null || responseString.length() == 0 ) {
			result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.SUCCESS.getCode(), "Success" , "Success", resultClass);
			
		} else {
			try {
				// NXJsonUtil.fromObject fills resultClass from the JSON text, and any exception it
				// throws falls to the catch below.
				result = NXJsonUtil.fromObject(responseString, resultClass);
			} catch (Exception e) {
				// The try only runs for a non-empty string, so a parse failure lands in this
				// branch: PARSE_ERR1 with the raw response kept as the detail text.
				if (responseString != null && responseString.length() > 0 ) {
					result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.PARSE_ERR1.getCode(), 
							NXToyRequestPostman.class.getSimpleName() + " fail to convert result. Can not convert response to result class", responseString, resultClass);
					NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
					
				} else if (resultClass == null) {
					result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.PARSE_ERR3.getCode(), 
							NXToyRequestPostman.class.getSimpleName() + " fail to convert result. ResultClass not match, parsing fail", "Response parsing fail", resultClass);
					NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
					
				} else if (responseString == null) {
					result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.PARSE_ERR4.getCode(), 
							NXToyRequestPostman.class.getSimpleName() + " fail to convert result. Response is null", "Response parsing fail", resultClass);
					NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
					
				} else if (responseString == "") {
					result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.PARSE_ERR2.getCode(), 
							NXToyRequestPostman.class.getSimpleName() + " fail to convert result. Response is empty", "Response parsing fail", resultClass);
					NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
					
				} else {
					result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.PARSE_ERR1.getCode(), 
							NXToyRequestPostman.class.getSimpleName() + " fail to convert result. Response parsing fail", "Response parsing fail", resultClass);
					NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
				}
			}
		}
		return result;
	}

	/**
	 * volley 에러를 NXToyResult 로 변환한다.
	 * 
	 * @param e 			volley's error
	 * @param toyRequest 	send request
	 * @return NXToyResult 	converted error result
	 */
	private NXToyResult convertVolleyErrorToToyResult(VolleyError e, NXToyRequest toyRequest) {
		NXToyResult result = null;
		
		// send parameter's null check.
		if ( null == e || null == toyRequest ) {
			NXLog.error("VolleyError is null or request is null");
			result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.UNKNOWN_ERROR.getCode(), 
					"VolleyError or request is null." , NXToyRequestPostman.class.getSimpleName() + "'s VolleyError or request is null.", toyRequest.getResultClass());
			NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
			
			return result;
		}
		
		// UnknownHostException
		if (e.getCause() instanceof UnknownHostException) { 
			UnknownHostException exception = ( UnknownHostException )e.getCause();
			NXLog.error("Catch Network unavailable exception, Please check your network environment. " + exception.getMessage());
			result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.NETWORK_UNAVAILABLE.getCode(), "Network unavailable." , 
					NXToyRequestPostman.class.getSimpleName() + " catch unknown host exception, Please check your network environment. : " + exception.getMessage(), toyRequest.getResultClass());
			NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
			
		// ConnectException
		} else if (e.getCause() instanceof ConnectException || e instanceof NoConnectionError) { 
			
			NXLog.error("Catch Connect exception, Please check Toy Server environment. " + e.getMessage());
			result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.NETWORK_CONNECTION_LOST.getCode(), "Network connection exception." , 
					NXToyRequestPostman.class.getSimpleName() + " catch Connection exception, Please check Toy Server environment.: " + e, toyRequest.getResultClass());
			NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
			
		// TimeoutError
		} else if (e instanceof TimeoutError) { 
			
			NXLog.error("Catch Network time out, Please check your network environment. " + e.getMessage());
			result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.NETWORK_TIMEOUT.getCode(), "Network time out." , 
					NXToyRequestPostman.class.getSimpleName() + " catch Network time out exception, Please check your network environment. : " + e, toyRequest.getResultClass());
			NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);

		// ServerError
		} else if (e instanceof ServerError) {
			// Without a networkResponse there is no status or body to read, so INVALID_ARGS is
			// reported.
			if (e.networkResponse == null || e == null) { // Server's error.(networkResponse null)

				NXLog.error("Catch Server error, but not returns more detail info. " + e.getMessage());
				result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.INVALID_ARGS.getCode(),
						"Server error, but not returns more detail info.", 
						NXToyRequestPostman.class.getSimpleName() + "catch Server error, but not returns more detail info. : " + e.getMessage(), toyRequest.getResultClass());
				NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);

			} else { // Server's error.(networkResponse not null)
				JsonObject errorObject = null;

				// The body is decoded with the platform charset and parsed with Gson; only a JSON
				// object goes on, so an array or the literal null gives PARSE_ERR1 and returns
				// early.
				String errorString = new String(e.networkResponse.data);
				JsonParser parser = new JsonParser();

				try {
					JsonElement jsonElement = parser.parse(errorString);

					// Empty or not JSON string.
					if (jsonElement.isJsonNull() || !jsonElement.isJsonObject()) {
						NXLog.error("Catch Server error, but Error string is null or not Json String. " + errorString);
						result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.PARSE_ERR1.getCode(), 
								"Error string is null or not Json String.", 
								NXToyRequestPostman.class.getSimpleName() + "catch Server error, but string is null or not Json String. : " + errorString, toyRequest.getResultClass());
						NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
						return result;
					}
					errorObject = jsonElement.getAsJsonObject();
					NXLog.error("Server error, Json Error String : " + errorObject);
					
				} catch (JsonParseException ee) {
					NXLog.error("Catch Server error, but string is not Json String. " + errorString);
					result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.PARSE_ERR1.getCode(), 
							"Error string is not Json String.", 
							NXToyRequestPostman.class.getSimpleName() + "catch Server error, but Error string is not Json String. : " + errorString, toyRequest.getResultClass());
					NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
					return result;
				}


				// The status range chooses how the result is built; only 4xx bodies supply their
				// own code and texts.
				int httpCode = e.networkResponse.statusCode;
				// Each backend names its error fields differently. Push uses
				// errorCode/error/errorDescription, Bolt uses errorCode/errorText/errorDetail, and
				// Store uses error_code/error/error_description. Gson returns null for a missing
				// member, so a body lacking one of the three gives PARSE_ERR1.
				if (httpCode >= 400 && httpCode < 500) { // Client's error
					try {
						if (toyRequest instanceof NXToyPushRequest) {
							result = NXNetworkUtil.makeErrorResult(
									errorObject.get("errorCode").getAsInt(), 
									errorObject.get("error").getAsString(),
									errorObject.get("errorDescription").getAsString(), 
									toyRequest.getResultClass());
						
						} else if (toyRequest instanceof NXToyBoltRequest) {
							result = NXNetworkUtil.makeErrorResult(
									errorObject.get("errorCode").getAsInt(), 
									errorObject.get("errorText").getAsString(),
									errorObject.get("errorDetail").getAsString(), 
									toyRequest.getResultClass());
						
						} else if (toyRequest instanceof NXToyStoreRequest) {
							result = NXNetworkUtil.makeErrorResult(
									errorObject.get("error_code").getAsInt(),
									errorObject.get("error").getAsString(),
									errorObject.get("error_description").getAsString(), 
									toyRequest.getResultClass());
						
						} else {
							result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.UNKNOWN_ERROR.getCode(), 
									"Unknown request type.",
									NXToyRequestPostman.class.getSimpleName() + " can not make error result, due to Unknown request type.", 
									toyRequest.getResultClass());
						}
					} catch (NullPointerException ee) { // a field is missing
						result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.PARSE_ERR1.getCode(),
								"Error string lacks an error field.",
								NXToyRequestPostman.class.getSimpleName() + "catch Server error, but Error string lacks an error field. : " + errorString, toyRequest.getResultClass());
					}
					
				} else if (httpCode >= 500 && httpCode < 600) { // Server's error
					result = NXNetworkUtil.makeErrorResult(
							NXToyErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR.getCode(), "Internal server error." , 
							"Request success but toy internal server error. Please Check Toy Server environment.", toyRequest.getResultClass() );
					
				} else if (httpCode >= 200 && httpCode < 300) {
					result = NXNetworkUtil.makeErrorResult(
							NXToyErrorCode.SUCCESS.getCode(), "Need to redirection." , 
							"Request success but need to redirection. Please Check Toy's request postman.", toyRequest.getResultClass() );
					
				} else if (httpCode >= 300 && httpCode < 400) {
					result = NXNetworkUtil.makeErrorResult(
							NXToyErrorCode.NEED_ADDITIONAL_ACTION.getCode(), "Need to additional action." , 
							"Request success but need to additional action. Please Check Toy's request postman.", toyRequest.getResultClass() );
					
				} else {
					result = NXNetworkUtil.makeErrorResult(
							NXToyErrorCode.INVALID_ARGS.getCode(), toyRequest.getResultClass() + "Unknown error" , 
							"Please Check toy's request postman.", toyRequest.getResultClass() );
				}
				// Localization is applied once here for every status branch above.
				NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
				NXLog.error("Convert Error response to error Result, HttpStatusCode : " + httpCode + ", Error result is : \n " + result.toString());
			}

		
		// ParseError
		} else if (e instanceof ParseError) {
			NXLog.error("Fail to parsing ErrorResponse.");
			result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.PARSE_ERR1.getCode(), 
					"Fail to parsing ErrorResponse." , 
					NXToyRequestPostman.class.getSimpleName() + " fail to parsing ErrorResponse. Volley's response parsingError. : " + e, toyRequest.getResultClass());
			NXNetworkUtil.convertLocalizedText(NXToyCommonPreferenceController.getInstance().getLocale(), result);
		
		// UnknownError
		} else {
			NXLog.error("Fail to convert error result. UnknownError.");
			result = NXNetworkUtil.makeErrorResult(NXToyErrorCode.UNKNOWN_ERROR.getCode(), "Fail to convert errorResponse " , 
					toyRequest.getResultClass() + " fail to convert error result. UnknownError.", toyRequest.getResultClass());
		}
		
		return result;
	}
	
	
	/**
	 * decrypt response data
	 * 
	 * @param buffer
	 * @param nxToyCryptoType
	 * @return String decrypted String
	 */
	private String decryptResponse(byte[] buffer, NXToyCryptoType nxToyCryptoType) {
		// The npsn is read from the current session when the response arrives, not when the
		// request was sent.
		final long npsn = NXToySessionManager.getInstance().getSession().getNpsn();
		
		NXLog.debug("Decrypt response, using npsn is : " + npsn );
		
		final NXCrypto nxCrypto = new NXCrypto();
		// The decrypted bytes are decoded with the platform default charset.
		return new String(nxCrypto.decrypt(buffer, nxToyCryptoType, npsn));
	}
	
	/**
	 * This is a convenience method that converts Object Value-> String Value.
	 * @param objectMap
	 * 
	 * @return		String header map
	 * */
	private Map<String, String> convertObjectMapToStringMap(final Map<String, Object> objectMap) {
		// A new map is built on each call, so the caller's object map is left unchanged.
		final Map<String, String> map = new HashMap<String, String>();
		
		NXLog.debug("Convert message header : \n" + objectMap);
		
		// Each value is cast to String, so a header value of any other type throws
		// ClassCastException out of getHeaders; null values pass through as null.
		for (String key : objectMap.keySet())
			map.put(key, (String) objectMap.get(key));
		
		return map;
	}
}
