package cn.com.obrevan.views.swipe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * One button of a SwipeMenu.
 */
public class SwipeMenuItem {

	private Drawable mBackground;
	private int mWidth;
	private String mTitle;
	private int mTitleSize = 16;
	private int mTitleColor = Color.WHITE;

	public SwipeMenuItem(Context context) {
		// the context is not needed: the list builds the views with its own
	}

	public Drawable getBackground() {
		return mBackground;
	}

	public void setBackground(Drawable background) {
		mBackground = background;
	}

	public int getWidth() {
		return mWidth;
	}

	/**
	 * @param width in px; 0 fits the title
	 */
	public void setWidth(int width) {
		mWidth = width;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public int getTitleSize() {
		return mTitleSize;
	}

	/**
	 * @param titleSize in sp
	 */
	public void setTitleSize(int titleSize) {
		mTitleSize = titleSize;
	}

	public int getTitleColor() {
		return mTitleColor;
	}

	public void setTitleColor(int titleColor) {
		mTitleColor = titleColor;
	}
}
