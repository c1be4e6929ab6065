package cn.com.obrevan.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.obrevan.R;

/**
 * Title bar of the screens: a left button (text and optional icon), a title, a right icon button
 * and a bottom line.
 */
public class ActionBar extends LinearLayout {

	private TextView mLeftButton;
	private TextView mTitle;
	private ImageView mRightButton;
	private View mBottomLine;
	private boolean mDark;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.action_bar_layout, this, true);
		mLeftButton = (TextView) findViewById(R.id.leftActionButton);
		mTitle = (TextView) findViewById(R.id.actionBarTitle);
		mRightButton = (ImageView) findViewById(R.id.rightActionButton);
		mBottomLine = findViewById(R.id.actionBarBottomLine);
	}

	/**
	 * Sets the bar colour; the texts turn white on a dark colour and dark grey on a light one.
	 */
	public void setBgView(int colorRes) {
		int color = getResources().getColor(colorRes);
		setBackgroundColor(color);
		int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
		mDark = brightness < 160;
		int textColor = mDark ? Color.WHITE : Color.parseColor("#333333");
		mLeftButton.setTextColor(textColor);
		mTitle.setTextColor(textColor);
	}

	public void setBgView(int colorRes, int bottomLineVisibility) {
		setBgView(colorRes);
		mBottomLine.setVisibility(bottomLineVisibility);
	}

	/**
	 * @param iconRes 0 for no icon, or for the back art (white on a dark bar) when there is a listener
	 */
	public void setLeftActionButton(String text, int iconRes, OnClickListener listener) {
		if (iconRes == 0 && listener != null) {
			iconRes = mDark ? R.drawable.home_btn_back_white : R.drawable.home_btn_back;
		}
		mLeftButton.setText(text);
		mLeftButton.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
		mLeftButton.setOnClickListener(listener);
	}

	/**
	 * @param iconRes 0 hides the button
	 */
	public void setRightActionButton(int iconRes, OnClickListener listener) {
		if (iconRes == 0) {
			mRightButton.setVisibility(View.GONE);
			mRightButton.setOnClickListener(null);
		} else {
			mRightButton.setImageResource(iconRes);
			mRightButton.setVisibility(View.VISIBLE);
			mRightButton.setOnClickListener(listener);
		}
	}
}
