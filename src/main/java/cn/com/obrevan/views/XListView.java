package cn.com.obrevan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.obrevan.R;
import cn.com.obrevan.views.swipe.SwipeMenuListView;

/**
 * List that loads its next page when its end is reached (or its footer is tapped). The footer shows
 * the normal text while more pages may come, a spinner with the ready text while a page loads, and
 * the end text once a page comes back short. Pull-to-refresh is left to the SwipeRefreshLayout
 * around it.
 */
public class XListView extends SwipeMenuListView {

	/** items in a full page; a shorter page is the last one */
	private static final int PAGE_SIZE = 20;

	private IXListViewListener mListener;
	private OnScrollListener mScrollListener;
	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private boolean mFooterAdded;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mHasMore = true;
	private String mNormalText = "查看更多";
	private String mReadyText = "加载中...";

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFooterView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setVisibility(View.GONE);
		mFooterContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		super.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mScrollListener != null) {
					mScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mScrollListener != null) {
					mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - getFooterViewsCount()) {
					startLoadMore();
				}
			}
		});
	}

	/**
	 * The screen's listener is kept and called from the list's own one.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		mScrollListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * @param normal shown while more pages may come
	 * @param ready shown beside the spinner while a page loads
	 */
	public void setFooterText(String normal, String ready) {
		mNormalText = normal;
		mReadyText = ready;
		if (mPullLoading) {
			mFooterHint.setText(ready);
		} else if (mHasMore) {
			mFooterHint.setText(normal);
		}
	}

	/**
	 * Ends the loading of a page.
	 *
	 * @param page the page that was loaded
	 * @param count the items the page held; fewer than a full page means no more pages
	 * @param endText shown in the footer when there are no more pages
	 */
	public void onLoadFinish(int page, int count, String endText) {
		mPullLoading = false;
		mHasMore = count >= PAGE_SIZE;
		showFooter(false, mHasMore ? mNormalText : endText);
	}

	/**
	 * Ends any loading and shows the text (e.g. an error) in the footer.
	 */
	public void setFootHintText(String text) {
		mPullLoading = false;
		showFooter(false, text);
	}

	private void showFooter(boolean loading, String text) {
		mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFooterHint.setText(text);
	}

	/** the rows of the screen's adapter, without headers and footer */
	private int getDataCount() {
		ListAdapter adapter = getAdapter();
		return adapter == null ? 0 : adapter.getCount() - getHeaderViewsCount() - getFooterViewsCount();
	}

	/**
	 * Asks the listener for the next page once, when loading is on, no page is loading, more may
	 * come and a first page is already shown.
	 */
	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading || !mHasMore || mListener == null || getDataCount() == 0) {
			return;
		}
		mPullLoading = true;
		// posted: onScroll is also called from inside the list's layout pass
		post(new Runnable() {

			@Override
			public void run() {
				if (mPullLoading) {
					showFooter(true, mReadyText);
					mListener.onLoadMore();
				}
			}
		});
	}

	public interface IXListViewListener {
		void onLoadMore();
	}
}
