/*
 * Maps a login type number to what the login screens show for it. Each lookup first turns the
 * number into an NXToyLoginType with searchLoginTypeBigON and then switches on that value. A type
 * the switch does not list falls to the not-logined string or icon. Button text puts the type's
 * name into the localized npres_login_with pattern, and the button background reuses the type's
 * icon. getDisplayPriority gives the type's index in DISPLAY_ORDER, which callers use as a sort
 * key.
 */
package kr.co.callalin.toy.android.ui.auth.util;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NXToyLocaleManager;

/**
 * Name, icon, button background, button text and display order of each login type.
 */
public class NPLoginUIUtil {

	/** 표시 순서: 앞에 있을수록 먼저 보인다. */
	private static final NXToyLoginType[] DISPLAY_ORDER = {
			NXToyLoginType.LoginTypeNXCom, NXToyLoginType.LoginTypeEmail, NXToyLoginType.LoginTypeGoogle,
			NXToyLoginType.LoginTypeFaceBook, NXToyLoginType.LoginTypeTwitter, NXToyLoginType.LoginTypeGameCenter,
			NXToyLoginType.LoginTypeNaver, NXToyLoginType.LoginTypeNaverChannel, NXToyLoginType.LoginTypeDaumChannel,
			NXToyLoginType.LoginTypeNXNet, NXToyLoginType.LoginTypeLegoId, NXToyLoginType.LoginTypeGuest };

	/**
	 * The string comes from the locale manager, so the name follows its current language. The
	 * not-logined string covers every type the switch does not list.
	 */
	public static String getNameFromLoginType(int loginType) {
		int resId;
		switch (NXToyLoginType.searchLoginTypeBigON(loginType)) {
		case LoginTypeGuest: resId = R.string.npres_login_type_guest; break;
		case LoginTypeFaceBook: resId = R.string.npres_login_type_facebook; break;
		case LoginTypeGoogle: resId = R.string.npres_login_type_google; break;
		case LoginTypeTwitter: resId = R.string.npres_login_type_twitter; break;
		case LoginTypeNXCom: resId = R.string.npres_login_type_nxcom; break;
		case LoginTypeNaver: resId = R.string.npres_login_type_naver; break;
		case LoginTypeNaverChannel: resId = R.string.npres_login_type_naver_channel; break;
		case LoginTypeNXNet: resId = R.string.npres_login_type_nxnet; break;
		case LoginTypeLegoId: resId = R.string.npres_login_type_legoid; break;
		case LoginTypeGameCenter: resId = R.string.npres_login_type_gamecenter; break;
		case LoginTypeDaumChannel: resId = R.string.npres_login_type_daum_channel; break;
		case LoginTypeEmail: resId = R.string.npres_login_type_email; break;
		default: resId = R.string.npres_login_type_not_logined; break;
		}
		return NXToyLocaleManager.getInstance().getString(resId);
	}

	/** @return the icon of the login type (a plain placeholder) */
	public static int loginIconType(int loginType) {
		switch (NXToyLoginType.searchLoginTypeBigON(loginType)) {
		case LoginTypeGuest: return R.drawable.np_icon_guest;
		case LoginTypeFaceBook: return R.drawable.np_icon_facebook;
		case LoginTypeGoogle: return R.drawable.np_icon_google;
		case LoginTypeTwitter: return R.drawable.np_icon_twitter;
		case LoginTypeNXCom: return R.drawable.np_icon_nxcom;
		case LoginTypeNaver: return R.drawable.np_icon_naver;
		case LoginTypeNaverChannel: return R.drawable.np_icon_naver_channel;
		case LoginTypeNXNet: return R.drawable.np_icon_nxnet;
		case LoginTypeLegoId: return R.drawable.np_icon_legoid;
		case LoginTypeGameCenter: return R.drawable.np_icon_gamecenter;
		case LoginTypeDaumChannel: return R.drawable.np_icon_daum_channel;
		case LoginTypeEmail: return R.drawable.np_icon_email;
		default: return R.drawable.np_icon_not_logined;
		}
	}

	/** @return the button background of the login type, or -1 when it has none */
	public static int getLoginSelectorResourceId(int loginType) {
		// Only the not-logined type gets -1. Any other type returns an icon, and a type that
		// loginIconType does not list gets the not-logined icon.
		if (NXToyLoginType.searchLoginTypeBigON(loginType) == NXToyLoginType.LoginTypeNotLogined)
			return -1;
		return loginIconType(loginType);
	}

	public static String getLoginButtonDisplayText(int loginType) {
		// npres_login_with must hold one %s for the name. Example: a pattern "Sign in with %s" and
		// the name "Google" give "Sign in with Google".
		return String.format(NXToyLocaleManager.getInstance().getString(R.string.npres_login_with), getNameFromLoginType(loginType));
	}

	/** @return a smaller number for a type shown earlier */
	public static int getDisplayPriority(int loginType) {
		NXToyLoginType type = NXToyLoginType.searchLoginTypeBigON(loginType);
		// This is a linear scan over the twelve entries, and the first match gives the index.
		for (int i = 0; i < DISPLAY_ORDER.length; i++) {
			if (DISPLAY_ORDER[i] == type)
				return i;
		}
		// A type missing from the order, such as not-logined, gets 12 and sorts after every listed
		// type.
		return DISPLAY_ORDER.length;
	}
}
