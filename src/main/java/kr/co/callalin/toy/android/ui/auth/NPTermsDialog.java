/*
 * A full-screen dialog lists the terms still needing agreement as checkbox rows, and the user
 * agrees to them before continuing. The choices are written straight into the NXToyTerm objects of
 * the list given to setAgreeTermsList, and that list must be set before the dialog is created. If
 * the list is null or empty, the dialog sends an empty result after 100 ms and closes. Agreeing
 * checks that every required term is agreed and marks untouched optional terms as disagreed. With
 * pre-agreement, the list goes straight back to the listener. Otherwise termsManager.agree saves
 * it, followed by a background policy step. Back either asks to confirm abandoning required terms
 * or reports a cancel.
 */
package kr.co.callalin.toy.android.ui.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.core.locale.NXLocale;
import com.callalin.core.log.NXLog;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyTermResult;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.npaccount.terms.NXPTermsManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.listener.NPListener;

/**
 * 재동의 약관 다이얼로그 Dialog fragment를 상속받고 R.layout.npterms로 화면 구성
 * 
 */
public class NPTermsDialog extends NPDialogBase {
	/** KEY - 필수 약관 동의 여부 */
	private static final String KEY_IS_NEED_REQUIRED_TERMS = "isNeedRequiredTerms";
	/** DEFAULT VALUE - false*/
	private boolean isNeedRequiredTerms = false;
	/** KEY - 사전 동의 여부 */
	private static final String KEY_IS_PRE_AGREEMENT = "isPreAgreement";
	/** DEFAULT VALUE - false*/
	private boolean isPreAgreement = false;
	
	public static final String TAG = "NPTermsDialog";
	private NXToyLocaleManager localeManager;
	private NXPTermsManager termsManager;
	/** 약관 결과를 받을 LISTENER */
	private NPListener resultListener;
	/** 재동의가 필요한 약관 리스트, 필수/선택 약관이 모두 포함되어있음 */
	private List<NXToyTerm> agreeTermsList;
	/** UI에 표시된 약관 리스트 */
	private List<NXToyTerm> displayedTermsList;

	/**
	 * 다이얼로그를 생성해서 리턴한다
	 * @param activity
	 * @return
	 */
	public static NPTermsDialog newInstance(Activity activity, boolean isPreAgreements, boolean isNeedRequiredTerms) {
    	NPTermsDialog fragment = new NPTermsDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putBoolean(KEY_IS_PRE_AGREEMENT, isPreAgreements);
        args.putBoolean(KEY_IS_NEED_REQUIRED_TERMS , isNeedRequiredTerms);
        fragment.setArguments(args);

		return fragment;
	}

	/**
	 * R.layout.npterms화면 설정과 동시에
	 * 
	 * <ul>
	 * <li>필수 약관 동의 표시 업데이트</li>
	 * <li>약관 데이터바인딩</li>
	 * </ul>
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (dialog == null) {
			NXLog.debug("Dialog is null");
			dismiss();
			dialog = null;
			// 동의할 약관이 없을 경우
		} else if (agreeTermsList == null || agreeTermsList.isEmpty()) {
			NXLog.debug("Terms list is null or empty");
			// The empty result is deferred through a Handler on the current looper, so reporting
			// and dismissing happen after onCreateDialog has returned.
			Runnable runnable = new Runnable() {
				public void run() {
					//タームスリストがない場合
					NXToyTermResult termResult = new NXToyTermResult();
					termResult.result.terms = new ArrayList<NXToyTerm>();
					termResult.requestTag = NXToyRequestTag.SaveTermsOfAgree.getValue();
					if(resultListener != null){
						resultListener.onResult(termResult);
					}

					dismiss();
				}
			};

			Handler handler = new Handler();
			// 0.1초 후에 빈 결과 전달
			handler.postDelayed(runnable, 100);
		} else {
			dialog.setContentView(R.layout.npterms);
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// The progress dialog covers row building and is dismissed once the layout is made
			// visible.
			progressDialog.show();
			
			// The two flags are read only on this branch; on the other branches they stay false.
			this.isNeedRequiredTerms =  getArguments().getBoolean(KEY_IS_NEED_REQUIRED_TERMS, false);
			this.isPreAgreement = getArguments().getBoolean(KEY_IS_PRE_AGREEMENT, false);
			
			localeManager = NXToyLocaleManager.getInstance();
			termsManager = NXPTermsManager.getInstance();
			
			final LinearLayout termsListLayout = (LinearLayout) dialog.findViewById(R.id.npterms_terms);
			TextView title = (TextView) dialog.findViewById(R.id.npterms_title);
			final Button agreeAllNStart = (Button) dialog.findViewById(R.id.npterms_agree_all);
			Button start = (Button) dialog.findViewById(R.id.npterms_agree_and_start);
			RelativeLayout btnCloseBtn = (RelativeLayout) dialog.findViewById(R.id.agree_terms_close_btn);

			title.setText(localeManager.getString(R.string.npterms_terms_header));
			agreeAllNStart.setText(localeManager.getString(R.string.npterms_agree_all_and_start_btn));
			start.setText(localeManager.getString(R.string.npterms_start_btn));

			// 全て同意なボタン
			agreeAllNStart.setOnClickListener(new NXClickListener() {
				@Override
				protected void onSwallowClick(View v) {
					// すべて同意チェックボックスをする。
					for (int i = 0; i < termsListLayout.getChildCount(); i++) {
						LinearLayout term = (LinearLayout) termsListLayout.getChildAt(i);
						ImageView checkbox = (ImageView) term.findViewById(R.id.npterms_item_checkbox);
						checkbox.setImageResource(R.drawable.check_t);
					}
					//termlist -> mapに変換
					HashMap<Integer, NXToyTerm> tempTermsMap = termsManager.termsListToTermsMap(displayedTermsList);
					//約款の同意の一括
					for(NXToyTerm term : agreeTermsList){
						//map의 key에 해당 term id가 있는 지 확인하고 있다면 현재 term에 동의를 해줌
						if(tempTermsMap.containsKey(term.termID)){
							term.isAgree =  NXPTermsManager.TERMS_AGREE;
						}
					}
					
					agreeTerms();
				}
			});

			// 同意な開始ボタン
			start.setOnClickListener(new NXClickListener() {
				@Override
				protected void onSwallowClick(View v) {
					agreeTerms();
				}
			});
			
			// クローズボタン
			btnCloseBtn.setOnClickListener(new NXClickListener() {
				@Override
				protected void onSwallowClick(View v) {
		            onBackPressed();
				}
			});
			
			//表示ユーザ必要利用約管リスト
			displayedTermsList = new ArrayList<NXToyTerm>();
			
			// Only terms with no decision yet get a row; terms already agreed or disagreed are
			// kept in the list but not shown.
			for (NXToyTerm term : agreeTermsList) {
				if (term.isAgree == NXPTermsManager.TERMS_NONE) {
					//表示ユーザ必要利用約管リストに追加
					displayedTermsList.add(term);
					
					View bindedTermView = makeTermsItem(start, term);
					if (bindedTermView != null) {
						termsListLayout.addView(bindedTermView);
					}
				}
			}
			
			// 全て同意状態変化
			if (isAgreeAllRequiredTerms()) {
				start.setClickable(true);
				start.setBackgroundResource(R.drawable.btn_b01_n);
			} else {
				start.setClickable(false);
				start.setBackgroundResource(R.drawable.btn_b03_n);
			}
			dialog.findViewById(R.id.terms_layout).setVisibility(View.VISIBLE);
			progressDialog.dismiss();
		}

		return dialog;
	}

	/*
	 * 戻るボタン制御
	 */
	public void onBackPressed() {
		//progressDialogが生成前にも、オブジェクトが生成されてるので、nullチェックを追加
		if(progressDialog == null || !progressDialog.isShowing()){			
			// Example: isNeedRequiredTerms is true and one required term is unchecked, so a
			// confirm alert shows. Its OK button clears the flag and calls back here, which then
			// takes the cancel branch.
			if(isNeedRequiredTerms && !isAgreeAllRequiredTerms()){
				//필수 동의 요구 있고 필수 약관 동의 안되어있을 경우
				showCancelConfirmAlert();
			}else{
				//戻るボタンを押したら失敗扱い
				NXToyResult result = new NXToyResult();
				result.errorCode = NXToyErrorCode.LOGIN_USER_CANCELED.getCode();
				result.errorText = localeManager.getString(R.string.npres_loginfailed);
				result.errorDetail = localeManager.getString(R.string.npres_loginfailed);
				// A cancel is tagged AgreeTerms, while the empty and pre-agreement results are
				// tagged SaveTermsOfAgree.
				result.requestTag = NXToyRequestTag.AgreeTerms.getValue();
				if(resultListener != null){
					resultListener.onResult(result);
				}
				
				super.onBackPressed();
			}
		}
	}

	/**
	 * 약관 결과 리스너를 설정해 주는 함수
	 * 
	 * @param listener
	 *            結果を受け取るリスナー
	 */
	public void setResultListener(NPListener listener) {
		this.resultListener = listener;
	}

	/**
	 * 同意文書リストを設定
	 * 
	 * @param termsList
	 *            -同意が必要な文書リスト
	 */
	public void setAgreeTermsList(List<NXToyTerm> termsList) {
		this.agreeTermsList = termsList;
	}

	/**
	 * 約款項目に対するオブジェクトを生成
	 * 
	 * @param startAndAgreeBtn
	 *            - 状態に従って可変すべきボタンの参照
	 * @param agreeTerm
	 *            - オブジェクトを生成する約款オブジェクト
	 * @return - 約款一覧項目に対するオブジェクト
	 */
	private View makeTermsItem(Button startAndAgreeBtn, NXToyTerm agreeTerm) {
		final NXToyTerm terms = agreeTerm;
		final Button startButton = startAndAgreeBtn;

		// Inflated with no parent; the row gets its layout params when added to termsListLayout.
		View termsView = activity.getLayoutInflater().inflate(R.layout.npterms_item, null, false);

		LinearLayout agreeLayout = (LinearLayout) termsView.findViewById(R.id.npterms_agree_checkbox);

		TextView tvTermPrefix = (TextView) termsView.findViewById(R.id.npterms_item_title);
		LinearLayout tvTermTitle = (LinearLayout) termsView.findViewById(R.id.npterms_item_view);

		// Only for Korea is a prefix built, from the activity's resources rather than
		// localeManager. Example: "(required)" followed directly by the title "Service", giving
		// "(required)Service" with no space.
		String tempString ="";
		//国内のみ必須ページ・選択ページプレフィックスを付ける
		if (NXToyLocaleManager.getInstance().getCountry() == NXLocale.COUNTRY.Korea) { // Korean
			if (terms.optional == NXPTermsManager.TERMS_TYPE_OPTIONAL) {
				tempString = String.format("(%s)", activity.getResources().getString(R.string.npterms_optional));
			} else {
				tempString = String.format("(%s)", activity.getResources().getString(R.string.npterms_required));
			}
		}
		tempString += terms.title;
		
		tvTermPrefix.setText(tempString);
		agreeLayout.setTag(terms);
		agreeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout checkbox = (LinearLayout) v;
				// The checkbox image is taken to be the first child of the clicked layout.
				ImageView img = (ImageView) checkbox.getChildAt(0);
				// An agreed term becomes disagreed; an undecided or disagreed term becomes agreed.
				// The start button state is recomputed after every toggle.
				if (terms.isAgree == NXPTermsManager.TERMS_AGREE) {
					img.setImageResource(R.drawable.check_n);
					terms.isAgree = NXPTermsManager.TERMS_DISAGREE;
				} else {
					img.setImageResource(R.drawable.check_t);
					terms.isAgree = NXPTermsManager.TERMS_AGREE;
				}

				if (isAgreeAllRequiredTerms()) {
					startButton.setClickable(true);
					startButton.setBackgroundResource(R.drawable.btn_b01_n);
				} else {
					startButton.setClickable(false);
					startButton.setBackgroundResource(R.drawable.btn_b03_n);
				}
			}
		});

		tvTermTitle.setTag(terms);
		tvTermTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 約款内容を表示
				termsManager.showTerms(activity, terms.termID);
			}
		});
		return termsView;
	}

	/**
	 * 必須約款が全て同意されたかを判断して論理値を返す
	 * 
	 * @return - 全て同意されていればtrue、それ以外false
	 */
	private boolean isAgreeAllRequiredTerms() {
		boolean ret = true;
		// A null or empty list counts as fully agreed.
		if (agreeTermsList == null || agreeTermsList.isEmpty()) {
			return ret;
		}
		// The whole agreeTermsList is scanned, including required terms that got no row because
		// they already had a decision.
		for (NXToyTerm term : agreeTermsList) {
			if (term.optional == NXPTermsManager.TERMS_TYPE_REQUIRED
					&& term.isAgree != NXPTermsManager.TERMS_AGREE) {
				
				ret = false;
				break;
			}
		}

		return ret;
	}

	/**
	 * 同意ボタンを押した時に実行される。必須約款が全て同意されていれば同意結果を保存して終了する。
	 */
	private void agreeTerms() {
		// 進行を見せる準備
		progressDialog.show();
		
		//必要約款が全部同意されたかを判断
		if (!isAgreeAllRequiredTerms()) {
			//すべて同意されていない場合
			NXLog.debug("Not Agree to all the required terms");
			
			//必須約款の同意が必要なメッセージを出す
			progressDialog.dismiss();
			// Progress was shown and is dismissed again; the dialog stays open so the user can
			// tick the missing terms.
			Toast.makeText(activity, localeManager.getString(R.string.need_terms_agree), Toast.LENGTH_LONG).show();
		} else {
			//全部同意された場合
			
			NXToyTerm term;
			Iterator<NXToyTerm> i = agreeTermsList.iterator();
			while(i.hasNext()){
				term = i.next();
				//未同意の選択約款は非同意(2)として処理
				if(term.optional == NXPTermsManager.TERMS_TYPE_OPTIONAL && term.isAgree == NXPTermsManager.TERMS_NONE){
					term.isAgree = NXPTermsManager.TERMS_DISAGREE;
				}
				
			}
			
			//事前同意の場合
			if(isPreAgreement){
				// Pre-agreement saves nothing here; the updated list is handed back and the dialog
				// closes even with no listener.
				NXToyTermResult result = new NXToyTermResult();
				if (resultListener != null) {
					result.result.terms = agreeTermsList;
					result.requestTag = NXToyRequestTag.SaveTermsOfAgree.getValue();
					resultListener.onResult(result);
				}
				progressDialog.dismiss();
				getDialog().dismiss();
			}
			else{
				termsManager.agree(activity, agreeTermsList, new NPListener() {
					
					@Override
					public void onResult(final NXToyResult agreeTermsResult) {
						//약관 동의후 정책 동의 전부 디폴트 동의가 되면서 정책동의를 하기 위해서 BG 정책 동의 프로세스 진행후 결과 전달
						if(agreeTermsResult.errorCode == 0){
							// After a successful save, all policies are enabled in the background.
							// The save result, not the policy result, is then reported, so a
							// policy failure doesn't change the outcome.
							NXPPolicyManager.getInstance().setAllEnabledPolicy(activity, agreeTermsList, new NPListener() {
								
								@Override
								public void onResult(NXToyResult result) {
									//失敗しても通常フローで進行
									if(resultListener != null){
										//約款同意の結果を返す
										resultListener.onResult(agreeTermsResult);
									}
									progressDialog.dismiss();
									getDialog().dismiss();
								}
							});
							
						}
						else{
							if(resultListener != null){
								//約款同意失敗の結果を返す
								resultListener.onResult(agreeTermsResult);
							}
							// A failed save is reported as is and the dialog still closes.
							progressDialog.dismiss();
							getDialog().dismiss();
						}
					}
				});
			}
		}
	}
	
	/**
	 * 선택뿐만아니라 필수 약관까지 필수 동의가 필요할때 동의를 취소한경우 확인 창을 띄워줌. <br/>
	 * 만약 확인을 누를경우 다이얼로그는 종료되면서 취소 처리
	 */
	private void showCancelConfirmAlert() {
		String msg = localeManager.getString(R.string.npres_term_cancel_confirm_msg);
		String okStr = localeManager.getString(R.string.confirm);
		String cancelStr = localeManager.getString(R.string.npres_cancel);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The alert can't be cancelled, so the user must pick. The negative button has no listener
		// and only closes the alert, which leaves the terms dialog open.
		builder.setMessage(msg).setCancelable(false).setPositiveButton(okStr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isNeedRequiredTerms = false;
				NPTermsDialog.this.onBackPressed();
			}
		}).setNegativeButton(cancelStr, null);
		AlertDialog alert = builder.create();
		alert.show();
	}
}
