package com.jalroria.common;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalroria.hellocctvp1.R;

/**
 * Base activity that hosts one fragment and builds a shared title bar and soft bar; subclasses
 * supply fragments and setup code.
 */
public abstract class ParentFragActivity extends FragmentActivity {

	private Button backButton;
	private Button menuButton;
	private View titleBar;
	private Button titleButton1;
	private Button titleButton2;
	//
	private Softbar softBar;
	private Button softBarButton1;
	private Button softBarButton2;
	private Button softBarButton3;
	private Button softBarButton4;
	private Button softBarButton5;
	//
	protected final int USE_BUTTON = 1;
	protected final int UNUSE_BUTTON = 0;

	/**
	 * Disables all bar buttons and the given view for 500 ms, then enables them again, to block
	 * repeated taps.
	 */
	public class ButtonEnableAsyncTask extends AsyncTask<Void, Void, Void> {
		View view = null;

		public ButtonEnableAsyncTask(View view) {
			super();
			this.view = view;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Enables every bar button, including any that were disabled before the task started.
			setAllButtonEnable(true);
			if (view != null)
				view.setEnabled(true);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			setAllButtonEnable(false);
			if (view != null)
				view.setEnabled(false);

			super.onPreExecute();
		}

	}

	protected abstract Fragment getFragment(int iIdx);

	protected abstract void closeFragment();

	protected abstract void initActivity();

	/**
	 * The fragment is put on the back stack, so Back pops it before leaving the activity.
	 */
	private void showFragment(int iIdx) {
		Fragment fragment = getFragment(iIdx);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.llFragment, fragment);
		ft.addToBackStack(null);
		ft.commit();

		// Runs right after commit(), which is asynchronous, so the fragment's views may not exist
		// yet.
		initActivity();
	}

	protected void changeTitle(int iResIdx) {
		TextView tvTitle = (TextView) titleBar.findViewById(R.id.PageTitle);
		tvTitle.setText(iResIdx);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_fragmentactivity);

		// Always starts with fragment index 1. A recreated activity gets its old fragment back
		// from the saved state; it is popped first so that the new one is the only one.
		if (savedInstanceState != null)
			getFragmentManager().popBackStackImmediate();
		showFragment(1);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * TitleBar 버튼들 사용 여부 설정
	 * 
	 * @param isEnable
	 *            사용 여부
	 */
	protected void setAllButtonEnable(boolean isEnable) {
		if (backButton != null)
			backButton.setEnabled(isEnable);
		if (menuButton != null)
			menuButton.setEnabled(isEnable);
		if (titleButton1 != null)
			titleButton1.setEnabled(isEnable);
		if (titleButton2 != null)
			titleButton2.setEnabled(isEnable);
		if (softBarButton1 != null)
			softBarButton1.setEnabled(isEnable);
		if (softBarButton2 != null)
			softBarButton2.setEnabled(isEnable);
		if (softBarButton3 != null)
			softBarButton3.setEnabled(isEnable);
		if (softBarButton4 != null)
			softBarButton4.setEnabled(isEnable);
		if (softBarButton5 != null)
			softBarButton5.setEnabled(isEnable);
	}

	/**
	 * 소프트바를 숨기는 설정
	 */
	protected void setSoftBar() {
		softBar = (Softbar) findViewById(R.id.SoftBar);

		softBar.setVisibility(View.GONE);
	}

	/**
	 * 소프트바 버튼 설정에 함수
	 * 
	 * @param iButton1
	 *            버튼이미지 아이디 : 버튼 without 기능만
	 * @param iButton2
	 *            버튼이미지 아이디 : 버튼 without 기능만
	 * @param iButton3
	 *            버튼이미지 아이디 : 버튼 with 기능
	 * @param l
	 *            이벤트 리스너
	 */
	protected void setSoftBar(int iButton1, int iButton2, int iButton3,
			View.OnClickListener l) {
		// Fills slots 1–3; a slot id of 0 makes an empty, disabled spacer and -1 leaves the slot
		// out.
		setupSoftBarButtons(3, iButton1, iButton2, iButton3, -1, -1, l);
	}

	/**
	 * 소프트바 버튼 설정에 함수
	 * 
	 * @param iButton1
	 *            버튼이미지 아이디 : 버튼without 기능만
	 * @param l
	 *            이벤트 리스너
	 */
	protected void setSoftBar(int iButton1, View.OnClickListener l) {
		// Uses one slot; the weight sum of 1 lets it take the full bar width.
		setupSoftBarButtons(1, iButton1, -1, -1, -1, -1, l);
	}

	/**
	 * 소프트바 버튼 설정에 함수
	 * 
	 * @param iButton1
	 *            버튼이미지 아이디 : 버튼 with 기능
	 * @param iButton2
	 *            버튼이미지 아이디 : 버튼 with 기능
	 * @param l
	 *            이벤트 리스너
	 */
	protected void setSoftBar(int iButton1, int iButton2, View.OnClickListener l) {
		// Uses slots 4 and 5 only, so these buttons get the ids 16387 and 16388 instead of 16384
		// and 16385.
		setupSoftBarButtons(2, -1, -1, -1, iButton1, iButton2, l);
	}

	private void setupSoftBarButtons(int numberOfDisplayedButtons,
			int iButton1, int iButton2, int iButton3, int iButton4,
			int iButton5, View.OnClickListener l) {
		softBar = (Softbar) findViewById(R.id.SoftBar);
		LinearLayout llSoftBarBG = (LinearLayout) softBar
				.findViewById(R.id.softbarBG);
		// Clears earlier buttons, but the softBarButton fields keep pointing at the old, detached
		// buttons.
		llSoftBarBG.removeAllViews();

		// 표시되는 버튼 수만큼 가중치 합을 설정
		llSoftBarBG.setWeightSum(numberOfDisplayedButtons);

		// All slots share one params object; each has width 0 and weight 1 against a weight sum
		// equal to the slot count, e.g. 3 slots get a third of the width each.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1f;

		if (iButton1 == UNUSE_BUTTON) // 빈공간
		{
			Button view = new Button(ParentFragActivity.this);
			view.setBackgroundResource(R.drawable.softbar_empty_nor);
			llSoftBarBG.addView(view, layoutParams);
			view.setFocusable(false);
			view.setEnabled(false);
		} else if (iButton1 != -1) {
			softBarButton1 = new Button(this);
			// Fixed id so click listeners can tell soft-bar buttons apart; slot n gets 16384 + n -
			// 1.
			softBarButton1.setId(16384);
			softBarButton1.setBackgroundResource(iButton1);
			softBarButton1.setGravity(Gravity.CENTER);
			softBarButton1.setTextColor(getResources()
					.getColor(R.color.white_default));
			softBarButton1.setOnClickListener(l);
			llSoftBarBG.addView(softBarButton1, layoutParams);
		}

		if (iButton2 == UNUSE_BUTTON) // 빈공간
		{
			Button view = new Button(ParentFragActivity.this);
			view.setBackgroundResource(R.drawable.softbar_empty_nor);
			llSoftBarBG.addView(view, layoutParams);
			view.setFocusable(false);
			view.setEnabled(false);
		} else if (iButton2 != -1) {
			softBarButton2 = new Button(this);
			softBarButton2.setId(16385);
			softBarButton2.setBackgroundResource(iButton2);
			softBarButton2.setGravity(Gravity.CENTER);
			softBarButton2.setTextColor(getResources()
					.getColor(R.color.white_default));
			softBarButton2.setOnClickListener(l);
			llSoftBarBG.addView(softBarButton2, layoutParams);
		}

		if (iButton3 == UNUSE_BUTTON) // 빈공간
		{
			Button view = new Button(ParentFragActivity.this);
			view.setBackgroundResource(R.drawable.softbar_empty_nor);
			llSoftBarBG.addView(view, layoutParams);
			view.setFocusable(false);
			view.setEnabled(false);
		} else if (iButton3 != -1) {
			softBarButton3 = new Button(this);
			softBarButton3.setId(16386);
			softBarButton3.setBackgroundResource(iButton3);
			softBarButton3.setGravity(Gravity.CENTER);
			softBarButton3.setTextColor(getResources()
					.getColor(R.color.white_default));
			softBarButton3.setOnClickListener(l);
			llSoftBarBG.addView(softBarButton3, layoutParams);
		}

		if (iButton4 == UNUSE_BUTTON) // 빈공간
		{
			Button view = new Button(ParentFragActivity.this);
			view.setBackgroundResource(R.drawable.softbar_empty_nor);
			llSoftBarBG.addView(view, layoutParams);
			view.setFocusable(false);
			view.setEnabled(false);
		} else if (iButton4 != -1) {
			softBarButton4 = new Button(this);
			softBarButton4.setId(16387);
			softBarButton4.setBackgroundResource(iButton4);
			softBarButton4.setGravity(Gravity.CENTER);
			softBarButton4.setTextColor(getResources()
					.getColor(R.color.white_default));
			softBarButton4.setOnClickListener(l);
			llSoftBarBG.addView(softBarButton4, layoutParams);
		}

		if (iButton5 == UNUSE_BUTTON) // 빈공간
		{
			Button view = new Button(ParentFragActivity.this);
			view.setBackgroundResource(R.drawable.softbar_empty_nor);
			llSoftBarBG.addView(view, layoutParams);
			view.setFocusable(false);
			view.setEnabled(false);
		} else if (iButton5 != -1) {
			softBarButton5 = new Button(this);
			softBarButton5.setId(16388);
			softBarButton5.setBackgroundResource(iButton5);
			softBarButton5.setGravity(Gravity.CENTER);
			softBarButton5.setTextColor(getResources()
					.getColor(R.color.white_default));
			softBarButton5.setOnClickListener(l);
			llSoftBarBG.addView(softBarButton5, layoutParams);
		}
	}

	/**
	 * TitleBar 타이틀 문자열 설정 함수
	 * 
	 * @param strTitleStrID
	 *            문자열 ID
	 * @param iExitButton
	 *            뒤로가기 버튼 설정 여부 : 0 혹은 1를 설정
	 * @param iMenuButton
	 *            메뉴 버튼 설정 여부 : 0 혹은 1를 설정
	 * @param iTitleButton1
	 *            기능 버튼 설정, 아이콘 이미지 아이디로 입력하시면 그 아이콘이 노출 됩니다. : 0 혹은 아이콘
	 *            이미지 아이디 설정
	 * @param l
	 *            이벤트 리스너
	 */
	protected void setTitleBar(int strTitleStrID, int iExitButton,
			int iMenuButton, int iTitleButton1, int iTitleButton2,
			View.OnClickListener l) {
		String strTitle = getString(strTitleStrID);
		setTitleBar(strTitle, iExitButton, iMenuButton, iTitleButton1,
				iTitleButton2, l);
	}

	/**
	 * TitleBar 타이틀 문자열 설정 함수
	 * 
	 * @param strTitle
	 *            문자열
	 * @param iExitButton
	 *            뒤로가기 버튼 설정 여부 : 0 혹은 1를 설정
	 * @param iMenuButton
	 *            메뉴 버튼 설정 여부 : 0 혹은 1를 설정
	 * @param iTitleButton1
	 *            기능버튼 설정, 아이콘 이미지 아이디로 입력하시면 그 아이콘이 노출 됩니다. : 0 혹은 아이콘
	 *            이미지 아이디 설정
	 * @param l
	 *            이벤트 리스너
	 */
	protected void setTitleBar(String strTitle, int iExitButton,
			int iMenuButton, int iTitleButton1, int iTitleButton2,
			View.OnClickListener l) {
		titleBar = findViewById(R.id.TitleBar);

		TextView tvTitle = (TextView) titleBar.findViewById(R.id.PageTitle);
		tvTitle.setText(strTitle);

		backButton = (Button) titleBar.findViewById(R.id.titlebtnback);
		menuButton = (Button) titleBar.findViewById(R.id.titlebtnmenu);
		titleButton1 = (Button) titleBar.findViewById(R.id.titlebtn1);
		titleButton2 = (Button) titleBar.findViewById(R.id.titlebtn2);

		// Any value other than 1 hides the button.
		if (iExitButton != USE_BUTTON)
			backButton.setVisibility(View.GONE);
		else {
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(l);
		}

		if (iMenuButton != USE_BUTTON)
			menuButton.setVisibility(View.GONE);
		else {
			menuButton.setVisibility(View.VISIBLE);
			menuButton.setOnClickListener(l);
		}

		// 0 hides the button; any other value is used as the drawable resource id.
		if (iTitleButton1 == UNUSE_BUTTON)
			titleButton1.setVisibility(View.GONE);
		else {
			titleButton1.setVisibility(View.VISIBLE);
			titleButton1.setBackgroundResource(iTitleButton1);
			titleButton1.setOnClickListener(l);
		}

		if (iTitleButton2 == UNUSE_BUTTON)
			titleButton2.setVisibility(View.GONE);
		else {
			titleButton2.setVisibility(View.VISIBLE);
			titleButton2.setBackgroundResource(iTitleButton2);
			titleButton2.setOnClickListener(l);
		}
	}

	/**
	 * 0 keeps a slot's current image; a non-zero value for a slot that was never created throws
	 * NullPointerException.
	 */
	protected void setSoftBarImage(int btn1, int btn2, int btn3, int btn4,
			int btn5) {
		if (btn1 != 0) {
			softBarButton1.setBackgroundResource(btn1);
		}

		if (btn2 != 0) {
			softBarButton2.setBackgroundResource(btn2);
		}

		if (btn3 != 0) {
			softBarButton3.setBackgroundResource(btn3);
		}

		if (btn4 != 0) {
			softBarButton4.setBackgroundResource(btn4);
		}

		if (btn5 != 0) {
			softBarButton5.setBackgroundResource(btn5);
		}
	}

	/**
	 * Values are string resource ids; 0 leaves that slot's text unchanged.
	 */
	protected void setSoftBarText(int btn1, int btn2, int btn3, int btn4,
			int btn5) {
		if (btn1 != 0) {
			softBarButton1.setText(btn1);
		}

		if (btn2 != 0) {
			softBarButton2.setText(btn2);
		}

		if (btn3 != 0) {
			softBarButton3.setText(btn3);
		}

		if (btn4 != 0) {
			softBarButton4.setText(btn4);
		}

		if (btn5 != 0) {
			softBarButton5.setText(btn5);
		}
	}

	/**
	 * Only slot 1 changes; it must have been created by setupSoftBarButtons first.
	 */
	protected void changeSoftBarButtonImage(boolean isOn) {
		if (isOn) {
			softBarButton1.setBackgroundResource(R.drawable.softbar_edit_ro);
		} else {
			softBarButton1.setBackgroundResource(R.drawable.softbar_edit_nor);
		}
	}
}
