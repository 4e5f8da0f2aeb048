/*
 * A full-screen dialog that collects an id and password and posts a request carrying the device
 * UUID. It reports the JSON of the result to the listener given to setResultListener. newInstance
 * puts the session JSON in the fragment arguments, and onCreateDialog restores it, reads the
 * locale, localizes the labels and wires the buttons. nxLogin checks the inputs, shows progress
 * and posts the request. On success the response is filled with id, password and a string serial
 * before a shared callback reports it and dismisses. searchIDPW opens a chooser that launches an
 * ID or password search dialog with the current session.
 */
package com.callalin.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXNetworkUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.npaccount.auth.request.NXToyGetNexonSNByNXKLoginRequest;
import kr.co.callalin.npaccount.auth.result.NXToyNexonSNResult;
import kr.co.callalin.toy.android.ui.NPDialogBase;

public class NPGetNexonSNDialog extends NPDialogBase {
	public static final String KEY_SESSION = "session";
	public static final String KEY_TOY_RESULT = "toyresult";
	public static final String TAG = "NPGetNexonSNDialog";
	
	private NPAuthListener resultListener;
	private NXToySession session;
	private String localeCode;
	
	/**
	 * The session travels in the arguments Bundle, so it is parsed again whenever the dialog is
	 * created.
	 */
	public static NPGetNexonSNDialog newInstance(Activity activity, String sessionJsonString) {
		NPGetNexonSNDialog fragment = new NPGetNexonSNDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", getToyDefaultTheme(activity));
		args.putString(KEY_SESSION, sessionJsonString);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// When the base class yields no dialog, the fragment dismisses itself and returns null.
		if(dialog == null) {
			dismiss();
		}
		else {
			dialog.setContentView(R.layout.npgetnexonsn);
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			// A null or empty session string yields a fresh, empty NXToySession instead of a
			// parse.
			setSession(getArguments().getString(KEY_SESSION));
			localeCode = NXToyCommonPreferenceController.getInstance().getLocale();
			
			TextView title = (TextView) dialog.findViewById(R.id.getnexonsn_title);
			final EditText idEdit = (EditText) dialog.findViewById(R.id.nplogin_id);
			final EditText pwEdit = (EditText) dialog.findViewById(R.id.nplogin_pw);
			Button login = (Button) dialog.findViewById(R.id.nplogin_login_btn);
			Button search = (Button) dialog.findViewById(R.id.nplogin_searchidpw_btn);
			Button closeButton = (Button) dialog.findViewById(R.id.getnexonsn_close_btn);

			title.setText(NXLocalizedString.getText(activity, localeCode, R.string.nplogin_login));
			idEdit.setHint(NXLocalizedString.getText(activity, localeCode, R.string.nplogin_id_hint));
			pwEdit.setTypeface(Typeface.DEFAULT);
			// The transformation masks the typed password characters.
			pwEdit.setTransformationMethod(new PasswordTransformationMethod());
			pwEdit.setHint(NXLocalizedString.getText(activity, localeCode, R.string.nplogin_pw_hint));
			login.setText(NXLocalizedString.getText(activity, localeCode, R.string.nplogin_login));
			search.setText(NXLocalizedString.getText(activity, localeCode, R.string.nplogin_searchidpw_btn));
			
			login.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					nxLogin(idEdit.getText().toString(), pwEdit.getText().toString());
				}
			});
			
			search.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					searchIDPW();
				}
			});
			
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		return dialog;
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while a request is in flight, and the close button goes through this
		// same check, so the dialog cannot be left mid-request.
		if(!progressDialog.isShowing()) {
			super.onBackPressed();
		}
	}
	
	public void setResultListener(NPAuthListener listener) {
		resultListener = listener;
	}
	
	private void setSession(String sessionString) {
		if(NXStringUtil.isNotNull(sessionString)) {
			session = NXJsonUtil.fromObject(sessionString, NXToySession.class);
		} else {
			session = new NXToySession();
		}
	}
	
	private void nxLogin(final String id, final String pw) {
		// The id is checked before the password, so if both are empty only the id toast appears.
		if(NXStringUtil.isNull(id)) {
			Toast toast = Toast.makeText(activity, NXLocalizedString.getText(activity, localeCode, R.string.nplogin_need_id), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if(NXStringUtil.isNull(pw)) {
			Toast toast = Toast.makeText(activity, NXLocalizedString.getText(activity, localeCode, R.string.nplogin_need_pw), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			// Progress is shown here and dismissed in the shared callback below.
			progressDialog.show();
			final NXToyRequestListener getNexonSNByNXKLoginRequestCompletionCallback = new NXToyRequestListener() {
				public void onComplete(final NXToyResult result) {
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					
					// On success the whole result is serialized, including the id, pw and
					// nexonSNString added below. The listener is notified before dismiss, so
					// resultListener must be set by then.
					if (result.errorCode == 0) {
						Bundle bundle = new Bundle();
						bundle.putString(KEY_TOY_RESULT, NXJsonUtil.toJsonString(result));
						resultListener.onResult(result.errorCode, result.errorText, bundle);
						dismiss();
					} else {
						// The error toast is posted to the UI thread, and the dialog stays open
						// for another try.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity, result.errorText, Toast.LENGTH_SHORT).show();
							}
						});
					}

				}
			};
			
			if (id != null && pw != null) {
				NXToyGetNexonSNByNXKLoginRequest request = new NXToyGetNexonSNByNXKLoginRequest(id,
						pw, NXToyCommonPreferenceController.getInstance().getUUID());
				NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
					@Override
					public void onComplete(NXToyResult result) {
						// The cast relies on the postman returning an NXToyNexonSNResult for this
						// request type.
						NXToyNexonSNResult nexonSNResult = (NXToyNexonSNResult) result;
						if (result.errorCode == 0) {
							nexonSNResult.result.id = id;
							nexonSNResult.result.pw = pw;
							// The numeric serial is copied into string form, e.g. 12345 becomes
							// "12345".
							nexonSNResult.result.nexonSNString = Long.toString(nexonSNResult.result.nexonSN);
						}
						getNexonSNByNXKLoginRequestCompletionCallback.onComplete(result);
					}
				});
			} else {
				// A null id or password becomes an INVALID_ARGS error result that goes through the
				// same callback as a server error.
				getNexonSNByNXKLoginRequestCompletionCallback.onComplete(NXNetworkUtil.makeErrorResult(NXToyErrorCode.INVALID_ARGS.getCode(), "ID or password error", "", NXToyNexonSNResult.class));
			}
		}
	}
	
	private void searchIDPW() {
		// Item order matters: index 0 is the ID search and index 1 is the password search,
		// matching the which checks below.
		final CharSequence[] values = {NXLocalizedString.getText(activity, localeCode, R.string.nplogin_searchid_btn), NXLocalizedString.getText(activity, localeCode, R.string.nplogin_searchpw_btn)};

		AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(NXLocalizedString.getText(activity, localeCode, R.string.nplogin_searchidpw_desc))
				.setItems(values, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The session is serialized again so the search dialog gets the same
						// session this dialog was built with.
						String sessionStr = new Gson().toJson(session);
						if(which == 0) {
							Log.i("Toy", "Search ID");
							NPNXComSearchIDPWDialog newFragment = NPNXComSearchIDPWDialog.newInstance(activity, sessionStr, NPNXComSearchIDPWDialog.CODE_SEARCH_TYPE_ID);
							// The search dialog's result is ignored, so this dialog's state does
							// not change.
							newFragment.setResultListener(new NPAuthListener() {
								@Override
								public void onResult(int errorCode, String errorMessage, Bundle result) {
								}
							});
							newFragment.showDialog(activity, "NPNXComSearchIDPWDialog");
						}
						else if(which == 1) {
							Log.i("Toy", "Search PW");
							NPNXComSearchIDPWDialog newFragment = NPNXComSearchIDPWDialog.newInstance(activity, sessionStr, NPNXComSearchIDPWDialog.CODE_SEARCH_TYPE_PW);
							newFragment.setResultListener(new NPAuthListener() {
								@Override
								public void onResult(int errorCode, String errorMessage, Bundle result) {
								}
							});
							newFragment.showDialog(activity, "NPNXComSearchIDPWDialog");
						}
					}
				}).setNegativeButton(NXLocalizedString.getText(activity, localeCode, R.string.nplogin_searchidpw_close_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		alertDialog.show();
	}
	
}
