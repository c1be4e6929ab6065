/*
 * Modal dialog whose message defaults to "加载中..." and can be changed through setText while the
 * dialog is showing.
 */
package cn.com.obrevan.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import cn.com.obrevan.R;

/**
 * Small modal dialog with a spinner and a message.
 */
public class LoadingDialog extends Dialog {

	private TextView mTvMsg;

	public LoadingDialog(Context context) {
		this(context, "加载中...");
	}

	public LoadingDialog(Context context, String text) {
		super(context);
		// requestWindowFeature must run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_tips_loading);
		// The transparent window background lets only the layout's own drawing show, without the
		// default dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// A touch outside the dialog does not dismiss it; the back key still can, because the
		// dialog stays cancelable.
		setCanceledOnTouchOutside(false);
		mTvMsg = (TextView) findViewById(R.id.tips_loading_msg);
		mTvMsg.setText(text);
	}

	public void setText(String text) {
		mTvMsg.setText(text);
	}
}
