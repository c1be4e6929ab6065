package cn.com.obrevan.views.swipe;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items shown at the right of a swiped row, left to right.
 */
public class SwipeMenu {

	private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public SwipeMenu(Context context) {
		// the context is not needed: the list builds the views with its own
	}

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
