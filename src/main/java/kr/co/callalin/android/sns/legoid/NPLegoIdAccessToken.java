package kr.co.callalin.android.sns.legoid;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.callalin.core.log.NXLog;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.util.NXStringUtil;

import java.io.UnsupportedEncodingException;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.legoid.request.NPLegoIdReqeustManager;
import kr.co.callalin.mdev.network.NXHttpURLRequest;
import kr.co.callalin.mdev.network.NXHttpURLRequestDelegate;
import kr.co.callalin.mdev.network.NXHttpURLRequestResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the LEGO partner access token for this process, seeded from SharedPreferences when first
 * created and wiped when the LEGO ID logout callback fires.
 */
public class NPLegoIdAccessToken {

	/** AccessToken 받기위한 url  */
	private static final String LEGO_GET_ACCESSTOKEN_DOMAIN = "https://account2.lego.com/account/v1/partnertoken/";
	/** Share preference 저장 시 key 정의 */
	private static final String PREF_KEY_ACCESS_TOKEN = "legoId_pref_key_accessToken";
	/** AccessToken url, LEGO_GET_ACCESSTOKEN_DOMAIN unless set (e.g. to a stand-in) */
	private static String accessTokenDomain = LEGO_GET_ACCESSTOKEN_DOMAIN;

	/** 싱글톤 인스턴스 */
	private static NPLegoIdAccessToken instance;

	/** Share Preferences */
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	/** accessToken */
	private String accessToken;

	/**
	 * 싱글톤 인스턴스를 반환한다. 초기화 시 preferences 객체가 필요하기 때문에, 최초 생성 시에만
	 * preferences을 정상적으로 넘겨주어야 한다.
	 * 
	 * @param preferences
	 * @return 
	 */
	static NPLegoIdAccessToken getInstance(SharedPreferences preferences) {
		// The preferences argument is used only when the first instance is built; later calls
		// ignore it and return the existing instance.
		if (instance == null) {
			synchronized(NPLegoIdAccessToken.class) {
				if (instance == null) {
					instance = new NPLegoIdAccessToken(preferences);
				}
			}
		}
		return instance;
	} 

	/**
	 * 싱글톤 인스턴스를 반환한다.
	 * 
	 * @return
	 */
	public static NPLegoIdAccessToken getInstance() {
		// If this overload runs first, the instance is built without preferences, so nothing is
		// loaded and clearing never reaches storage.
		return getInstance(null);
	}

	/**
	 * 인스턴스 초기화 시 preference 객체를 받아서 저장된 accessToken을 불러온다.
	 * @param pref
	 */
	private NPLegoIdAccessToken(SharedPreferences pref) {
		if (pref != null) {
			this.pref = pref;
			this.editor = this.pref.edit();
			// When nothing is stored this yields an empty string, not null.
			this.accessToken = this.pref.getString(PREF_KEY_ACCESS_TOKEN, "");
		}
		
		// 로그아웃 시 clearAccessToken()이 호출되도록, legoIdLogoutListener 등록 
		NPLegoIdReqeustManager.getInstance().setLegoIdLogoutListener(new NPLegoIdReqeustManager.LegoIdLogoutListener() {
			@Override
			public void onLogout() {
				// The manager keeps one logout listener, so the newest instance built replaces any
				// earlier registration.
				clearAccessToken();
			}
		});
	}

	/**
	 * AccessToken url을 바꾼다 (experience + ".json"이 뒤에 붙는다).
	 */
	public static void setAccessTokenDomain(String domain) {
		accessTokenDomain = domain;
	}

	/**
	 *  자원해체 함수
	 */
	public static void disposeOfInstance() {
		if (instance != null) {
			instance = null;
		}
	}
	
	/**
	 * accessToken을 반환한다.
	 * @return
	 */
	String getAccessToken() {
		return this.accessToken;
	}
	
	/**
	 * Lego SDK를 통해 쿠키값을 받아서, 쿠키 값으로 lego AccessToken을 요청한다.
	 * 
	 * @param experience Lego의 experience 정보
	 * @param listener
	 */
	public void requestAccessToken(final String experience, final NPAuthListener listener) {
		// With a null listener nothing is requested and no token is fetched.
		if (listener != null) {
			if (NXStringUtil.isNotNull(accessToken)) { // 이미 access token을 생성한 경우, 그대로 결과를 반환한다.
				Bundle bundle = new Bundle();
				bundle.putString("KEY_ACCESSTOKEN", accessToken);
				listener.onResult(0, "success", bundle);
			} else { // 아직 accessToken을 생성하지 않은 경우	
				NPLegoIdReqeustManager.getInstance().requestCookie(new NPAuthListener() {
					@Override
					public void onResult(int resultCode, String message, Bundle bundle) {
						// A failed cookie lookup is passed through unchanged and no token request
						// is made.
						if (resultCode != 0) {
							listener.onResult(resultCode, message, bundle);
						} else {
							String legoIdCookies = bundle.getString(NPLegoIdReqeustManager.KEY_LEGOID_COOKIES);
							requestAccessTokenToLego(legoIdCookies, experience, new NPAuthListener() {
								@Override
								public void onResult(int resultCode, String message, Bundle bundle) {
									if (resultCode == 0) {
										// The token is cached before the caller is told, so later
										// calls reuse it. It is kept in memory only; this class
										// writes the preference key only when clearing it.
										accessToken = bundle.getString("KEY_ACCESSTOKEN");
									}
									listener.onResult(resultCode, message, bundle);
								}
							});
						}
					}
				});
			}
		}
	}
	
	/**
	 * AccessToken 생성을 위해, Cookie 값을 헤더에 추가한 HttpExcuter 를 통해  
	 * 레고에 access token 생성을 요청한다.
	 * 
	 * @param cookies	레고로그인을 처리한 후 받은 쿠키
	 * @param experience
	 * @param listener
	 */
	private void requestAccessTokenToLego(String cookies, String experience, NPAuthListener listener) {
		// The experience is appended as is, e.g. "abc" gives ".../partnertoken/abc.json".
		String url = accessTokenDomain + experience + ".json";

		final NPAuthListener fListener = listener;
		final NXHttpURLRequest request = new NXHttpURLRequest("GET",
				new NXHttpURLRequestDelegate() {
				@Override
				public void onDataReceive(byte[] buf, int offset, int length) {
				}

				@Override
				public void onError(Exception e) {
					NXLog.error("onError, onError : " + e.getMessage());
					if (fListener != null) {						
						fListener.onResult(NXToyErrorCode.LEGOID_GET_ACCESS_TOKEN_FAILED.getCode(), e.getMessage(), null);
					}
				}
	
				@Override
				public void onComplete(NXHttpURLRequestResult result) {
					try {
						// Only a transport success with status exactly 200 is parsed; any other
						// status is reported with result.errmsg.
						if (!result.bErr && result.httpStatus == 200) {
							// result.bytes의 UTF-8 인코딩을 반드시 해주어야 한다.
							String resultStr = new String(result.bytes, "UTF-8"); 
							JSONObject jsonObject = new JSONObject(resultStr);
							// A response without "Token" throws JSONException, which is reported
							// below with the access-token failure code.
							String tokenStr = jsonObject.getString("Token");
	
							Bundle bundle = new Bundle();
							bundle.putString("KEY_ACCESSTOKEN", tokenStr);
	
							if (fListener != null) {
								fListener.onResult(0, "success", bundle);
							}
						} else {
							if (fListener != null) {
								fListener.onResult(NXToyErrorCode.LEGOID_GET_ACCESS_TOKEN_FAILED.getCode(), 
										result.errmsg, null);
							}
						}
					} catch (JSONException e) {
						NXLog.error("json parsing exceptoin : " + e.toString());
						e.printStackTrace();
						if (fListener != null) {
							fListener.onResult(NXToyErrorCode.LEGOID_GET_ACCESS_TOKEN_FAILED.getCode(), 
									e.toString(), null);
						}
					} catch (UnsupportedEncodingException e) {
						NXLog.error("unsupportedEncodingException , :" + e.toString());
						e.printStackTrace();
						if (fListener != null) {
							fListener.onResult(NXToyErrorCode.LEGOID_GET_ACCESS_TOKEN_FAILED.getCode(), 
									e.toString(), null);
						}
					}
				}
			},
			url, 
			-10);

		// request 요청 시 헤더에 Cookie를 추가한다.
		request.setHeader("Cookie", cookies);
		// exec() runs on a new thread rather than the caller's.
		new Thread(new Runnable() {
			@Override
			public void run() {
				request.exec();
				
			}
		}).start();
	}

	/**
	 * AccessToken을 클리어한다.
	 */
	private void clearAccessToken() {
		// Memory holds null, storage holds "". commit() writes synchronously.
		this.accessToken = null;
		
		if (this.editor != null) {
			this.editor.putString(PREF_KEY_ACCESS_TOKEN, "").commit();
		}
	}
	
}
