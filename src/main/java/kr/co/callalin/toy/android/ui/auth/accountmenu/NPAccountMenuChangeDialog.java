/*
 * Shows a dialog of login-provider buttons that lets the user link a guest account or switch to
 * another account, and then acts on the outcome of the change. setAccountTypeDisplayInfo builds
 * one button for each default login type stored in the common preferences, leaving out guest and
 * the current type, and sorts them by display priority; drawAccountIcon then adds them to the
 * layout. A click sets isProcessing and calls npAccount.changeAccount with loginListener. That
 * listener then starts account recovery, resolves an already logged-in user, shows a channeling
 * alert, shows a success alert or shows a toast. loginListener is registered in onCreate and
 * unregistered in onStop, and isProcessing, which is shared with the base class, ignores further
 * icon clicks while a request is pending.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.core.log.NXLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;
import kr.co.callalin.toy.android.ui.common.NPScrollView;
import kr.co.callalin.toy.listener.NPListener;

import org.json.JSONException;
import org.json.JSONObject;

public class NPAccountMenuChangeDialog extends NPAccountMenuDialogBase {

    /**
     * Chosen in the constructor: guests get the link-account wording, every other login type gets
     * the change-account wording.
     */
    private String title;
    private int defaultImageCountPerLine = 4;
    private TextView accountMenuLinkAccountDesc;
    private LinearLayout accountMenuLoginIcon;
    /**
     * Filled by setAccountTypeDisplayInfo; each button's tag holds its login type as a boxed
     * Integer, which both the sort comparator and onClickLoginIcon cast back.
     */
    private List<Button> loginButtonList;

    public NPAccountMenuChangeDialog(Activity activity, NPListener listener) {
        super(activity, listener);

        if (loginType == NPAccount.LoginTypeGuest) {
            title = localeManager.getString(R.string.npres_account_menu_link_account_btn);
        } else {
            title = localeManager.getString(R.string.npres_account_menu_change_account_btn);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before setFrame and setLayout look up views with
        // findViewById, and the listener is registered last so that results are only handled once
        // the icons exist.
        setContentView(R.layout.account_menu_change_account);
        setFrame();
        setLayout();
        setOnClickListener();
        npAccount.registerResultListener(loginListener);
    }

    @Override
    public void onBackPressed() {
        // The base back handling runs first; if a change is still pending, returning here keeps
        // the main account menu from reopening, otherwise back goes up one level to
        // NPAccountMenuDialog.
        super.onBackPressed();

        if(isProcessing == true) {
            return;
        }

        new NPAccountMenuDialog(mActivity, listener).show();
    }

    @Override
    public void onBackBtnClick() {
        super.onBackBtnClick();
    }

    @Override
    public void onCloseBtnClick() {
        super.onCloseBtnClick();
    }

    private void setLayout() {
        setTitle(title);
        accountMenuLoginIcon = (LinearLayout) findViewById(R.id.account_menu_login_icon);
        accountMenuLinkAccountDesc = (TextView) findViewById(R.id.account_menu_link_account_desc);
        String descText = "";

        // The game center branch and the default branch use the same common text; only guests get
        // the guest-specific description.
        if (loginType == NPAccount.LoginTypeGameCenter) {
            descText = localeManager.getString(R.string.npres_account_menu_link_account_common);
        } else if (loginType == NPAccount.LoginTypeGuest) {
            descText = localeManager.getString(R.string.npres_account_menu_link_account_guest);
        } else {
            descText = localeManager.getString(R.string.npres_account_menu_link_account_common);
        }

        accountMenuLinkAccountDesc.setText(descText);

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // textColor must be a valid color string when it is set.
        if (NXStringUtil.isNotNull(textColor)) {
            accountMenuLinkAccountDesc.setTextColor(Color.parseColor(textColor));
        }

        setAccountTypeDisplayInfo();
        drawAccountIcon();
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onCreate so the listener does not outlive the dialog; the
        // dialog is then closed through the base dismiss.
        npAccount.unregisterResultListener(loginListener);

        super.dismiss();
    }

    private void setAccountTypeDisplayInfo(){
        loginButtonList = new ArrayList<Button>();

        // The list stays null when the preference controller is missing or returns null; it is
        // then replaced with an empty list, so the loop builds no buttons and the layout stays
        // empty.
        List<Integer> defaultLoginTypeList = null;
        NXToyCommonPreferenceController controller = NXToyCommonPreferenceController.getInstance();
        if(controller != null){
            defaultLoginTypeList = NXToyCommonPreferenceController.getInstance().getDefaultLoginTypeList();
        }

        if (defaultLoginTypeList == null) {
            defaultLoginTypeList = new ArrayList<Integer>();
        }

        for (int i = 0; i < defaultLoginTypeList.size(); i++) {
            // This local shadows the field, which is why the current type is read as
            // this.loginType; for example, with a stored list of guest, A and B and a current
            // login of A, only B gets a button.
            int loginType = defaultLoginTypeList.get(i);
            if(loginType != NXToyLoginType.LoginTypeGuest.getValue() && loginType != this.loginType) {
                Button btn = createLoginButton(defaultLoginTypeList.get(i));
                loginButtonList.add(btn);
            }
        }

        // The comparator subtracts display priorities, so a lower value sorts first; a button with
        // priority 1 is placed before one with priority 3.
        if(loginButtonList.size() >= 2){
            Collections.sort(loginButtonList, new Comparator<Button>() {
                @Override
                public int compare(final Button object1, final Button object2) {
                    return NPLoginUIUtil.getDisplayPriority((Integer)object1.getTag()) - NPLoginUIUtil.getDisplayPriority((Integer)object2.getTag());
                }
            });
        }
    }

    private void drawAccountIcon(){

        NPScrollView npScrollView = (NPScrollView)findViewById(R.id.account_menu_login_select_scrollview);

        // Scrolling is switched on only at four or more buttons; with fewer, the scroll view keeps
        // whatever setting it was inflated with.
        if(loginButtonList.size() >= 4){
            npScrollView.setScrollEnabled(true);
        }

        // This is the same container that setLayout stored in accountMenuLoginIcon.
        LinearLayout loginIconLayout = (LinearLayout) findViewById(R.id.account_menu_login_icon);

        for(int i = 0; i < loginButtonList.size(); ++i){
            loginIconLayout.addView(loginButtonList.get(i));
        }

    }

    private Button createLoginButton(final int buttonType) {
        // Inflated without a parent, so the view is attached only later, when drawAccountIcon
        // calls addView.
        Button loginButton = (Button) LayoutInflater.from(getContext()).inflate(R.layout.np_login_button, null);

        int selectorId = NPLoginUIUtil.getLoginSelectorResourceId(buttonType) ;
        // -1 means there is no selector resource for this type, and the button keeps the
        // background from its layout.
        if(selectorId != -1){
            loginButton.setBackgroundResource(selectorId);
        }
        loginButton.setText(NPLoginUIUtil.getLoginButtonDisplayText(buttonType));
        loginButton.setTag(buttonType);


        // Every click on a login button is routed to onClickLoginIcon through onSwallowClick.
        loginButton.setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onClickLoginIcon(v);
            }
        });

        return loginButton;
    }

    private void onClickLoginIcon(View v){
        NXLog.debug("isProcessing:" + isProcessing);

        // Ignores taps while a change, recovery or resolve request is still running.
        if (isProcessing) {
            return;
        }

        Integer loginType = (Integer)v.getTag();

        // Only the listed types set the busy flag; any other type still calls changeAccount but
        // leaves the icons clickable.
        switch (NXToyLoginType.searchLoginTypeBigON(loginType)) {
            case LoginTypeFaceBook:
            case LoginTypeGoogle:
            case LoginTypeTwitter:
            case LoginTypeGuest:
            case LoginTypeNaver:
            case LoginTypeNaverChannel:
            case LoginTypeNXNet:
            case LoginTypeLegoId:
            case LoginTypeGameCenter:
                isProcessing = true;
                break;
        }

        // The outcome arrives on loginListener, the same instance that onCreate registered with
        // npAccount.
        npAccount.changeAccount(mActivity, loginType, loginListener);
    }

    private NPListener loginListener = new NPListener() {

        @Override
        public void onResult(final NXToyResult result) {
            // The result may be delivered off the main thread, and every branch touches dialogs,
            // toasts or views, so all of the handling is posted to the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When a withdrawal is in progress, withdrawExpiresIn is copied into the
                    // session's temporary login info, if that info exists, before recovery starts;
                    // isProcessing stays true until npRecoverUserListener clears it.
                    if (result.errorCode == NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode() ) {
                        NXToyLoginResult loginResult = (NXToyLoginResult)result;
                        NXToySession session = NXToySessionManager.getInstance().getSession();
                        if(session.getTempUserLoginInfo() != null) {
                            session.getTempUserLoginInfo().put("withdrawExpiresIn", loginResult.result.withdrawExpiresIn);
                        }

                        // 계정 복구 알럿창 호출
                        recoverUser();
                    } else if(result.errorCode == NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE.getCode()) {
                        // isProcessing stays set here; the resolve call reuses loginListener, so
                        // its outcome comes back through this same chain of checks.
                        resolveAlreadyLoginUser();
                    } else if (result.errorCode == NXToyErrorCode.NEED_CHANNELING_AGREE.getCode()) {
                        // showChannelingGuideAlert clears isProcessing itself on every path.
                        showChannelingGuideAlert(result);
                    }
                    else if (result.errorCode == 0) {
                        isProcessing = false;
                        // This compares the field, which holds the type the dialog was created
                        // with; guest or not-logged-in sessions forward the result and close at
                        // once, while other types first see a confirmation alert that forwards the
                        // result.
                        if(loginType == NPAccount.LoginTypeGuest || loginType == NPAccount.LoginTypeNotLogined){
                            listener.onResult(result);
                            onDismiss();
                        }
                        else {
                            loginSuccessAlertDialog(result);
                        }
                    }
                    else {
                        isProcessing = false;
                        // For example, errorText "Network error" with code 500 shows the toast
                        // "Network error(500)".
                        String message = String.format("%s(%d)", result.errorText, result.errorCode);
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * Receives the outcome of recoverUser; it clears isProcessing before switching threads, and on
     * success it shows the same confirmation alert as a normal account change.
     */
    private NPListener npRecoverUserListener = new NPListener() {

        @Override
        public void onResult(final NXToyResult result) {
            isProcessing = false;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (result.errorCode == 0) {
                        loginSuccessAlertDialog(result);
                    }
                    else {
                        String message = String.format("%s(%d)", result.errorText, result.errorCode);
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    private void recoverUser() {
        npAccount.recoverUser(mActivity, npRecoverUserListener);
    }

    private void showChannelingGuideAlert(NXToyResult result) {
        try {
            NXLog.debug("showChannelingGuideAlert :" + result.toString());
            // errorDetail is parsed as a JSON object, and getString throws JSONException when
            // either key is missing; the catch below then falls back to a toast of errorText.
            JSONObject jsonObject = new JSONObject(result.errorDetail);
            String channelingErrorMessage = jsonObject.getString("channelingErrorMessage");
            final String channelingUrl = jsonObject.getString("channelingUrl");
            if (NXStringUtil.isNotNull(channelingErrorMessage) && NXStringUtil.isNotNull(channelingUrl)) {
                NXLog.debug("channelingErrorMessage & channelingUrl not null");

                new AlertDialog.Builder(mActivity)
                        .setTitle(localeManager.getString(R.string.alert))
                        .setMessage(channelingErrorMessage)
                        .setPositiveButton(localeManager.getString(R.string.npres_channeling_agree_btn),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Agreeing opens the channeling URL in a viewer and closes
                                        // this dialog; Cancel only closes the alert and leaves the
                                        // icons available.
                                        Intent channelingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(channelingUrl));
                                        mActivity.startActivity(channelingIntent);
                                        onDismiss();
                                    }
                                })
                        .setNegativeButton(localeManager.getString(R.string.npres_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }
                        )
                        .create().show();

            } else {
                NXLog.debug("channelingErrorMessage or channelingUrl is null");
                Toast.makeText(mActivity, result.errorText, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            NXLog.debug("exception e:" + e.toString());
            Toast.makeText(mActivity, result.errorText, Toast.LENGTH_SHORT).show();
        }

        // This is reached after the JSON branches and the exception path alike, so the icons
        // become clickable again while the alert's buttons are still waiting for a tap.
        isProcessing = false;

    }

    private void loginSuccessAlertDialog(final NXToyResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // The alert cannot be cancelled, so the result is passed to the caller's listener only
        // through the confirm button.
        builder.setCancelable(false);
        String confirm = localeManager.getString(R.string.confirm);
        builder.setMessage(localeManager.getString(R.string.npres_account_menu_desc_login_success));
        builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onResult(result);
                onDismiss();

            }
        });
        builder.create().show();
    }

    private void resolveAlreadyLoginUser(){
        // This reads the live login type from npAccount rather than the cached loginType field;
        // either call reports back to loginListener.
        if (npAccount.getLoginType() == NPAccount.LoginTypeGuest) {
            // 게스트 계정에서 정회원 계정으로 연동
            npAccount.resolveAlreadyLoginedUser(mActivity, false, loginListener);

        } else {
            // 정회원의 계정의 타 디바이스 정보 삭제 후 로그인
            npAccount.resolveAlreadyLoginedUser(mActivity, true, loginListener);
        }
    }
}
