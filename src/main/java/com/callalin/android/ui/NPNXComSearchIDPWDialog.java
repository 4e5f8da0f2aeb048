/*
 * Web dialog for recovering a forgotten ID or password, chosen by a search type stored in its
 * arguments by newInstance.
 */
package com.callalin.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.NPAuthListener;

public class NPNXComSearchIDPWDialog extends NPNXComWebDialog {
    public static final String TAG = "NPNXComSearchIDPWDialog";

    public static final String KEY_SEARCH_TYPE = "searchType";
    public static final int CODE_SEARCH_TYPE_ID = 0x0;
    public static final int CODE_SEARCH_TYPE_PW = 0x1;

    /**
     * The session JSON is stored under "session" and the type under KEY_SEARCH_TYPE; the login
     * dialog passes its list index straight in as the type.
     */
    public static NPNXComSearchIDPWDialog newInstance(Activity activity, String session, int searchType) {
        NPNXComSearchIDPWDialog dialog = new NPNXComSearchIDPWDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putInt(KEY_SEARCH_TYPE, searchType);
        args.putString("session", session);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialogView = super.onCreateDialog(savedInstanceState);

        if(dialogView == null) {
            dismiss();
            return null;
        }

        // A missing type means ID search; a value other than 0 or 1 runs neither init method, and
        // the dialog is returned as the base built it.
        int type = getArguments().getInt(KEY_SEARCH_TYPE, CODE_SEARCH_TYPE_ID);

        if(type == CODE_SEARCH_TYPE_ID) {
            initSearchID();
        }
        else if(type == CODE_SEARCH_TYPE_PW) {
            initSearchPW();
        }

        return dialogView;
    }

    @Override
    public void setResultListener(NPAuthListener resultListenerValue) {
        // Kept in the base class's field.
        resultListener = resultListenerValue;
    }

    @Override
    public String loadingMessage() {
        // Read from the app's string resources with getString, not through NXLocalizedString.
        return getString(R.string.progress_loading);
    }
}
