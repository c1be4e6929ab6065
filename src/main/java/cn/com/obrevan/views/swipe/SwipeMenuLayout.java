/*
 * Turns each SwipeMenuItem into a TextView in a horizontal strip, measures the content at the
 * row's full width and the strip at the content's height, and lays the strip just past the right
 * edge. Opening, closing and partial swipes are all horizontal scrollTo calls on this layout,
 * which is why isOpen reads getScrollX. Item taps go back to the owning SwipeMenuListView with
 * this row and the item's index. The content view can be swapped for another while the menu strip
 * stays.
 */
package cn.com.obrevan.views.swipe;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row of SwipeMenuListView: the adapter's view, full width, with the menu laid out to its right.
 * Scrolling the row to the left by up to the menu's width reveals the menu.
 */
class SwipeMenuLayout extends ViewGroup {

	private View mContentView;
	private LinearLayout mMenuView;
	private SwipeMenu mMenu;
	private int mPosition;

	SwipeMenuLayout(Context context, View contentView, SwipeMenu menu, final SwipeMenuListView listView) {
		super(context);
		mMenu = menu;
		mMenuView = new LinearLayout(context);
		mMenuView.setOrientation(LinearLayout.HORIZONTAL);
		List<SwipeMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			SwipeMenuItem item = items.get(i);
			TextView itemView = new TextView(context);
			itemView.setGravity(Gravity.CENTER);
			itemView.setText(item.getTitle());
			itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
			itemView.setTextColor(item.getTitleColor());
			itemView.setBackgroundDrawable(item.getBackground());
			// The index is copied so each click listener reports its own item's index, not the
			// loop's final value.
			final int index = i;
			itemView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listView.onMenuItemClick(SwipeMenuLayout.this, index);
				}
			});
			// A width of 0 or less wraps the title, so the item is only as wide as its text.
			int width = item.getWidth() > 0 ? item.getWidth() : LinearLayout.LayoutParams.WRAP_CONTENT;
			mMenuView.addView(itemView, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		addView(mMenuView);
		setContentView(contentView);
	}

	View getContentView() {
		return mContentView;
	}

	void setContentView(View contentView) {
		// A row handed the view it already holds keeps it without a remove and re-add.
		if (contentView == mContentView) {
			return;
		}
		if (mContentView != null) {
			removeView(mContentView);
		}
		mContentView = contentView;
		// The content is inserted at index 0 so the menu strip stays the last child.
		addView(contentView, 0);
	}

	SwipeMenu getMenu() {
		return mMenu;
	}

	/** The row's position in the wrapped adapter (headers not counted). */
	int getPosition() {
		return mPosition;
	}

	void setPosition(int position) {
		mPosition = position;
	}

	/**
	 * This width is valid only after a measure pass; before the first pass it is 0, so open and
	 * swipeTo then stay at scroll 0.
	 */
	int getMenuWidth() {
		return mMenuView.getMeasuredWidth();
	}

	boolean isOpen() {
		return getScrollX() > 0;
	}

	/** Shows the part of the menu that is offset px wide (clamped to the menu). */
	void swipeTo(int offset) {
		// Example: with a 300 px menu, an offset of 450 clamps to 300 and -20 clamps to 0.
		scrollTo(Math.max(0, Math.min(offset, getMenuWidth())), 0);
	}

	void open() {
		scrollTo(getMenuWidth(), 0);
	}

	void close() {
		scrollTo(0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		LayoutParams lp = mContentView.getLayoutParams();
		// Content with no layout params, or with MATCH_PARENT, takes its height from the parent's
		// spec through getChildMeasureSpec; a fixed height is kept.
		int contentHeight = lp == null ? LayoutParams.WRAP_CONTENT : lp.height;
		mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				getChildMeasureSpec(heightMeasureSpec, 0, contentHeight));
		int height = mContentView.getMeasuredHeight();
		// The strip takes whatever width its items need but must match the content's height, so
		// each item fills the row vertically.
		mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		mContentView.layout(0, 0, width, height);
		mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), height);
		// If the menu became narrower while open, the scroll is pulled back to the new width so no
		// blank gap shows past it.
		if (getScrollX() > getMenuWidth()) {
			open();
		}
	}
}
