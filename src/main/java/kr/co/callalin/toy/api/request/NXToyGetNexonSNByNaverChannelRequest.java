/*
 * Builds the Naver channel login request, which sends a fixed user ID together with a password
 * supplied through set(). In onPreExec, an empty or unset password is reported to the listener
 * with result code 10005 and the method returns false. Otherwise the method adds both values as
 * parameters and returns true. Responses are parsed into NXToyGetNexonSNByNaverChannelResult, the
 * class that getResultClass names.
 */
package kr.co.callalin.toy.api.request;

import kr.co.callalin.toy.api.request.tools.NXToyRequestTools;
import kr.co.callalin.toy.api.result.NXToyGetNexonSNByNaverChannelResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.session.NXToySession;

/**
 * ============================================================
 *
 *  네이버 채널 로그인 요청 클래스
 *
 * ============================================================
 */

public class NXToyGetNexonSNByNaverChannelRequest extends NXToyRequest {

	// API 인자입니다.
	public static final String kUserID = "userID";
	/**
	 * These are the parameter names under which the ID and password are sent.
	 */
	public static final String kPasswd = "passwd";

	private final String vUserID;

	private String pw;
	/**
	 *
	 * 생성자
	 * @param rSession
	 * @param rType
	 * @param rTools
	 */

	public NXToyGetNexonSNByNaverChannelRequest(final NXToySession rSession, final NXToyRequestType rType, final NXToyRequestTools rTools) {
		super(rSession, rType, rTools);

		// The user ID is always this fixed marker, and callers cannot change it.
		this.vUserID = "NAVER_CHANNEL_LOGIN";
		// The password stays null until set() is called, so set() must come before onPreExec for
		// the request to proceed.
		this.pw = null;
	}

	/**
	 * 비밀번호 설정
	 * @param rPassword
	 */
	public void set(final String rPassword)
	{
		this.pw = rPassword;
	}


	@Override
	/**
	 * 선행동작 함수
	 */
	public boolean onPreExec() {

		boolean vResult = true;

	    // A length below 1 means the empty string, which is rejected the same way as null.
	    if ( this.pw == null || this.pw.length() < 1 ) {

	        /*
	         * 잘못된 ID와 PW를 전달하였습니다.
	         */
	    	if ( this.listener != null ) {
	    		// Without a listener, the failure shows only through the false return value.
	    		this.listener.onComplete(new NXToyGetNexonSNByNaverChannelResult(10005, "ID or password error"));
	    	}

	        vResult = false;
	    }

	    else {

	        // Parameters are added only on this path, so a rejected request carries none.
	        this.addParam(NXToyGetNexonSNByNaverChannelRequest.kUserID, this.vUserID);
	        this.addParam(NXToyGetNexonSNByNaverChannelRequest.kPasswd, this.pw);
	    }

		return vResult;
	}

	@Override
	public void onPostExec(final NXToyResult rResult) {
		super.onPostExec(rResult);

	}

	@Override
	public void onComplete(final byte[] rData) {
		super.onComplete(rData);
	}

	@Override
	protected Class getResultClass() {
		// The base class uses this type for the parsed response, so it must match the result class
		// that this request produces.
		return NXToyGetNexonSNByNaverChannelResult.class;
	}

}
