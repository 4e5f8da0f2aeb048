/*
 * Main account menu: it fetches the user's info behind a progress dialog, then builds a layout for
 * the current login type and opens the next dialog from its buttons. Game center logins get a
 * container with two buttons (change account and add device), while guests and all other types get
 * a single-button container, and guests get extra description text. If getUserInfo fails, the
 * error is passed to the listener under the ShowAccountMenu tag and the menu closes. Each button
 * shows the next dialog and then closes this one, and a back press reports USER_CANCEL.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXProgressDialog;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;
import kr.co.callalin.toy.listener.NPListener;

public class NPAccountMenuDialog extends NPAccountMenuDialogBase {

    /**
     * Field initializers run after the base constructor returns, so npAccount must already be set
     * there; the type is captured once and used by both setLayout and setOnClickListener.
     */
    private int loginType = npAccount.getLoginType();

    private Button accountMenuLinkAccountBtn;
    private Button accountMenuLinkOtherDeviceBtn;
    private ImageView accountMenuCurrentLoginType;
    private TextView accountMenuDesc;
    private LinearLayout linLayout;

    /**
     * Built at construction from the mActivity field, which the base constructor is expected to
     * have set.
     */
    private NXProgressDialog progressDialog = new NXProgressDialog(mActivity);

    public NPAccountMenuDialog(Activity activity, NPListener listener) {
        super(activity, listener);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_menu);
        setFrame();
        disableBackBtn(false);


        // Shown before the request is sent and dismissed in the callback on both the success and
        // the failure branch.
        progressDialog.show();
        npAccount.getUserInfo(new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();

                        // Both this class's button handlers and the base handlers are attached
                        // only after the user info has loaded.
                        if (result.errorCode == 0) {
                            setLayout();
                            setOnClickListener();
                        } else {
                            if (listener != null) {
                                // The error is wrapped again with the ShowAccountMenu request tag
                                // so the caller can tell which request failed; the listener is
                                // checked for null here, unlike in onBackPressed.
                                listener.onResult(new NXToyResult(result.errorCode, result.errorText, result.errorDetail
                                        , NXToyRequestTag.ShowAccountMenu.getValue()));
                            }
                            onCloseBtnClick();
                        }
                    }
                });
            }
        });
    }

    private void setLayout() {
        setTitle(localeManager.getString(R.string.npres_account_menu_link_account_btn));
        accountMenuCurrentLoginType = (ImageView) findViewById(R.id.account_menu_current_login_type);
        accountMenuCurrentLoginType.setVisibility(View.VISIBLE);
        accountMenuDesc = (TextView) findViewById(R.id.account_menu_desc);

        String descText = "";
        // The localized template gets the provider name for the current login type inserted into
        // it.
        descText = String.format(localeManager.getString(R.string.npres_account_menu_desc),
                NPLoginUIUtil.getNameFromLoginType(loginType));

        accountMenuCurrentLoginType.setImageResource(NPLoginUIUtil.loginIconType(loginType));

        if (loginType == NPAccount.LoginTypeGameCenter) {
            linLayout = (LinearLayout) findViewById(R.id.account_menu_gcid);
            accountMenuLinkAccountBtn = (Button) findViewById(R.id.account_menu_gcid_link_account_btn);
            // The other-device button is looked up only for game center, so every later use of it
            // is guarded by the same type check.
            accountMenuLinkOtherDeviceBtn = (Button) findViewById(R.id.account_menu_link_other_device_btn);
            linLayout.setVisibility(View.VISIBLE);

            // 텍스트
            accountMenuDesc.setText(descText);
            accountMenuLinkAccountBtn.setText(localeManager.getString(R.string.npres_account_menu_change_account_btn));
            accountMenuLinkOtherDeviceBtn.setText(localeManager.getString(R.string.npres_account_menu_add_device_btn));

        } else if (loginType == NPAccount.LoginTypeGuest) {
            // Guests use the single-button container like the default branch, but get the guest
            // paragraph appended on a new line.
            linLayout = (LinearLayout) findViewById(R.id.account_menu_etc);
            accountMenuLinkAccountBtn = (Button) findViewById(R.id.account_menu_etc_link_account_btn);
            linLayout.setVisibility(View.VISIBLE);

            // 텍스트
            descText = descText + "\n" + localeManager.getString(R.string.npres_account_menu_desc_guset);
            accountMenuDesc.setText(descText);
            accountMenuLinkAccountBtn.setText(localeManager.getString(R.string.npres_account_menu_link_account_btn));
        } else {
            linLayout = (LinearLayout) findViewById(R.id.account_menu_etc);
            accountMenuLinkAccountBtn = (Button) findViewById(R.id.account_menu_etc_link_account_btn);
            linLayout.setVisibility(View.VISIBLE);

            // 텍스트
            accountMenuDesc.setText(descText);
            accountMenuLinkAccountBtn.setText(localeManager.getString(R.string.npres_account_menu_change_account_btn));

        }

        if (NXStringUtil.isNotNull(textColor)) {
            accountMenuDesc.setTextColor(Color.parseColor(textColor));
        }

        setImage(accountMenuLinkAccountBtn, BUTTON_IMG_NAME);
        if (loginType == NPAccount.LoginTypeGameCenter) {
            // The second button exists only in the game center layout, so it is styled only in
            // that case.
            setImage(accountMenuLinkOtherDeviceBtn, BUTTON_IMG_NAME);
        }

        if (NXStringUtil.isNotNull(btnTextColor)) {
            accountMenuLinkAccountBtn.setTextColor(Color.parseColor(btnTextColor));
            if (loginType == NPAccount.LoginTypeGameCenter) {
                accountMenuLinkOtherDeviceBtn.setTextColor(Color.parseColor(btnTextColor));
            }

        }
    }

    @Override
    protected void setOnClickListener() {
        super.setOnClickListener();
        // These branches mirror setLayout; in every case the new dialog is shown before this one
        // is dismissed, so the menu is replaced rather than stacked.
        if (loginType == NPAccount.LoginTypeGameCenter) {
            accountMenuLinkOtherDeviceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isClickable()) {
                        // 다른 계정 연동 창 실행
                        new NPAccountMenuLinkDialog(mActivity,listener).show();
                        onDismiss();
                    }
                }
            });
            accountMenuLinkAccountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isClickable()) {
                        new NPAccountMenuChangeDialog(mActivity,listener).show();
                        onDismiss();
                    }
                }
            });
        } else if (loginType == NPAccount.LoginTypeGuest) {
            accountMenuLinkAccountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isClickable())
                    {
                        new NPAccountMenuChangeDialog(mActivity,listener).show();
                        onDismiss();
                    }
                }
            });
        } else {
            // These handlers are the same as the guest branch; the two differ only in the button
            // text set in setLayout.
            accountMenuLinkAccountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isClickable())
                    {
                        new NPAccountMenuChangeDialog(mActivity,listener).show();
                        onDismiss();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Cancellation is reported with the localized cancel text and an empty detail before the
        // base back handling runs.
        listener.onResult(new NXToyResult(NXToyErrorCode.USER_CANCEL.getCode(), localeManager.getString(R.string.npres_cancel), "", NXToyRequestTag.ShowAccountMenu.getValue()));
        super.onBackPressed();
    }

    @Override
    public void onBackBtnClick() {
        // The frame's back button is handled as a close through the base close handler rather than
        // through onBackPressed, so this path does not send the USER_CANCEL result.
        super.onCloseBtnClick();
    }

    @Override
    public void onCloseBtnClick() {
        super.onCloseBtnClick();
    }
}
