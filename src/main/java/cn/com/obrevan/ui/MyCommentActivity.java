/*
 * Shows a paged list of replies to the current user, loaded through ApiHomeUtils.getreply into
 * mCommentData, which backs mCommentAdapter. Swipe-to-refresh and the XListView's load-more both
 * call getCommentList, and the shared page field tells it whether to show a blocking dialog,
 * replace the rows or append to them. The response callback stops the refresh spinner, drops the
 * dialog, updates the data, and tells the list how many rows came back. A floating top button
 * fades out while the first row is visible and fades back in once the list scrolls past it.
 */
package cn.com.obrevan.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import cn.com.obrevan.R;
import cn.com.obrevan.apdater.MyCommentAapter;
import cn.com.obrevan.api.ApiHomeUtils;
import cn.com.obrevan.commons.AppManager;
import cn.com.obrevan.entity.ParseModel;
import cn.com.obrevan.entity.Reply;
import cn.com.obrevan.service.interfaces.IConstants;
import cn.com.obrevan.ui.base.BaseActivity;
import cn.com.obrevan.utils.HttpConnectionUtil;
import cn.com.obrevan.utils.JsonUtils;
import cn.com.obrevan.utils.ToastUtils;
import cn.com.obrevan.views.ActionBar;
import cn.com.obrevan.views.LoadingDialog;
import cn.com.obrevan.views.XListView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MyCommentActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, XListView.IXListViewListener, IConstants {

	private ActionBar mActionBar;
	
	private ImageView mTopView;
	
	private XListView mListView;
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	
	private List<Reply> mCommentData;
	
	private MyCommentAapter mCommentAdapter;
	
	/**
	 * Page number for the next request: 1 means a first-page load with the loading dialog, and 0
	 * is a short-lived marker set by onRefresh that getCommentList turns back into 1.
	 */
	private int page = 1;
	
	private LoadingDialog loadingDialog;
	
	@Override
	public void initView() {
		
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mActionBar.setBgView(R.color.app_bg_color);
		mActionBar.setLeftActionButton("评论我的", R.drawable.home_btn_back, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			   AppManager.getAppManager().finishActivity(MyCommentActivity.this);
			}
		});
		mActionBar.setRightActionButton(0, null);
		
		mTopView = (ImageView) findViewById(R.id.top);
		
		mListView = (XListView) findViewById(R.id.listView);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container); 
		
		mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);
		mSwipeRefreshLayout.setEnabled(true);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		// Turns on the load-more footer, whose trigger reaches onLoadMore through the listener set
		// next.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setFooterText("分享感受","用生命感动生命");
		mListView.setFooterDividersEnabled(false);
	}

	@Override
	public void initListener() {
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				//判断顶部按钮是否显示
				if(firstVisibleItem == 0){
					// While the first row is visible, each scroll callback starts a 500 ms fade to
					// alpha 0 and sets the button to GONE when it ends, which removes it from
					// layout and from taps.
					ObjectAnimator animation = ObjectAnimator.ofFloat(mTopView, "alpha", 1f, 0f);
					animation.setDuration(500);
					animation.addListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							mTopView.setVisibility(View.GONE);
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
							
						}
					});
					animation.start();
					
				}else{
					// A fade-in only starts from the GONE state, and the button becomes VISIBLE
					// when that fade starts.
					if(mTopView.getVisibility() == View.GONE){
						ObjectAnimator animation = ObjectAnimator.ofFloat(mTopView, "alpha", 0f, 1f);
						animation.setDuration(500);
						animation.addListener(new Animator.AnimatorListener() {
							
							@Override
							public void onAnimationStart(Animator animation) {
								mTopView.setVisibility(View.VISIBLE);
							}
							
							@Override
							public void onAnimationRepeat(Animator animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animator animation) {
							}
							
							@Override
							public void onAnimationCancel(Animator animation) {
								
							}
						});
						animation.start();
					}
				}
			
			}
		});
		
		mTopView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Near the top, the list animates back smoothly; farther down it jumps straight
				// there. For example, from position 3 it scrolls smoothly, but from position 40 it
				// uses setSelection and skips animating through 40 rows.
				if(mListView.getFirstVisiblePosition() < 7){
					mListView.smoothScrollToPosition(0);
				}else{
					mListView.setSelection(0);
				}
			}
		});
		
		
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			default:
				break;
			}

		}
	};
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, and mListView is used right afterwards without
		// being looked up here, so the views must already be bound when super.onCreate returns.
		setContentView(R.layout.my_comment);
		super.onCreate(savedInstanceState);

		mCommentData = new ArrayList<Reply>();
		mCommentAdapter = new MyCommentAapter(mContext, mCommentData);
		
		mListView.setAdapter(mCommentAdapter);
		
		// page starts at 1, so this first load shows the loading dialog.
		getCommentList();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog left open by a request still running when the screen closes.
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}

	
	@Override
	public void onRefresh() {
		// Using 0 rather than 1 skips the loading dialog, because the swipe spinner is already
		// showing. getCommentList then resets it to 1 before the request, so the reply still
		// replaces the old rows.
		this.page = 0;
		getCommentList();
	}

	@Override
	public void onLoadMore() {
		// The counter moves before the request; if that page fails, the callback steps it back so
		// the same page is asked for again.
		this.page++;
		getCommentList();
	}
	
	
	public void getCommentList(){
		if(page == 1){
			// The dialog is created only when none is held, because the callback drops it after
			// each load.
			if(loadingDialog == null){
				loadingDialog = new LoadingDialog(mContext);
			}
			loadingDialog.show();
		}else if(page == 0){
			page = 1;
		}
		ApiHomeUtils.getreply(mContext, String.valueOf(page), new HttpConnectionUtil.RequestCallback() {
			
			@Override
			public void execute(ParseModel parseModel) {
				
				// The spinner is stopped on success and failure alike, whichever path started the
				// request.
				mSwipeRefreshLayout.setRefreshing(false);
				
				if(loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.cancel();
					// Dropping the reference makes the next first-page load build a new dialog.
					loadingDialog = null;
				}
				
				if("true".equals(parseModel.getStatus())){
					// The data field is serialised back to a string and parsed as a list of Reply;
					// the result may be null, which the code below allows for.
					List<Reply> list = JsonUtils.fromJson(parseModel.getData().toString(), new TypeToken<List<Reply>>() {
					});
					
					// A first page, including one started by a refresh, replaces the rows; later
					// pages append.
					if(page == 1){
						mCommentData.clear();
						
						mListView.setVisibility(View.VISIBLE);
					}
					
					
					if(list != null && !list.isEmpty()){
						mCommentData.addAll(list);
					}
					// The list receives the current page and the number of rows that arrived, 0
					// when parsing gave null, along with the text shown when loading is finished.
					mListView.onLoadFinish(page,list != null ? list.size() : 0,"加载完毕");
					mCommentAdapter.notifyDataSetChanged();
					
				}else{
					ToastUtils.showToast(mContext, parseModel.getError());
					
					// When the first page fails, the list is emptied and the footer shows the
					// error text. When a later page fails, the footer's loading state is closed
					// and the page counter rolled back, so that page is asked for again.
					if(page == 1){
						mCommentData.clear();
						mCommentAdapter.notifyDataSetChanged();
						mListView.setFootHintText(parseModel.getError());
					}else{
						page--;
						mListView.onLoadFinish(1,0,"");
					}
					
					
				}
			}
		});
	}
	
}
