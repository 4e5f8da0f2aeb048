/*
 * Singleton entry point for terms-of-service flows. Each call picks the V1 or V2 NXPTerms
 * implementation from the terms API version in common preferences and delegates listing, agreeing
 * and showing to it. Around that it adds handling of pre-agreement results, which are stored in
 * preferences. It also aligns titles between server, saved and login term lists and checks after
 * entering which terms still need an answer. A dialog lets the user agree to extra terms. Shared
 * state lives in the preference controller (agree flag, saved terms, additional terms) and in the
 * session's login terms list.
 */
package kr.co.callalin.npaccount.terms;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.callalin.core.locale.NXLocale;
import com.callalin.core.log.NXLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.constants.NXToyServerURL;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyTermResult;
import kr.co.callalin.npaccount.auth.result.NXToyTermsListResult;
import kr.co.callalin.npaccount.terms.impl.NXPTermsV1;
import kr.co.callalin.npaccount.terms.impl.NXPTermsV2;
import kr.co.callalin.npaccount.terms.interfaces.NXPTerms;
import kr.co.callalin.toy.android.ui.board.NPWebDialogFullScreen;
import kr.co.callalin.toy.listener.NPListener;

public class NXPTermsManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile NXPTermsManager instance;
    /**
     * Reset to false whenever a pre-agreement result arrives; nothing in this class sets it to
     * true.
     */
    public boolean isPreAgreement = false;

    /**
     * Values of NXToyTerm.isAgree: never answered, agreed, disagreed.
     */
    public static final int TERMS_NONE = 0;
    public static final int TERMS_AGREE = 1;
    public static final int TERMS_DISAGREE = 2;

    /**
     * Values of NXToyTerm.optional.
     */
    public static final int TERMS_TYPE_REQUIRED = 0;
    public static final int TERMS_TYPE_OPTIONAL = 1;

    private NXPTermsManager() {

    }

    public static NXPTermsManager getInstance() {
        if (instance == null) {
            synchronized (NXPTermsManager.class) {
                if (instance == null) {
                    instance = new NXPTermsManager();
                }
            }
        }

        return instance;
    }

    private int getTermsVersion() {
        return NXToyCommonPreferenceController.getInstance().getTermsApiVer();
    }

    private NXPTerms createNXPTerms() {
        // Only version 1 selects V1; any other value, such as 0 or 3, selects V2.
        return (getTermsVersion() == 1) ? new NXPTermsV1() : new NXPTermsV2();
    }

    public void getTermsList(NPListener npListener) {
        NXPTerms nxpTerms = createNXPTerms();
        nxpTerms.getTermsList(npListener);
    }

    public void agree(Activity activity, List<NXToyTerm> terms, NPListener npListener) {
        NXPTerms nxpTerms = createNXPTerms();
        nxpTerms.agree(activity, terms, npListener);
    }

    public void agreeTermsWithoutUpdateToyToken(List<NXToyTerm> terms, NPListener listener) {
        NXPTerms nxpTerms = createNXPTerms();
        nxpTerms.agreeTermsWithoutUpdateToyToken(terms, listener);
    }

    public void showTermsOfAgree(final Activity activity, final NPListener listener) {
        NPListener npListener = new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                isPreAgreement = false;

                // The tag is overwritten so the caller always sees SaveTermsOfAgree, whatever
                // request produced the result.
                result.requestTag = NXToyRequestTag.SaveTermsOfAgree.getValue();

                NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
                if (0 == result.errorCode) {
                    // On success the result is cast to NXToyTermResult, so showPreAgreement must
                    // deliver that type when errorCode is 0.
                    NXToyTermResult savedTerms = (NXToyTermResult) result;
                    NXLog.debug("showTermsOfAgree : " + new Gson().toJson(savedTerms.result.terms));

                    if (preferenceController != null) {
                        preferenceController.setIsTermsOfAgree(true);
                        // This saved JSON is what getTermsList(List, NPListener) parses back while
                        // the agree flag is true.
                        preferenceController.setSaveTerms(new Gson().toJson(savedTerms.result));
                    }
                } else {
                    // Clearing the flag makes the next getTermsList(List, NPListener) fetch from
                    // the server; the error is replaced by SAVE_TERMS_OF_AGREE_FAIL with empty
                    // texts.
                    preferenceController.setIsTermsOfAgree(false);

                    result.errorCode = NXToyErrorCode.SAVE_TERMS_OF_AGREE_FAIL.getCode();
                    result.errorText = "";
                    result.errorDetail = "";
                }

                if (listener != null) {
                    listener.onResult(result);
                }
            }
        };

        NXPTerms nxpTerms = createNXPTerms();
        nxpTerms.showPreAgreement(activity, npListener);
    }

    public void goTermsAgree(final Activity activity, List<NXToyTerm> terms, boolean isShowBackButton, final NPListener listener) {
        NXPTerms nxpTerms = createNXPTerms();
        nxpTerms.show(activity, terms, isShowBackButton, listener);
    }

    public void showTerms(final Activity activity, int termsID) {
        // Builds the page-server address plus "/term/" plus the id, e.g. termsID 7 ends in
        // "/term/7".
        String url = NXToyServerURL.getPageServerURL() + "/term/" + termsID;
        NPWebDialogFullScreen.newInstance(activity, url).showDialog(activity, "NPWebDialogFullScreen");
    }

    public void getTermsList(final List<NXToyTerm> termsListFromLoginResult, final NPListener listener) {
        NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
        // The two branches pass the lists in opposite order. The cached branch returns the saved
        // terms with titles taken from the login list. The server branch returns the login list
        // with titles taken from the server list.
        if (preferenceController.getIsTermsOfAgree()) {
            NXToyTermResult.ResultSet termResult = NXJsonUtil.fromObject(preferenceController.getSaveTerms(), NXToyTermResult.ResultSet.class);
            if (listener != null) {
                NXToyTermsListResult nxToyTermsListResult = new NXToyTermsListResult(0, "", "");
                nxToyTermsListResult.requestTag = NXToyRequestTag.GetTermsList.getValue();
                nxToyTermsListResult.result.terms = compareCurrentTermsListToLoginTermsList(termsListFromLoginResult, termResult.terms);
                listener.onResult(nxToyTermsListResult);
            }
        } else {
            getTermsList(new NPListener() {
                @Override
                public void onResult(NXToyResult result) {
                    if (listener == null) {
                        NXLog.debug("NPListener is null");
                        return;
                    }

                    if (result.errorCode != 0) { // Success = 0
                        NXLog.debug("Get terms list errorCode : " + result.errorCode
                                + " / errorText : " + result.errorText);
                        listener.onResult(result);
                    } else {
                        NXToyTermsListResult termsListResult = (NXToyTermsListResult) result;
                        termsListResult.result.terms = compareCurrentTermsListToLoginTermsList(termsListResult.result.terms, termsListFromLoginResult);
                        listener.onResult(termsListResult);
                    }
                }
            });
        }
    }

    /**
     * Returns the second list, changed in place, with each title replaced by the first list's
     * title for the same termID. When termIDs repeat in the first list, the last one wins. A null
     * second list yields a new empty list.
     */
    private List<NXToyTerm> compareCurrentTermsListToLoginTermsList(List<NXToyTerm> currentTermList, List<NXToyTerm> loginTermList) {
        List<NXToyTerm> termList1 = currentTermList != null ? currentTermList : new ArrayList<NXToyTerm>();
        List<NXToyTerm> termList2 = loginTermList != null ? loginTermList : new ArrayList<NXToyTerm>();

        // termList1의 term id와 타이틀을 만들어둔다.
        HashMap<Integer, NXToyTerm> map = new HashMap<Integer, NXToyTerm>();
        for (NXToyTerm term : termList1) {
            map.put(term.termID, term);
        }

        // termList2의 타이틀을 termList1의 같은 term id 약관 타이틀로 변경해준다.
        for (NXToyTerm term : termList2) {
            NXToyTerm t = map.get(term.termID);
            if (t != null) {
                term.title = t.title;
            }
        }

        return termList2;
    }

    // enterToy 후에 동의 결과값 중 추가 약관 확인하고 보여주기
    public void checkAdditionalTermsFromEnterToy(Activity activity, List<NXToyTerm> loginTerms, int agreeResult, NPListener listener) {
        NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
        // With API version 1, the terms still unanswered are stored as JSON and shown. A back
        // button appears only when that list is non-empty; with an empty list the screen opens
        // only if agreeResult is TERMS_NONE. Otherwise the listener gets a plain result tagged
        // EnterToy.
        if (preferenceController.getTermsApiVer() == 1) {
            List<NXToyTerm> termsList = getAdditionalTermsList(loginTerms);
            if (termsList.size() > 0 || agreeResult == NXPTermsManager.TERMS_NONE) { //TERMS_NONE 일 경우, 추가 약관이 있으나 없으나 goTermsAgree 진입
                preferenceController.setAdditionalTermsAgree(NXJsonUtil.toJsonString(termsList));

                if (termsList.size() > 0) {
                    goTermsAgree(activity, termsList, true, listener);
                } else {
                    goTermsAgree(activity, termsList, false, listener);
                }
            } else {
                NXToyResult result = new NXToyResult();
                result.requestTag = NXToyRequestTag.EnterToy.getValue();
                listener.onResult(result);
            }
        } else {
            // With other versions, complete login terms are saved into the session and reported as
            // done; incomplete ones are all shown again with a back button.
            if (checkLoginTermsList(loginTerms)) {
                NXToySessionManager sessionManager = NXToySessionManager.getInstance();
                sessionManager.getSession().setLoginTermsList(loginTerms);
                sessionManager.save();

                NXToyResult result = new NXToyResult();
                result.requestTag = NXToyRequestTag.EnterToy.getValue();
                listener.onResult(result);
            } else {
                goTermsAgree(activity, loginTerms, true, listener);
            }
        }
    }

    public List<NXToyTerm> getAdditionalTermsList(List<NXToyTerm> loginTerms) {
        List<NXToyTerm> additionalTermsList = new ArrayList<NXToyTerm>();

        // Null or empty input gives a new empty list, never null.
        if (loginTerms == null || loginTerms.size() == 0) {
            return additionalTermsList;
        }

        for (NXToyTerm term : loginTerms) {
            // TERMS_NONE: a term never answered, as opposed to agreed or disagreed.
            if (term.isAgree == TERMS_NONE) {
                additionalTermsList.add(term);
            }
        }

        return additionalTermsList;
    }

    /**
     * A current term counts as additional when the login list lacks its id or has it disagreed. A
     * null or empty login list gives a null map, so every current term is returned;
     * currentTermsList itself must not be null.
     */
    public List<NXToyTerm> getAdditionalTermsList(List<NXToyTerm> currentTermsList, List<NXToyTerm> loginTermsList) {
        List<NXToyTerm> additionalTermsList = new ArrayList<NXToyTerm>();

        HashMap<Integer, NXToyTerm> map = termsListToTermsMap(loginTermsList);

        for (NXToyTerm currentTerm : currentTermsList) {
            boolean isAdditionalTerm = false;
            NXToyTerm loginTerm = map != null ? map.get(currentTerm.termID) : null;
            if (loginTerm == null || loginTerm.isAgree == NXPTermsManager.TERMS_DISAGREE) {
                isAdditionalTerm = true;
            }

            if (isAdditionalTerm) {
                additionalTermsList.add(currentTerm);
            }
        }

        return additionalTermsList;
    }

    public List<NXToyTerm> getLoginTermsList() {
        NXToySession session = NXToySessionManager.getInstance().getSession();
        if (session != null) {
            return session.getLoginTermsList();
        } else {
            // With no session, a new empty list is returned instead of null.
            return new ArrayList<NXToyTerm>();
        }
    }

    //약관 동의 안내 창
    public void showTermsAgreementFromPolicyDialog(final Activity activity, final List<NXToyTerm> termsList, final List<NXToyTerm> agreeTermsList, final NPListener listener) {
        // The dialog is built on the UI thread, so this method may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
                View details = activity.getLayoutInflater().inflate(R.layout.ad_info_consignment_alert_dialog, null);

                TextView title = (TextView) details.findViewById(R.id.personal_info_consignment_title);
                Button agreeBtn = (Button) details.findViewById(R.id.ad_info_consignment_agree);
                Button disAgreeBtn = (Button) details.findViewById(R.id.ad_info_consignment_disagree);
                LinearLayout termsListView = (LinearLayout) details.findViewById(R.id.ad_info_consignment_terms_list);

                title.setText(localeManager.getString(R.string.npterms_extra_agree_title));

                for (final NXToyTerm term : termsList) {
                    TextView serviceTerm = new TextView(activity);
                    String localeFormat = "";

                    // Only for the Korea locale, each title is prefixed with a bracketed optional
                    // or required label from resources; other locales show the bare title.
                    if (localeManager.getCountry() == NXLocale.COUNTRY.Korea) {
                        localeFormat = term.optional == TERMS_TYPE_OPTIONAL ?
                                String.format("(%s)", activity.getResources().getString(R.string.npterms_optional)) :
                                String.format("(%s)", activity.getResources().getString(R.string.npterms_required));
                    }

                    // The whole text is underlined and tapping it opens that term's page full
                    // screen.
                    SpannableString serviceContent = new SpannableString(localeFormat + term.title);
                    serviceContent.setSpan(new UnderlineSpan(), 0, serviceContent.length(), 0);
                    serviceTerm.setText(serviceContent);
                    serviceTerm.setOnClickListener(new NXClickListener() {
                        @Override
                        protected void onSwallowClick(View v) {
                            String url = NXToyServerURL.getPageServerURL() + "/term/" + term.termID;
                            NPWebDialogFullScreen.newInstance(activity, url).showDialog(activity, "NPWebDialogFullScreen");
                        }
                    });
                    termsListView.addView(serviceTerm);
                }

                SpannableString serviceViewConotents = new SpannableString(activity.getResources().getString(R.string.npres_privacy_information_consigment_contents_view_btn));
                serviceViewConotents.setSpan(new UnderlineSpan(), 0, serviceViewConotents.length(), 0);

                // Not cancelable, so the dialog closes only through the agree or disagree button.
                builder.setView(details).setCancelable(false).create();
                final AlertDialog alertDialog = builder.show();

                agreeBtn.setText(localeManager.getString(R.string.npres_privacy_information_consigment_agree_btn));
                agreeBtn.setOnClickListener(new NXClickListener() {
                    @Override
                    public void onSwallowClick(View v) {
                        // Entries of agreeTermsList whose ids appear in the shown termsList are
                        // marked agreed, then sent through V2 whatever API version is configured.
                        List<NXToyTerm> agreeTerms = changeTermsAgreementStatus(agreeTermsList, termsList);
                        new NXPTermsV2().agreeTermsWithoutUpdateToyToken(agreeTerms, listener);
                        alertDialog.dismiss();
                    }
                });

                disAgreeBtn.setText(localeManager.getString(R.string.npres_privacy_information_consigment_disagree_btn));
                disAgreeBtn.setOnClickListener(new NXClickListener() {
                    @Override
                    public void onSwallowClick(View v) {
                        // Disagreeing sends nothing to the server; the listener gets a fixed error
                        // result with "user cancel" text.
                        listener.onResult(new NXToyResult(10006, "user cancel", "user cancel"));
                        alertDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Complete means every required term is agreed and every optional term has some answer. For
     * example, a required term marked disagree gives false, while an optional one marked disagree
     * still passes. Null or empty input counts as complete.
     */
    public boolean checkLoginTermsList(List<NXToyTerm> loginTerms) {
        boolean isAgreementComplete = true;

        if (loginTerms != null && !loginTerms.isEmpty()) {
            for (NXToyTerm term : loginTerms) {
                if (term.optional == TERMS_TYPE_REQUIRED && term.isAgree != TERMS_AGREE) {
                    isAgreementComplete = false;
                    break;
                } else if (term.optional == TERMS_TYPE_OPTIONAL && term.isAgree == TERMS_NONE) {
                    isAgreementComplete = false;
                    break;
                }
            }
        }

        return isAgreementComplete;
    }


    /**
     * Changes the entries of agreeTerms in place and returns the same list. A null or empty
     * termsList gives a null map, so nothing is changed; agreeTerms must not be null.
     */
    public List<NXToyTerm> changeTermsAgreementStatus(List<NXToyTerm> agreeTerms, List<NXToyTerm> termsList) {
        HashMap<Integer, NXToyTerm> termsMap = termsListToTermsMap(termsList);

        for (NXToyTerm term : agreeTerms) {
            if (termsMap != null && termsMap.containsKey(term.termID)) {
                term.isAgree = TERMS_AGREE;
            }
        }

        return agreeTerms;
    }

    public HashMap<Integer, NXToyTerm> termsListToTermsMap(List<NXToyTerm> termsList) {
        // Null, not an empty map, is returned for null or empty input, which is why callers check
        // the map for null.
        HashMap<Integer, NXToyTerm> termsMap = null;

        if (termsList != null && !termsList.isEmpty()) {
            termsMap = new HashMap<Integer, NXToyTerm>();

            for (NXToyTerm term : termsList) {
                termsMap.put(term.termID, term);
            }
        }

        return termsMap;
    }
}
