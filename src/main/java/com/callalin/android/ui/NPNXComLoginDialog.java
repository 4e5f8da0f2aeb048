/*
 * Shows a full-screen ID and password login dialog and turns a press of its login button into one
 * of two server requests, picked by the mode passed to newInstance. onCreateDialog reads the mode
 * and a JSON session from the fragment arguments, fills the localized texts and prefills the last
 * saved ID. onLogin checks the fields, then either sends a get-NPSN request at once or, after a
 * two-second wait, a sign-in request. Both request paths write into the shared session field
 * before their completion callbacks serialize it, with the result, into a Bundle for the listener
 * given to setResultListener. The other buttons open ID or password search or sign-up, or close
 * the dialog with a cancel result.
 */
package com.callalin.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXNetworkUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.HashMap;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.google.NPGoogleSignIn;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.npaccount.auth.request.NXToyEncryptForNXKRealNameAuthenticationRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetNPSNRequest;
import kr.co.callalin.npaccount.auth.request.NXToySignInRequest;
import kr.co.callalin.npaccount.auth.request.model.NXToyRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.npaccount.auth.result.NXToyNXKEncryptResult;
import kr.co.callalin.npaccount.auth.result.NXToyNpsnResult;
import kr.co.callalin.npaccount.stats.NPMapWrapper;
import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * Uses the activity and progressDialog fields from NPDialogBase; progressDialog stays visible
 * while a request is in flight, and onBackPressed checks it to decide whether back is allowed.
 */
public class NPNXComLoginDialog extends NPDialogBase {

    /**
     * Values stored under KEY_MODE. Only CODE_USING_TYPE_GET_NPSN changes behaviour here: it hides
     * the join button and sends a get-NPSN request instead of signing in. Any other value,
     * CODE_USING_TYPE_RECOVERY included, takes the sign-in path.
     */
    public static final int CODE_USING_TYPE_LOGIN = 0x0;
    public static final int CODE_USING_TYPE_GET_NPSN = 0x1;
    public static final int CODE_USING_TYPE_RECOVERY = 0x2;

    public static final String KEY_MODE = "mode";

    /**
     * Bundle keys for the listener: KEY_TOY_RESULT holds the request result as JSON and
     * KEY_TOY_SESSION the session as JSON, while KEY_EXTRA_DATA carries the incoming session JSON
     * in the fragment arguments.
     */
    public static final String KEY_TOY_RESULT = "toyresult";
    public static final String KEY_TOY_SESSION = "toysession";
    public static final String KEY_EXTRA_DATA = "extraData";
    public static final String TAG = "NPNXComLoginDialog";

    private String localeCode;
    private NPAuthListener resultListener;
    /**
     * Built in onCreateDialog from the argument JSON, or empty when there is none. Request
     * listeners write the sign-in outcome into it, and it is then serialized for the result
     * listener and for each child dialog.
     */
    private NXToySession session;
    private int mode = CODE_USING_TYPE_LOGIN;

    private NPGoogleSignIn googleSignIn;

    /**
     * Only theme, mode and session JSON go into the arguments; the result listener and the Google
     * sign-in object are plain fields, so callers must set them through their setters before the
     * dialog is shown.
     */
    public static NPNXComLoginDialog newInstance(Activity activity, int mode, String session) {
        NPNXComLoginDialog loginDialog = new NPNXComLoginDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putInt(KEY_MODE, mode);
        args.putString(KEY_EXTRA_DATA, session);
        loginDialog.setArguments(args);
        return loginDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       Dialog dialogView = super.onCreateDialog(savedInstanceState);

        // The base may return null; the fragment is then dismissed and no layout or listener is
        // set up.
        if(dialogView == null) {
            dismiss();
            return null;
        }

        dialogView.setContentView(R.layout.nplogin);
        dialogView.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT);
        // A missing argument falls back to an empty string, and setSession then creates a new
        // empty session instead of parsing JSON.
        setSession(getArguments().getString(KEY_EXTRA_DATA, ""));
        localeCode = NXToyCommonPreferenceController.getInstance().getLocale();
        mode = getArguments().getInt(KEY_MODE, CODE_USING_TYPE_LOGIN);

        // 버튼
        TextView nxcomTitle = (TextView)dialogView.findViewById(R.id.nplogin_title);
        final EditText inputIdEditText = (EditText)dialogView.findViewById(R.id.nplogin_id);
        final EditText inputPasswordEditText = (EditText) dialogView.findViewById(R.id.nplogin_pw);
        Button loginBtn = (Button) dialogView.findViewById(R.id.nplogin_login_btn);
        Button recoveryBtn = (Button) dialogView.findViewById(R.id.nplogin_recovery_btn);
        Button joinBtn = (Button)dialogView.findViewById(R.id.nplogin_join_btn);
        Button searchIDPwBtn = (Button) dialogView.findViewById(R.id.nplogin_searchidpw_btn);
        Button backBtn = (Button) dialogView.findViewById(R.id.nxcom_login_close_btn);

        nxcomTitle.setText(NXLocalizedString.getText(activity, localeCode, R.string.nplogin_login));
        inputIdEditText.setHint(NXLocalizedString.getText(activity, localeCode, R.string.nplogin_id_hint));
        inputPasswordEditText.setTypeface(Typeface.DEFAULT);
        inputPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        inputPasswordEditText.setHint(NXLocalizedString.getText(activity, localeCode, R.string.nplogin_pw_hint));

        loginBtn.setText(NXLocalizedString.getText(activity, localeCode, R.string.nplogin_login));
        recoveryBtn.setText(NXLocalizedString.getText(activity, localeCode, R.string.nxlogin_recover_btn));
        joinBtn.setText(NXLocalizedString.getText(activity, localeCode, R.string.nxjoin_description));
        searchIDPwBtn.setText(NXLocalizedString.getText(activity, localeCode, R.string.nplogin_searchidpw_btn));

        // When an ID was saved by an earlier successful sign-in, it is prefilled and focus moves
        // to the password field.
        String lastNexonComID = getLastNexonComID();
        if(NXStringUtil.isNotNull(lastNexonComID))
        {
            inputIdEditText.setText(lastNexonComID);
            inputPasswordEditText.requestFocus();
        }

        // 넥슨닷컴 아이디는 영문만 입력되도록
        inputIdEditText.setPrivateImeOptions("defaultInputmode=english;");

        // mode has been read from the arguments just above, so this check must stay after that
        // getInt.
        if(mode == CODE_USING_TYPE_GET_NPSN) {
            // 넥슨회원 가입 불가처리
            joinBtn.setVisibility(View.GONE);
        }

        // Both fields are read at click time and passed as typed; the empty checks happen in
        // onLogin.
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = inputIdEditText.getText().toString();
                String pw = inputPasswordEditText.getText().toString();

                onLogin(id, pw);
            }
        });

        searchIDPwBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchIDPW();
            }
        });

        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUpNXCom();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        return dialogView;
    }

    /**
     * While the progress dialog is showing, back does nothing, so a request in flight cannot be
     * left through back or the close button. Otherwise the listener, when one is set, gets
     * LOGIN_USER_CANCELED with a JSON result under KEY_TOY_RESULT, and only then does the base
     * handle the press.
     */
    @Override
    public void onBackPressed() {

        if(progressDialog == null || !progressDialog.isShowing())
        {
            //resultListener 호출
            if(resultListener != null) {
                Bundle bundle = new Bundle();

                bundle.putString(
                        KEY_TOY_RESULT,
                        NXJsonUtil.toJsonString(new NXToyResult(NXToyErrorCode.LOGIN_USER_CANCELED.getCode(), "user canceled", ""))
                );

                resultListener.onResult(
                        NXToyErrorCode.LOGIN_USER_CANCELED.getCode(),
                        "user cancel",
                        bundle
                );
            }
            super.onBackPressed();
        }
    }

    public void setGoogleSignIn(NPGoogleSignIn googleSignIn){
        this.googleSignIn = googleSignIn;
    }

    public void setResultListener(NPAuthListener resultListenerValue) {
        this.resultListener = resultListenerValue;
    }

    /**
     * A non-empty string is parsed as NXToySession JSON; null or empty gives a fresh session, so
     * the session field is set on either branch.
     */
    private void setSession(String sessionString)
    {
        if(NXStringUtil.isNotNull(sessionString))
            this.session = NXJsonUtil.fromObject(sessionString, NXToySession.class);
        else
            this.session = new NXToySession();
    }

    // 마지막으로 사용했던 아이디 저장
    private void saveLastNexonComID(String id)
    {
        // Saved in the private preferences file "nxinfo" under "nxid"; getLastNexonComID reads the
        // same pair, so the two names must change together. apply writes in the background.
        final SharedPreferences prefs = activity.getSharedPreferences("nxinfo", Context.MODE_PRIVATE);
        prefs.edit().putString("nxid", id).apply();
    }

    // 마지막으로 사용했던 아이디 가져오기
    private String getLastNexonComID()
    {
        final SharedPreferences prefs = activity.getSharedPreferences("nxinfo", Context.MODE_PRIVATE);
        // Returns an empty string when no ID has been saved yet, which the prefill check in
        // onCreateDialog treats as nothing to show.
        return prefs.getString("nxid", "");
    }

    /**
     * On a failed check a toast is shown and no request is sent; the mode read at creation picks
     * the request.
     */
    private void onLogin(String id, String pw)
    {
        if(checkIDPW(id, pw)) {
            if (mode == CODE_USING_TYPE_GET_NPSN) {
                getNXUserNPSN(id, pw);
            } else {
                sleepAfterNXLogin(id, pw);
            }
        }
    }

    /**
     * The ID is checked first, so when both are empty only the ID toast appears. Example: id "",
     * pw "x" shows nplogin_need_id and returns false; id "a", pw "" shows nplogin_need_pw and
     * returns false; id "a", pw "x" returns true with no toast.
     */
    private boolean checkIDPW(String id, String pw)
    {
        boolean isOK = false;

        if(NXStringUtil.isNull(id)) {
            Toast toast = Toast.makeText(activity, NXLocalizedString.getText(activity, localeCode, R.string.nplogin_need_id), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else if(NXStringUtil.isNull(pw)) {
            Toast toast = Toast.makeText(activity, NXLocalizedString.getText(activity, localeCode, R.string.nplogin_need_pw), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else
        {
            isOK = true;
        }

        return isOK;
    }

    /**
     * The progress dialog appears at once. A background thread then sleeps two seconds and posts
     * nxLogin to the UI thread, so the request itself is built on the UI thread. An interrupt only
     * ends the wait early; the login still runs.
     */
    private void sleepAfterNXLogin(final String id, final String pw)
    {
        progressDialog.show();

        new Thread(new Runnable() {
            public void run() {
            // 2초 대기 후 로그인 요청
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                        nxLogin(id, pw);
                }
            });
            }
        }).start();
    }

    /**
     * Builds signInRequestCompletionCallback, which handles every outcome on the UI thread. For
     * null arguments or a missing UUID it is called at once with an INVALID_ARGS result. Otherwise
     * a sign-in request is posted, and its listener updates the session before calling the
     * callback.
     */
    private void nxLogin(final String id, final String pw)
    {
        // Keeps the progress dialog visible for the whole request; the completion callback is the
        // place that dismisses it.
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }

        final NXToyRequestListener signInRequestCompletionCallback = new NXToyRequestListener() {
            @Override
            public void onComplete(final NXToyResult result)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed before any branch, so every outcome ends the progress,
                        // including the alert and toast branches that leave this dialog open.
                        if(progressDialog.isShowing())
                            progressDialog.dismiss();

                        // On success the ID is saved for the next prefill, the result and the
                        // already updated session go to the listener, and the dialog closes.
                        // resultListener is used here without a null check, so setResultListener
                        // must have been called first.
                        if(result.errorCode == 0) {
                            saveLastNexonComID(id);

                            Bundle bundle = new Bundle();

                            bundle.putString(
                                    KEY_TOY_RESULT,
                                    NXJsonUtil.toJsonString(result)
                            );

                            bundle.putString(
                                    KEY_TOY_SESSION,
                                    NXJsonUtil.toJsonString(session)
                            );

                            resultListener.onResult(
                                    0,
                                    "",
                                    bundle
                            );

                            dismiss();
                        }
                        else if(result.errorCode == NXToyErrorCode.NEED_AUTH.getCode()) {

                            // The login dialog stays open behind this alert. No only closes the
                            // alert; yes shows the progress dialog again and passes this same
                            // result to processGoNXAuth, which needs it to be a sign-in result.
                            String dialogTitle = NXLocalizedString.getText(activity, localeCode, R.string.alert);
                            String dialogText = NXLocalizedString.getText(activity, localeCode, R.string.nxauth2_text);
                            String noBtnText = NXLocalizedString.getText(activity, localeCode, R.string.no);
                            String yesBtnText = NXLocalizedString.getText(activity, localeCode, R.string.yes);

                            new AlertDialog.Builder(activity)
                                    .setTitle(dialogTitle)
                                    .setMessage(dialogText)
                                    .setNegativeButton(noBtnText, null)
                                    .setNeutralButton(yesBtnText, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            progressDialog.show();
                                            processGoNXAuth(result);
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                        else if (
                                result.errorCode == NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode()
                                || result.errorCode == NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE.getCode()
                                || result.errorCode == NXToyErrorCode.USING_NPSN_USER.getCode()
                                )
                        {
                            // For withdrawal-in-progress and both NPSN-in-use codes, the listener
                            // gets the raw code and text, then the dialog closes. For the first
                            // two codes, the session already holds the temporary login info set by
                            // the request listener; USING_NPSN_USER gets no such info.
                            Bundle bundle = new Bundle();

                            bundle.putString(
                                    KEY_TOY_RESULT,
                                    NXJsonUtil.toJsonString(result)
                            );

                            bundle.putString(
                                    KEY_TOY_SESSION,
                                    NXJsonUtil.toJsonString(session)
                            );

                            resultListener.onResult(
                                result.errorCode,
                                result.errorText,
                                bundle
                            );

                            dismiss();
                            return;
                        }
                        else
                        {
                            // Any other error only shows its text, and the dialog stays open so
                            // the user can retry.
                            Toast.makeText(activity, result.errorText, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        };

        // Both UUIDs come from shared preferences; if either is empty, the request is not sent.
        NXToyCommonPreferenceController instance = NXToyCommonPreferenceController.getInstance();
        String uuid = instance.getUUID();
        String uuid2 = instance.getUUID2();

        if((id == null || pw == null) || NXToyLoginType.LoginTypeNXCom.getValue() < 0)
        {
            if(signInRequestCompletionCallback != null) {
                final NXToyLoginResult result = new NXToyLoginResult(NXToyErrorCode.INVALID_ARGS.getCode(), "ID or password error");
                signInRequestCompletionCallback.onComplete(result);
            }

            return;
        }

        if(NXStringUtil.isNull(uuid) || NXStringUtil.isNull(uuid2))
        {
            if(signInRequestCompletionCallback != null) {
                final NXToyLoginResult result = new NXToyLoginResult(NXToyErrorCode.INVALID_ARGS.getCode(), "UUID is null");
                signInRequestCompletionCallback.onComplete(result);
            }

            return;
        }

        // Example: a session of guest type with NPSN 123 sends "123"; a session of any other type
        // sends "0".
        String userNpsn = "0";
        if(session.getType() == NXToyLoginType.LoginTypeGuest.getValue())
            userNpsn = String.valueOf(session.getNpsn());

        final NXToySignInRequest request = new NXToySignInRequest(
                userNpsn,
                id,
                pw,
                uuid,
                uuid2,
                NXToyLoginType.LoginTypeNXCom.getValue(),
                NXToyCommonPreferenceController.getInstance().getPolicyApiVer(),
                new NXToyRequestOptionalBody(instance.getDeviceModel(), "", NPMapWrapper.base64JSONClientMetadata(), id, null)
        );

        NXToyRequestPostman.getInstance().postRequest(request,
                new NXToyRequestListener() {
                    @Override
                    public void onComplete(final NXToyResult result) {

                        // The cast assumes the postman always delivers an NXToyLoginResult for a
                        // sign-in request, errors included.
                        final NXToyLoginResult nxResult = (NXToyLoginResult)result;

                        // The session is updated before signInRequestCompletionCallback runs,
                        // because that callback serializes the session into KEY_TOY_SESSION.
                        // Moving this below that call would hand the caller a session without the
                        // new NPSN and token.
                        if (result.errorCode == 0) {
                            // Copies NPSN, token, UM key, login type and account ID into the
                            // shared session. The ID is also stored as the email ID, but only when
                            // it has a valid email form.
                            NXToyLoginResult.ResultSet resultSet = nxResult.result;

                            session.setNpsn(resultSet.npSN);
                            NPMapWrapper.setNpsn(String.valueOf(resultSet.npSN));
                            session.setNPToken(resultSet.npToken);
                            session.setUMKey(resultSet.umKey);
                            session.setType(NXToyLoginType.LoginTypeNXCom.getValue());
                            session.setAccountId(id);

                            if(NXStringUtil.isValidEmail(id)) {
                                session.setEmailId(id);
                            }
                        }

                        NXToyErrorCode errorCode = NXToyErrorCode.searchErrorCodeBigON(result.errorCode);

                        // For these two codes the ID, password and login type are stored on the
                        // session before the callback runs, so they are already set when the
                        // callback serializes the session for the caller.
                        switch (errorCode)
                        {
                            case WITHDRAWAL_PROCESSING_BY_THE_USER :
                            case USING_NPSN_USER_NEED_RESOLVE:
                            {
                                // Uses the same "id", "pw" and "loginType" keys as getNXUserNPSN,
                                // so anything reading the temporary login info sees one shape from
                                // both paths.
                                HashMap<String, Object> loginInfo = new HashMap<String, Object>();
                                loginInfo.put("id", id);
                                loginInfo.put("pw", pw);
                                loginInfo.put("loginType", NXToyLoginType.LoginTypeNXCom.getValue());

                                session.setTempUserLoginInfo(loginInfo);

                                break;
                            }
                        }

                        // Always runs last, for every code, so every session change above is
                        // visible when the callback serializes it.
                        signInRequestCompletionCallback.onComplete(result);
                    }
                });
    }

    /**
     * The result must come from a sign-in request, because it is cast to NXToyLoginResult. Once
     * the encrypt request succeeds, the authentication web dialog opens with the encrypted value
     * and a new session built from the login result, as JSON.
     */
    private void processGoNXAuth(NXToyResult result)
    {

        NXToyLoginResult loginResult = (NXToyLoginResult) result;
        // A fresh session, not the field: only NPSN, token, UM key and login type come from the
        // login result, plus the service ID of the current session.
        NXToySession newSession = new NXToySession();

        newSession.setNpsn(loginResult.result.npSN);
        newSession.setNPToken(loginResult.result.npToken);
        newSession.setUMKey(loginResult.result.umKey);
        newSession.setType(NXToyLoginType.LoginTypeNXCom.getValue());
        newSession.setServiceId(session.getServiceId());

        final NXToyRequestListener requestCompletionCallback = new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {

                final NXToyNXKEncryptResult encryptResult = (NXToyNXKEncryptResult) result;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog was shown by the alert's yes button; dismissing it
                        // here ends it for either outcome.
                        if(progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        // On success the web dialog gets the encrypted value and the new session
                        // as JSON. On failure only a short toast shows, and this dialog stays
                        // open.
                        if(encryptResult.errorCode == 0) {
                            String sessionString = new Gson().toJson(newSession);
                            NPNXComUserAuthWebDialog authWebDialog = NPNXComUserAuthWebDialog.newInstance(activity, encryptResult.result.encrypt, sessionString);
                            authWebDialog.setResultListener(new NPAuthListener() {
                                @Override
                                public void onResult(int result, String description, Bundle extraData) {

                                }
                            });
                            authWebDialog.showDialog(activity, "NPNXComUserAuthWebDialog");
                        }
                        else
                        {
                            Toast.makeText(activity, encryptResult.errorText, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };

        NXToyEncryptForNXKRealNameAuthenticationRequest request = new NXToyEncryptForNXKRealNameAuthenticationRequest();

        // The request takes no arguments; the cast in the callback assumes an
        // NXToyNXKEncryptResult comes back.
        NXToyRequestPostman.getInstance().postRequest(request, requestCompletionCallback);
    }

    /**
     * Unlike nxLogin, there is no delay and no UUID check. The callback passes success and
     * NPSN_NOT_FOUND to the listener, closing the dialog for both, and shows a toast for anything
     * else while the dialog stays open.
     */
    private void getNXUserNPSN(final String id, final String pw)
    {
        progressDialog.show();

        final NXToyRequestListener getNPSNRequestCompletionCallback = new NXToyRequestListener() {
            @Override
            public void onComplete(final NXToyResult result) {

                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // Built for every result, but used only by the two branches that call the
                // listener.
                Bundle bundle = new Bundle();

                bundle.putString(
                        KEY_TOY_RESULT,
                        NXJsonUtil.toJsonString(result)
                );

                bundle.putString(
                        KEY_TOY_SESSION,
                        NXJsonUtil.toJsonString(session)
                );

                if (result.errorCode == 0) {
                    resultListener.onResult(
                            0,
                            result.errorText,
                            bundle
                    );

                    dismiss();
                }
                else if(result.errorCode == NXToyErrorCode.NPSN_NOT_FOUND.getCode()) {

                    resultListener.onResult(
                            result.errorCode,
                            result.errorText,
                            bundle
                    );

                    dismiss();
                }
                else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, result.errorText, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        };

        // Null arguments go through the same callback as a typed NXToyNpsnResult. With
        // INVALID_ARGS, which is neither 0 nor NPSN_NOT_FOUND, this ends in a toast and the dialog
        // stays open.
        if(id == null || pw == null)
        {
            getNPSNRequestCompletionCallback.onComplete(
                    NXNetworkUtil.makeErrorResult(
                            NXToyErrorCode.INVALID_ARGS.getCode(),
                            "ID or password error",
                            "",
                            NXToyNpsnResult.class
                    )
            );

            return;
        }


        NXToyCommonPreferenceController instance = NXToyCommonPreferenceController.getInstance();

        String uuid = instance.getUUID();
        String uuid2 = instance.getUUID2();

        NXToyGetNPSNRequest request = new NXToyGetNPSNRequest(
                id,
                pw,
                NXToyLoginType.LoginTypeNXCom.getValue(),
                uuid,
                uuid2
        );

        NXToyRequestPostman.getInstance().postRequest(request,
                new NXToyRequestListener() {
                    @Override
                    public void onComplete(NXToyResult result) {

                        if (result.errorCode == 0) {
                            // The cast and the npsn read run only for code 0, where the result is
                            // expected to carry the NPSN.
                            NXToyNpsnResult npsnResult = (NXToyNpsnResult)result;

                            HashMap<String, Object> loginInfo = new HashMap<String, Object>();
                            loginInfo.put("id", id);
                            loginInfo.put("pw", pw);
                            loginInfo.put("loginType", NXToyLoginType.LoginTypeNXCom.getValue());

                            // The login info is stored against the returned NPSN before the
                            // callback runs, so the session the callback serializes already carries
                            // it.
                            session.setTempUserLoginInfoForNpsn(npsnResult.result.npsn, loginInfo);
                        }

                        getNPSNRequestCompletionCallback.onComplete(result);
                    }
                });
    }

    private void searchIDPW()
    {
        // Item index equals the search-type code: the first entry is index 0, CODE_SEARCH_TYPE_ID,
        // and the second is 1, CODE_SEARCH_TYPE_PW. This array's order must match those constants.
        CharSequence[] selectRecoveryItems = {
                NXLocalizedString.getText(activity, localeCode, R.string.nplogin_searchid_btn),
                NXLocalizedString.getText(activity, localeCode, R.string.nplogin_searchpw_btn),
        };

        new AlertDialog.Builder(activity)
            .setTitle(NXLocalizedString.getText(activity, localeCode, R.string.nplogin_searchidpw_desc))
            .setItems(selectRecoveryItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Serialized when an item is picked, so the child dialog gets the session as
                    // it is at that moment.
                    String sessionString = new Gson().toJson(session);
                    if (which == NPNXComSearchIDPWDialog.CODE_SEARCH_TYPE_ID) {
                        Log.i("Toy", "Search ID");
                        NPNXComSearchIDPWDialog searchIDWebDialog =
                            NPNXComSearchIDPWDialog.newInstance(activity, sessionString, NPNXComSearchIDPWDialog.CODE_SEARCH_TYPE_ID);
                        searchIDWebDialog.setResultListener(new NPAuthListener() {
                            @Override
                            public void onResult(int result, String description, Bundle extraData) {

                            }
                        });
                        searchIDWebDialog.showDialog(activity, NPNXComSearchIDPWDialog.TAG);
                    } else if (which == NPNXComSearchIDPWDialog.CODE_SEARCH_TYPE_PW) {
                        Log.i("Toy", "Search PW");
                        NPNXComSearchIDPWDialog searchPWWebDialog =
                            NPNXComSearchIDPWDialog.newInstance(activity, sessionString, NPNXComSearchIDPWDialog.CODE_SEARCH_TYPE_PW);
                        searchPWWebDialog.setResultListener(new NPAuthListener() {
                            @Override
                            public void onResult(int result, String description, Bundle extraData) {

                            }
                        });
                        searchPWWebDialog.showDialog(activity, NPNXComSearchIDPWDialog.TAG);
                    }
                }
            })
            .setNegativeButton(NXLocalizedString.getText(activity, localeCode, R.string.nplogin_searchidpw_close_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            })
            .create()
            .show();
    }

    /**
     * Passes the current session as JSON and the object from setGoogleSignIn to the sign-up
     * dialog; if the setter was never called, null is passed on.
     */
    public void signUpNXCom()
    {
        String sessionString = new Gson().toJson(session);
        NPNXComSignUpSelectDialog joinWebDialog = NPNXComSignUpSelectDialog.newInstance(activity, sessionString);

        joinWebDialog.setResultListener(new NPAuthListener() {
            @Override
            public void onResult(int result, String description, Bundle extraData) {

            }
        });

        joinWebDialog.setGoogleSignIn(googleSignIn);

        joinWebDialog.showDialog(activity, "NPNXComSignUpSelectDialog");
    }
}
