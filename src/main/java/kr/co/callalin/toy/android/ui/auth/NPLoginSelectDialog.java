/*
 * A full-screen login picker dialog: the user taps a login button, the chosen type goes to
 * NPAccount.login, and loginListener routes the result by error code. Some codes start a follow-up
 * step: recovering a withdrawal-pending user, resolving an already-logged-in user, or showing a
 * channeling agreement alert. Only success or user cancel reach resultListener. The membership
 * list travels through the fragment arguments: newInstance stores it, onCreateDialog reads it into
 * a field, and onCreateView hands it to the view. The inherited progressDialog is both the busy
 * indicator and the gate that blocks a second login or a back press while a request is pending.
 */
package kr.co.callalin.toy.android.ui.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.callalin.core.log.NXLog;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.auth.view.NPLoginSelectView;
import kr.co.callalin.toy.listener.NPListener;

import org.json.JSONException;
import org.json.JSONObject;

public class NPLoginSelectDialog extends NPDialogBase implements OnClickListener{
	public static final String TAG = "NPLoginSelectDialog";
	public static final String KEY_MEMBERSHIP_INFO = "useMembershipInfo";

	private NPLoginSelectView loginSelectView;		
	
	/** 사용할 멤버십 정보 */
	private ArrayList<Integer> membershipList;

	/** 로그인 결과를 받을 LISTENER */
	private NPListener resultListener;
	
	/**
	 * LOGIN BUTTON을 누르고 받는 로그인 결과
	 */
	private NPListener loginListener = new NPListener() {
		@Override
		public void onResult(final NXToyResult result) {
			// Results may arrive off the UI thread, so all dismissing, toasting and alert building
			// is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On success the result text is replaced with the localized success string
					// before it is reported, and both the progress dialog and this dialog close.
					if (result.errorCode == 0) {
						// 로그인 성공
						result.errorText = NXToyLocaleManager.getInstance().getString(R.string.npres_loginsuccess);
						result.errorDetail = NXToyLocaleManager.getInstance().getString(R.string.npres_loginsuccess);
						resultListener.onResult(result);
						progressDialog.dismiss();
						getDialog().dismiss();
					} else if (result.errorCode == NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode()) {
						// 탈퇴 대기 유저 처리
						recoverUser();
					} else if (result.errorCode == NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE.getCode()) {
						// The same loginListener is passed again, so the resolved login result
						// comes back through this handler. The progress dialog stays up meanwhile,
						// as it also does in the recovery branch above.
						NPAccount.getInstance(activity).resolveAlreadyLoginedUser(activity, loginListener);
					} else if (result.errorCode == NXToyErrorCode.NEED_CHANNELING_AGREE.getCode()) {
						// 채널링 동의 필요
						progressDialog.dismiss();
						showChannelingGuideAlert(result);
					} else {
						progressDialog.dismiss();
						// 로그인 실패
						String message = String.format("%s(%d)", result.errorText, result.errorCode);
						Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	/**
	 * 탈퇴 대기 유저 회복 후 받게되는 결과 처리
	 */
	private NPListener recoverUserListener = new NPListener() {
		@Override
		public void onResult(final NXToyResult result) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Recovery ends the pending step whatever the outcome, so the progress dialog
					// is dismissed before branching.
					progressDialog.dismiss();
					// 로그인 성공 여부 확인
					if (result.errorCode == 0) {
						// 로그인 성공
						result.errorText = NXToyLocaleManager.getInstance().getString(R.string.npres_loginsuccess);
						result.errorDetail = NXToyLocaleManager.getInstance().getString(R.string.npres_loginsuccess);
						resultListener.onResult(result);
						dismiss();
					} else {
						// 로그인 실패
						String message = String.format("%s(%d)", result.errorText, result.errorCode);
						Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	/**
	 * 로그인 select dialog를 생성해서 리턴한다.
	 * 
	 * @param activity
	 * @param membershipList - 로그인에 사용될 membership type
	 * @return - 로그인 select dialog
	 */
	public static NPLoginSelectDialog newInstance(Activity activity, List<Integer> membershipList) {
		//deep-copy
		String membershipJson = NXJsonUtil.toJsonString(membershipList);
		// A JSON round trip yields a fresh ArrayList, which putIntegerArrayList needs. Later
		// changes to the caller's list do not reach the arguments.
		ArrayList<Integer> tmpMembershipList = NXJsonUtil.fromObject(membershipJson, new TypeToken<ArrayList<Integer>>() {}.getType());
		
		NPLoginSelectDialog fragment = new NPLoginSelectDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putIntegerArrayList(KEY_MEMBERSHIP_INFO, tmpMembershipList);
        fragment.setArguments(args);
        return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		loginSelectView = (NPLoginSelectView) inflater.inflate(R.layout.np_login_select_view, container, false);
		// membershipList is filled in onCreateDialog, so this relies on that method having run
		// before the view is built.
		loginSelectView.setMembershipList(this.membershipList);
		loginSelectView.setOnLoginButtonClickListener(this);
		loginSelectView.setOnCloseButtonClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		return loginSelectView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		NXLog.debug("NPLoginSelectDialog oncreateDialog");
		Dialog ret = super.onCreateDialog(savedInstanceState);
		// Without a dialog the fragment dismisses itself and membershipList is never read from the
		// arguments.
		if (ret == null) {
			dismiss();
			ret = null;
		} else {
			membershipList = getArguments().getIntegerArrayList(KEY_MEMBERSHIP_INFO);
		}
		return ret;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Dialog dialog = getDialog();
		if (dialog != null) {
			// The window exists only once the dialog is started, so the full-screen size is
			// applied here.
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public synchronized void onClick(View v) {
		// A showing progress dialog means a login is in flight, so further taps are ignored rather
		// than queued.
		if (progressDialog.isShowing()) {
			NXLog.debug("Another Login operation is in progress..");
		} else {
			int value = NXToyLoginType.LoginTypeNotLogined.getValue();
			try {
				// The button's tag carries the login type number; a tag that isn't a number keeps
				// the not-logged-in value.
				value = Integer.parseInt(String.valueOf(v.getTag()));
			} catch (Exception e) {
				NXLog.debug("tag is not number type. exception:" + e.toString());
			}
			switch (NXToyLoginType.searchLoginTypeBigON(value)) {
			case LoginTypeFaceBook:
			case LoginTypeGoogle:
			case LoginTypeTwitter:
			case LoginTypeGuest:
			case LoginTypeNaver:
			case LoginTypeNaverChannel:
			case LoginTypeNXNet:
			case LoginTypeLegoId:
			case LoginTypeGameCenter:
			case LoginTypeDaumChannel:
			case LoginTypeNXCom:
			case LoginTypeEmail:
				//Login progress dialog(dim dialog) show & login request
				progressDialog.show();
				// The raw int value is passed, not the enum returned by the lookup.
				NPAccount.getInstance(activity).login(activity, value, loginListener);
				break;
			default:
				// ERROR!!
				NXLog.debug("login type is invalid!! loginType:" + value);
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored during a login so that no cancel result is sent while a real result is
		// still on its way.
		if(progressDialog.isShowing()){
			//Nothing
		}else{
			if(resultListener != null){
				String strCanceled = NXToyLocaleManager.getInstance().getString(R.string.npres_logincancel);
				// A cancel result with LOGIN_USER_CANCELED and the localized cancel text goes to
				// the listener before the dialog closes.
				resultListener.onResult(new NXToyResult(NXToyErrorCode.LOGIN_USER_CANCELED.getCode() , strCanceled ,strCanceled , NXToyRequestTag.Login.getValue()));
			}
			super.onBackPressed();
		}
	}
	
	public void onResume() {
		super.onResume();
		loginSelectView.setHidden(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		loginSelectView.setHidden(true);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		loginSelectView.onConfigurationChanged(newConfig);
	}
	
	//로그인 결과를 받을 NPListener set
	public void setResultListener(NPListener listener) {
		this.resultListener = listener;
	}
	private void recoverUser() {
		NPAccount.getInstance(activity).recoverUser(activity, recoverUserListener);
	}
	
	/**
	 * 채널링 동의 알럿을 보여준다.
	 * @param result 채널링 동의 결과 오브젝트
	 */
	private void showChannelingGuideAlert(NXToyResult result) {
		try {
			// errorDetail must be JSON holding both keys; a missing key or non-JSON text throws
			// and falls back to a toast of errorText.
			JSONObject jsonObject = new JSONObject(result.errorDetail);
			final String channelingErrorMessage = jsonObject.getString("channelingErrorMessage");
			final String channelingUrl = jsonObject.getString("channelingUrl");
			NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();

			if(NXStringUtil.isNotNull(channelingErrorMessage) && NXStringUtil.isNotNull(channelingUrl)){
				new AlertDialog.Builder(activity)
				.setTitle(localeManager.getString(R.string.alert))
				.setMessage(channelingErrorMessage)
				.setPositiveButton(localeManager.getString(R.string.npres_channeling_agree_btn), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(channelingUrl));
						// Agreeing opens the channeling URL with ACTION_VIEW. This dialog stays
						// open, so the user can log in again afterwards.
						startActivity(intent);
					}
				})
				.setNegativeButton(localeManager.getString(R.string.npres_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
			}else{
				Toast.makeText(activity, result.errorText, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			Toast.makeText(activity, result.errorText, Toast.LENGTH_SHORT).show();
		}
	}
}
