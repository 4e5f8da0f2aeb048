/*
 * Wraps the Lego SDK's LEGO ID requests (cookie lookup, endpoint configuration, login, logout and
 * current-user lookup) behind one shared instance, and turns each SDK callback into a single
 * NPAuthListener.onResult call. The result code is 0 on success, or an NXToyErrorCode code
 * otherwise. SDK connection failures from every request go through handleConnectionError, so their
 * codes are mapped in one place. The only state kept between calls is the single logout listener,
 * which runs after a completed logout has deleted the SDK cookies. The current-user JSON is
 * flattened into a Bundle with KEY_ prefixed entries.
 */
package kr.co.callalin.android.sns.legoid.request;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lego.android.sdk.core.ConnectionErrors;
import com.lego.android.sdk.core.CoreSettings;
import com.lego.android.sdk.legoid.Cookies;
import com.lego.android.sdk.legoid.CurrentUser;
import com.lego.android.sdk.legoid.EndpointConfigurator;
import com.lego.android.sdk.legoid.Interfaces.ICookies;
import com.lego.android.sdk.legoid.Interfaces.ICurrentUser;
import com.lego.android.sdk.legoid.Interfaces.IEndpointConfigurator;
import com.lego.android.sdk.legoid.Interfaces.ILogin;
import com.lego.android.sdk.legoid.Interfaces.ILogout;
import com.lego.android.sdk.legoid.Login;
import com.lego.android.sdk.legoid.Logout;
import com.callalin.core.log.NXLog;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.util.NXDateUtil;

import java.util.Date;

import kr.co.callalin.android.sns.NPAuthListener;

import org.json.JSONObject;

public class NPLegoIdReqeustManager {
	/* Debug */
	private static final String TAG = "[" + NPLegoIdReqeustManager.class.getName() + "], ";
	
	/* Cookie key */
	public static final String KEY_LEGOID_COOKIES = "key_legoId_cookies";
	/**
	 * Bundle key under which login passes the SDK's raw login result string to the caller.
	 */
	public static final String KEY_LOGIN_RESULT = "key_legoId_login_result";	

	/* 레고쪽 Connection/Socket timeout */
	private static final int END_POINT_CONNECTION_TIMEOUT = 30*1000;

	/** 생년월일 포맷 */
	private static final String BIRTH_DAY_DATE_FORMAT = "yyyy.MM.dd";
	
	/** 싱글톤 인스턴스 */
	private static NPLegoIdReqeustManager instance;

	/** LegoId logout 시 알릴 리스너 */
	private LegoIdLogoutListener legoIdLogoutListener;

	/**
	 * LegoId logout 시 알릴 리스너
	 * 
	 */
	public interface LegoIdLogoutListener {
		/**
		 * Runs only from the logout completion callback, after clearCookie, and never on a failed
		 * or cancelled logout.
		 */
		public void onLogout();
	}
	
	/**
	 * 싱글톤 인스턴스를 반환한다.
	 * 
	 * @return
	 */
	public static NPLegoIdReqeustManager getInstance() {
		if (instance == null) {
			synchronized(NPLegoIdReqeustManager.class) {
				// Checked again inside the lock so that two threads racing through the first call
				// still create only one manager.
				if (instance == null) {
					instance = new NPLegoIdReqeustManager();
				}
			}
		}
		return instance;
	}

	/**
	 *  자원해체 함수
	 */
	public static void disposeOfInstance() {
		if (instance  != null) {
			// Dropping the instance also drops the registered logout listener, so the next
			// getInstance returns a manager with no listener until setLegoIdLogoutListener is
			// called again.
			instance = null;
		}
	}

	/**
	 * legoIdLogoutListener을 등록한다.
	 * 
	 * @param legoIdLogoutListener
	 */
	public void setLegoIdLogoutListener(LegoIdLogoutListener legoIdLogoutListener) {
		// Only one listener is held, and a later registration replaces the earlier one; passing
		// null stops logout notification.
		this.legoIdLogoutListener = legoIdLogoutListener;
	}
	
	/**
	 * Cookie를 요청한다.
	 *  
	 * @param listener
	 */
	public void requestCookie(final NPAuthListener listener) {
		// Without a listener the result could not be delivered, so the SDK lookup is not started
		// at all.
		if (listener == null) {
			NXLog.info(TAG + "requestCookie listener is null!");
			return;
		}
		
		try {
			// Cookie 요청
			Cookies cookies = new Cookies(new ICookies() {

				/**
				 * Cookie 조회가 성공했을 때 호출된다.
				 * 
				 * @param iCookies
				 */
				@Override
				public void onLEGOICookiesComplete(String iCookies) {
					Bundle bundle = new Bundle();
					bundle.putString(KEY_LEGOID_COOKIES, iCookies);
					// Callers such as the access-token flow read the cookie string back with
					// KEY_LEGOID_COOKIES and send it as a Cookie header.
					listener.onResult(0, "success", bundle);
				}

				/**
				 * Cookie 조회시 Cookie 값이 없을 때 호출된다.
				 */
				@Override
				public void onLEGOIdCookiesNoCookieValue() {
					NXLog.info(TAG + " onLEGOIdCookiesNoCookieValue");
					listener.onResult(NXToyErrorCode.LEGOID_GET_COOKIES_FAILED.getCode(), 
							"onLEGOIdCookiesNoCookieValue", null);
				}
			});
			// The lookup result arrives through the callbacks above; an exception thrown while
			// building or starting it is reported as LEGOID_NOT_SUPPORT_ERROR instead.
			cookies.getAll();
		} catch (Exception e) {
			listener.onResult(NXToyErrorCode.LEGOID_NOT_SUPPORT_ERROR.getCode(), e.getMessage(), null);
		}
	}

	/**
	 * endPointConfigurator 호출을 통해 LegoAccount 엔드 포인트를 설정한다.
	 * 
	 * @param context
	 * @param experience Lego의 experience 정보
	 * @param environmentMode
	 * @param listener
	 */
	public void executeEndpointConfigurator(final Context context, String experience, 
			String environmentMode , final NPAuthListener listener) {		
		try {
			// SDK 커넥션/소켓 타임아웃 설정
			CoreSettings.EXPERIENCE = experience;
			// The SDK settings are static, so these values apply to every later SDK request. Both
			// timeouts are set to 30*1000, which is 30000.
			CoreSettings.TIME_OUT_CONNECTION = END_POINT_CONNECTION_TIMEOUT;
			CoreSettings.TIME_OUT_SOCKET = END_POINT_CONNECTION_TIMEOUT;			
		
			IEndpointConfigurator configurator = new IEndpointConfigurator() {
				@Override
				public void onEndpointConfiguratorComplete() {
					NXLog.info(TAG + " onEndpointConfiguratorComplete.");
					if (listener != null) {
						// Success carries no bundle; only the result code tells the caller the
						// endpoint is configured.
						listener.onResult(0, "success", null);
					}
				}
	
				@Override
				public void onEndpointConfiguratorFailed(String errorMsg) {
					NXLog.error(TAG + " onEndpointConfiguratorFailed. errorMsg:" + errorMsg);
					if (listener != null) {
						listener.onResult(NXToyErrorCode.LEGOID_CONFIGURATOR_FAILED.getCode(), 
								errorMsg, null);
					}
				}
	
				@Override
				public void onEndpointConfiguratorRequestCancelled(Boolean success) {
					NXLog.info(TAG + " onEndpointConfiguratorRequestCancelled. success:" + success);
					if (listener != null) {
						// Reported as a cancel whatever the SDK's success flag says; the flag
						// appears only in the log.
						listener.onResult(NXToyErrorCode.LEGOID_CONFIGURATOR_CANCELED.getCode(), 
								"cancelled", null);
					}
				}
	
				@Override
				public void onEndpointConfiguratorRequestFailed(ConnectionErrors error, String errorMsg) {
					NXLog.error(TAG + " onEndpointConfiguratorRequestFailed. error:" + error.toString()
							+ "  errorMsg:" + errorMsg);
					handleConnectionError(error, errorMsg, listener);
				}
			};
			EndpointConfigurator endpointConfigurator = new EndpointConfigurator(configurator,
					context, environmentMode);
			endpointConfigurator.executeRequest();

		} catch (Exception e) {
			NXLog.error(TAG + "exception message:" + e.toString());
			if (listener != null) {
				// Unlike requestCookie, a null listener is allowed here, and failures are then
				// only logged.
				listener.onResult(NXToyErrorCode.LEGOID_NOT_SUPPORT_ERROR.getCode(), e.toString(), null);
			}
		}
	}	
	
	/**
	 * Activity를 넘겨주어 LegoId 로그인을 수행한다.
	 * 
	 * @param legoIdActivity
	 * @param listener
	 */
	public void login(Activity legoIdActivity, final NPAuthListener listener) {
		ILogin iLoginCallback = new ILogin() {

			@Override
			public void onLEGOIdLoginComplete(String result) {
				NXLog.info(TAG + " onLEGOIdLoginComplete. result:" + result);
				if (listener != null) {
					Bundle bundle = new Bundle();
					bundle.putString(KEY_LOGIN_RESULT, result);
					// The message is empty on success here, unlike the other methods, which pass
					// "success" or null.
					listener.onResult(0, "", bundle);
				}
			}

			@Override
			public void onLEGOIdLoginConnectionError(ConnectionErrors error, String errorMsg) {
				NXLog.error(TAG + " onLEGOIdLoginConnectionError. error:" + error.toString()
						+ "  errorMsg:" + errorMsg);
				handleConnectionError(error, errorMsg, listener);
			}

			@Override
			public void onLEGOIdLoginDismissed() {
				NXLog.info(TAG + " onLEGOIdLoginDismissed");
				if (listener != null) {
					listener.onResult(NXToyErrorCode.LEGOID_USER_CANCELED.getCode(), "login dismissed", null);
				}
			}

			@Override
			public void onLEGOIdLoginLoadUrlErrorReceived(
					int errorCode, String failingUrl) {
				NXLog.error(TAG + " onLEGOIdLoginLoadUrlErrorReceived. errorCode:" + errorCode + "  failingUrl:" + failingUrl);
				if (listener != null) {
					listener.onResult(NXToyErrorCode.LEGOID_LOGIN_LOAD_URL_ERROR.getCode(), failingUrl, null);
				}
			}
		};

		// Login 창을 띄워서 로그인을 시도한다.
		Login login = new Login(legoIdActivity, iLoginCallback);
		login.presentLogin();
	}

	/**
	 * LegoId에서 로그아웃 요청을 보낸다.
	 * 
	 * 콜백: 로그아웃 요청이 완료되면 쿠키를 삭제하고 legoIdLogoutListener에 알린다.
	 * @param context
	 * @param listener
	 */
	public void logout(final Context context, final NPAuthListener listener) {
		ILogout iLogoutCallback = new ILogout() {

			@Override
			public void onLEGOIdLogOutComplete(boolean isSuccess) {
				NXLog.info(TAG + " onLEGOIdLogOutComplete  isSuccessed:" + isSuccess);
				// Cookies are deleted whether or not isSuccess is true, so the local session ends
				// even if the server-side logout did not succeed.
				clearCookie(context);
				
				if (legoIdLogoutListener != null) {
					// NPLegoIdAccessToken registers itself here, so it clears its stored access
					// token before the caller hears of the logout.
					legoIdLogoutListener.onLogout();
				}

				if (listener == null) {
					NXLog.info(TAG + " Logout listener is null");
				} else {											
					// Reports 0 even when isSuccess is false; the flag is only logged.
					listener.onResult(0, null, null);
				}
					
			}

			@Override
			public void onLEGOIdLogOutRequestFailed(ConnectionErrors error, String errorMsg) {
				NXLog.error(TAG + " onLEGOIdLogOutRequestFailed error:" + error.toString()
						+ "  errorMsg:" + errorMsg);
				handleConnectionError(error, errorMsg, listener);
			}

			@Override
			public void onLEGOIdLogOutRequestCancelled(Boolean success) {
				NXLog.info(TAG + " onLEGOIdLogOutRequestCancelled success:" + success);
				if (listener != null) {
					listener.onResult(NXToyErrorCode.LEGOID_LOGOUT_CANCELED.getCode(), "logout request was cancelled. success:" + success, null);
				}
			}
		};

		Logout logout = new Logout(context, iLogoutCallback);
		logout.executeRequest();
	}
	
	/**
	 * 현재 유저 정보를 반환
	 * 
	 * @param context
	 * @param listener
	 */
	public void getCurrentUser(final Context context, final NPAuthListener listener) {
		ICurrentUser iCurrentUser = new ICurrentUser() {

			@Override
			public void onCurrentUserRequestComplete(String result) {
				handleGetCurrentUserResult(result, listener);
			}

			@Override
			public void onCurrentUserRequestFailed(ConnectionErrors error, String errorMsg) {
				NXLog.error(TAG + " onLEGOIdLogOutRequestFailed error:" + error.toString()
						+ "  errorMsg:" + errorMsg);
				handleConnectionError(error, errorMsg, listener);
			}

			@Override
			public void onCurrentUserRequestCancelled(Boolean success) {
				NXLog.info(TAG + " onCurrentUserRequestCancelled success:" + success);
				if (listener != null) {
					// A cancelled lookup is reported with the same code as an unauthenticated
					// user.
					listener.onResult(NXToyErrorCode.LEGOID_GET_USERINFO_FAILED.getCode(), "getUserInfo request was cancelled. success:" + success, null);
				}
			}
		};

		// LegoId에서 현재 유저정보를 가져오기 위한 처리
		CurrentUser currentUser = new CurrentUser(iCurrentUser, context);
		currentUser.executeRequest();
	}

	/**
	 * currentUser 조회 시 결과를 처리한다.
	 * 
	 * @param result 결과 데이터(json string)
	 * @param listener
	 */
	private void handleGetCurrentUserResult(String result, NPAuthListener listener) {
		// No caller means no point in parsing, so the result is dropped after logging.
		if (listener == null) {
			NXLog.info(TAG + " getLegoIdUserInfo, listener is null");
			return;
		}		
		
		try {
			JSONObject jsonObject = new JSONObject(result);
			// A missing "Data" object or "Authenticated" flag throws JSONException, which the
			// catch below reports as LEGOID_UNKNOWN_ERROR.
			JSONObject dataObject  = jsonObject.getJSONObject("Data");
			boolean isAuthenticated = dataObject.getBoolean("Authenticated"); // 인증 여부
			
			if (!isAuthenticated) {
				listener.onResult(NXToyErrorCode.LEGOID_GET_USERINFO_FAILED.getCode(), "Failed to authenticated.", null);
				return;				
			}
			
			// Each field is read with a strict getter, so one missing field fails the whole lookup
			// instead of producing a partial bundle.
			String PublicUserId = dataObject.getString("PublicUserId");
			String Email = dataObject.getString("Email");
			String Gender = dataObject.getString("Gender"); // male / female / 그 외
			String Avatar = dataObject.getString("Avatar"); // 아바타 이미지
			String UserName = dataObject.getString("UserName");  //유저네임
			int UserAge = dataObject.getInt("Age"); // 나이
			// parseBirthDay returns null instead of throwing on a bad date, so KEY_BIRTHDAY
			// becomes an empty string and does not fail the lookup.
			String birthDay = parseBirthDay(dataObject.getString("DateOfBirth")); // 생년월일 ("/Date(밀리초)/" 형식)
			
			Bundle bundle = new Bundle();
			bundle.putString("KEY_ID", PublicUserId != null ? PublicUserId : "");
			bundle.putString("KEY_PERSON_NAME", UserName != null ? UserName : "");
			bundle.putString("KEY_PICTURE_URL", Avatar != null ? Avatar : "");
			bundle.putString("KEY_EMAIL", Email != null ? Email : "");
			// A single age fills both ends of the range; for example, Age 12 gives both a minimum
			// and a maximum of 12.
			bundle.putInt("KEY_AGERANGE_MAX", UserAge);
			bundle.putInt("KEY_AGERANGE_MIN", UserAge);
			bundle.putString("KEY_BIRTHDAY", birthDay != null ? birthDay : "");

			// The gender codes are: null is 3; "male" is 0 and "female" is 1, case-insensitive, so
			// "Female" gives 1; any other value, such as "unknown", gives 2.
			if (Gender == null) {
				bundle.putInt("KEY_GENDER", 3);

			} else {
				if ("male".equalsIgnoreCase(Gender)) {
					bundle.putInt("KEY_GENDER", 0);
				} else if ("female".equalsIgnoreCase(Gender)) {
					bundle.putInt("KEY_GENDER", 1);
				} else { // 남녀 구분이 안되는 경우..
					bundle.putInt("KEY_GENDER", 2);
				}
			}

			listener.onResult(0, "success", bundle);
			
		} catch (Exception e) {
			// Catches JSON errors and anything else thrown while the bundle is built, and reports
			// them all as LEGOID_UNKNOWN_ERROR.
			listener.onResult(NXToyErrorCode.LEGOID_UNKNOWN_ERROR.getCode(), 
					e.getMessage(), null);
		}
	}

	/**
	 * LegoId 생년월일 파싱 메서드
	 * 
	 * @param dateOfBirth
	 * @return
	 */
	private String parseBirthDay(String dateOfBirth) {
		String birthDayStr = null;
		
		try {
			if (dateOfBirth != null) {
				// Takes the digits between the first "(" and the first ")"; for example,
				// "/Date(946684800000)/" yields "946684800000", which is read as epoch
				// milliseconds.
				StringBuilder sb = new StringBuilder(dateOfBirth);
				int startIndex = sb.indexOf("(");
				int lastIndex = sb.indexOf(")");
				
				// If either parenthesis is missing, null is returned. Text such as "123+0900"
				// between them fails Long.valueOf, is logged, and also leaves null.
				if (startIndex != -1 && lastIndex != -1) {
					String subStr = sb.substring(startIndex + 1, lastIndex);
					birthDayStr = NXDateUtil.formattedDate(new Date(Long.valueOf(subStr)), BIRTH_DAY_DATE_FORMAT); 
				}
			}
			
		} catch (Exception e) {
			NXLog.error(TAG + " parseBirthDay, exception:" + e.toString());
		}

		return birthDayStr;
	}
	
	/**
	 * LegoId 쿠키 삭제
	 */
	private void clearCookie(Context context) {
		try {
			// Failures are only logged, so the logout callback still goes on to notify the
			// listeners.
			Cookies.deleteAll(context);
			
		} catch (Exception e) {
			NXLog.info(TAG + " clearCookie exception:" + e.toString());
		}
	}
	
	/**
	 * LegoId Connection 시 에러를 처리한다.
	 * 
	 * @param error
	 * @param errorMsg
	 * @param listener
	 */
	private void handleConnectionError(ConnectionErrors error, String errorMsg, NPAuthListener listener) {
		if (listener == null) {
			NXLog.info(TAG + " handleConnectionError, listener parameter is null");
			return;
		}
		
		int errorCode;
		// Both kinds of timeout become NETWORK_TIMEOUT, a ResponseError becomes
		// LEGOID_COMMON_RESPONSE_ERROR, and any other SDK error becomes LEGOID_UNKNOWN_ERROR.
		switch (error) {
			case HttpConnectionTimeout: // 네트워크 에러
				errorCode = NXToyErrorCode.NETWORK_TIMEOUT.getCode();
				break;
			case SocketTimeout: // 네트워크 에러
				errorCode = NXToyErrorCode.NETWORK_TIMEOUT.getCode();
				break;
			case ResponseError:
				errorCode = NXToyErrorCode.LEGOID_COMMON_RESPONSE_ERROR.getCode();
				break;
			default:
				errorCode = NXToyErrorCode.LEGOID_UNKNOWN_ERROR.getCode();
				break;
		}
		
		// The SDK's own message is passed through unchanged, and no bundle is sent with an error.
		listener.onResult(errorCode, errorMsg, null);
	}
		
}
