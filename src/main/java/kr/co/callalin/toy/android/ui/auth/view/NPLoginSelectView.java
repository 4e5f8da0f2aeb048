/*
 * Builds the login type picker in code. A vertical root holds an inner layout of login buttons,
 * with a close button under it. setMembershipList rebuilds the login buttons from a list of types,
 * tags each button with its type, and gives it the current click listener.
 * setOnLoginButtonClickListener reaches both the buttons already made and the ones made later. The
 * inner layout's orientation follows the screen and is set at construction and again on each
 * configuration change.
 */
package kr.co.callalin.toy.android.ui.auth.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;

/**
 * Root of np_login_select_view: one button per membership type (its tag is the type) and a close
 * button. The buttons stand in a column, or in a row when the screen is landscape.
 */
public class NPLoginSelectView extends LinearLayout {
	private final LinearLayout buttonLayout;
	private final Button closeButton;
	/**
	 * The buttons are kept here so a listener set after the list still reaches each one. The list
	 * is cleared along with the views on each rebuild.
	 */
	private final List<Button> loginButtons = new ArrayList<Button>();
	private View.OnClickListener loginButtonClickListener;

	public NPLoginSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		buttonLayout = new LinearLayout(context);
		buttonLayout.setGravity(Gravity.CENTER);
		addView(buttonLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		closeButton = new Button(context);
		closeButton.setText(NXToyLocaleManager.getInstance().getString(R.string.npres_close));
		addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setButtonOrientation(context.getResources().getConfiguration());
	}

	public void setMembershipList(List<Integer> membershipList) {
		// Old buttons are removed first, so repeated calls replace the buttons rather than append
		// to them. A null list leaves no login buttons.
		buttonLayout.removeAllViews();
		loginButtons.clear();
		if (membershipList == null)
			return;
		for (Integer loginType : membershipList) {
			Button button = new Button(getContext());
			button.setText(NPLoginUIUtil.getLoginButtonDisplayText(loginType));
			int selectorId = NPLoginUIUtil.getLoginSelectorResourceId(loginType);
			if (selectorId != -1)
				button.setBackgroundResource(selectorId);
			button.setTag(loginType);
			// The listener may still be null here, and a later setOnLoginButtonClickListener call
			// fills it in.
			button.setOnClickListener(loginButtonClickListener);
			loginButtons.add(button);
			buttonLayout.addView(button);
		}
	}

	public void setOnLoginButtonClickListener(View.OnClickListener listener) {
		this.loginButtonClickListener = listener;
		for (Button button : loginButtons)
			button.setOnClickListener(listener);
	}

	public void setOnCloseButtonClickListener(View.OnClickListener listener) {
		closeButton.setOnClickListener(listener);
	}

	/** Hides the buttons (e.g. while the screen is paused) without changing the layout. */
	public void setHidden(boolean hidden) {
		// INVISIBLE keeps the view's space, unlike GONE, so the layout around it does not move.
		setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This runs only when the activity handles the configuration change itself. Otherwise the
		// activity is recreated and the constructor sets the orientation.
		setButtonOrientation(newConfig);
	}

	private void setButtonOrientation(Configuration config) {
		// Any orientation other than landscape gives a column.
		buttonLayout.setOrientation(config.orientation == Configuration.ORIENTATION_LANDSCAPE ? HORIZONTAL : VERTICAL);
	}
}
