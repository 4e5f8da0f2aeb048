package kr.co.callalin.toy.android.ui.auth.accountmenu;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Base of the account menus: a full-width dialog whose layout has a title bar with back and close
 * buttons (account_menu_title, account_menu_back_btn, account_menu_close_btn).
 */
public class NPAccountMenuDialogBase extends Dialog {
	protected static final String BUTTON_IMG_NAME = "btn_b01_n";
	private static final long MIN_CLICK_INTERVAL = 600;

	protected NPAccount npAccount;
	protected Activity mActivity;
	protected NPListener listener;
	/** The session's login type when the menu was made. */
	protected int loginType;
	protected NXToyLocaleManager localeManager;
	protected String textColor = "#404040";
	protected String btnTextColor = "#FFFFFF";
	/** True while a request started from this menu is pending. */
	protected boolean isProcessing = false;

	private long lastClickTime;
	private TextView titleView;
	private Button backBtn;
	private Button closeBtn;

	public NPAccountMenuDialogBase(Activity activity, NPListener listener) {
		super(activity, R.style.ToyDefaultTheme);
		this.mActivity = activity;
		this.listener = listener;
		this.npAccount = NPAccount.getInstance(activity);
		this.loginType = npAccount.getLoginType();
		this.localeManager = NXToyLocaleManager.getInstance();
	}

	/** Finds the title bar of the layout set by the subclass and makes the window full width. */
	protected void setFrame() {
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleView = (TextView) findViewById(R.id.account_menu_title);
		backBtn = (Button) findViewById(R.id.account_menu_back_btn);
		closeBtn = (Button) findViewById(R.id.account_menu_close_btn);
	}

	protected void disableBackBtn(boolean disable) {
		backBtn.setVisibility(disable ? View.GONE : View.VISIBLE);
	}

	protected void setOnClickListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isClickable())
					onBackBtnClick();
			}
		});
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isClickable())
					onCloseBtnClick();
			}
		});
	}

	protected void setTitle(String title) {
		titleView.setText(title);
	}

	/** @return false while a request is pending or right after another click */
	protected boolean isClickable() {
		long now = SystemClock.elapsedRealtime();
		if (isProcessing || (lastClickTime != 0 && now - lastClickTime < MIN_CLICK_INTERVAL))
			return false;
		lastClickTime = now;
		return true;
	}

	protected void onDismiss() {
		dismiss();
	}

	public void onBackBtnClick() {
		onBackPressed();
	}

	public void onCloseBtnClick() {
		dismiss();
	}

	/** Sets the drawable named imageName as the button's background, if there is one. */
	protected void setImage(Button button, String imageName) {
		int resId = getContext().getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());
		if (resId != 0)
			button.setBackgroundResource(resId);
	}
}
