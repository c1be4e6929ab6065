/*
 * Base for the app's screens. onCreate sets mContext, registers the activity with AppManager, then
 * runs initView and initListener in that order; onDestroy unregisters it. Two helpers show and
 * hide the soft keyboard.
 */
package cn.com.obrevan.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.com.obrevan.commons.AppManager;

/**
 * 所有界面的基类：子类先 setContentView，再调用 super.onCreate，之后即可使用 initView 找到的控件
 */
public abstract class BaseActivity extends Activity {

	protected Context mContext;

	public abstract void initView();

	public abstract void initListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		AppManager.getAppManager().addActivity(this);
		// initView runs before initListener, so listeners attach to views that have already been
		// found.
		initView();
		initListener();
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, so AppManager no longer counts this screen.
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	public void showInputMethod(EditText editText) {
		// Focus comes first because showSoftInput acts on the focused view.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideInputMethod() {
		// Falls back to the decor view, so a window token is available even when nothing has
		// focus.
		View view = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
