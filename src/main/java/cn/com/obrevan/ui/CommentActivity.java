/*
 * Shows one comment with its replies in a paged, pull-to-refresh list, and lets the user reply,
 * praise or unpraise it, report it, or share it. getCommentList fetches a page for the comment id
 * taken from the intent. Its callback refills the header from the returned comment and then
 * replaces or extends the reply rows. The page field steers that flow: 1 shows a loading dialog
 * and replaces the rows, 0 marks a swipe refresh that is turned into 1 without the dialog, and
 * higher values append. The reply target fields pid, userName and postUid are shared by the
 * header, row clicks and sendComment.
 */
package cn.com.obrevan.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.obrevan.R;
import cn.com.obrevan.apdater.CommentDetailAapter;
import cn.com.obrevan.api.ApiHomeUtils;
import cn.com.obrevan.commons.AppManager;
import cn.com.obrevan.entity.Comment;
import cn.com.obrevan.entity.CommentDetail;
import cn.com.obrevan.entity.ParseModel;
import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.service.interfaces.IConstants;
import cn.com.obrevan.ui.base.BaseActivity;
import cn.com.obrevan.utils.DeviceInfo;
import cn.com.obrevan.utils.HttpConnectionUtil;
import cn.com.obrevan.utils.JsonUtils;
import cn.com.obrevan.utils.ShareUtil;
import cn.com.obrevan.utils.StringUtils;
import cn.com.obrevan.utils.ToastUtils;
import cn.com.obrevan.views.ActionBar;
import cn.com.obrevan.views.LoadingDialog;
import cn.com.obrevan.views.MyTextView;
import cn.com.obrevan.views.XListView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CommentActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener ,XListView.IXListViewListener,IConstants{
	private ActionBar mActionBar;
	/**
	 * Comment id from the intent extra "id". It is sent to the list, praise and report requests,
	 * it is the default reply parent, and it is the second half of the share key.
	 */
	private String id;
	private Button mBtnComment;
    private XListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CommentDetailAapter mCommentAdapter;
    private List<Comment> mCommentData;
    private EditText mEtComment;
    private LoadingDialog loadingDialog;
    
    TextView mTvCommentDate;
    TextView mTvCommentName;
    TextView mTvEssence;
    TextView mTvContent;
    TextView mTvCommentCount;
    TextView mTvCommentPraiseCount;
    ImageView mIvCommentMessage;
    ImageView mIvParise;
    ImageView mIvDown;
    /**
     * Starts from the intent extra "isPraise" and is changed by updatePraiseCount;
     * setHeaderInfoData applies it to the praise icon after every successful load.
     */
    private boolean isPraise;
    /**
     * Header comment returned by the server, replaced on every successful load and null until the
     * first one.
     */
    private Comment mComment;
    
    private ImageView mTopView;
    private Voice voice;
    
    ShareUtil shareUtil;
	PopupWindow popupWindow;
	View headerView;
	
	View mShareWeixinFriend;
	View mShareWeixinCircle;
	View mShareQQFriend;
	View mShareQQZone;
	View mShareTX_ON;
	View mShareSina;
	private int page = 1;//第一页开始
	private String order = "1";//默认1是赞多，3是最新
	
	/**
	 * Each share button passes its own channel number to ShareUtil.share, with the key "<voice
	 * id>_<comment id>" and the voice title; the popup is dismissed after any click.
	 */
	View.OnClickListener onShareClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
        	switch (v.getId()) {
        	case R.id.share_weixin_wechat:// 微信 
        		shareUtil.share(0, "" + voice.getId() + "_"+ id, voice.getTitle());
        		break;
        	case R.id.share_weixin_circle:// 微信朋友圈   
        		shareUtil.share(1, "" + voice.getId() + "_"+ id, voice.getTitle());
        		break;
        	
        	case R.id.share_qq_friend:// qq
        		shareUtil.share(3, "" + voice.getId() + "_"+ id, voice.getTitle());
        		break;
        	case R.id.share_qq_zone://qqzone
        		shareUtil.share(4, "" + voice.getId() + "_"+ id, voice.getTitle());
        		break;
  
        	case R.id.share_tx_on://腾讯微博
        		shareUtil.share(6, "" + voice.getId() + "_"+ id, voice.getTitle());
        		break;
        	case R.id.share_sina://新浪微博
        		shareUtil.share(5, "" + voice.getId() + "_"+ id, voice.getTitle());
        		break;	
        	}
        	if (popupWindow != null && popupWindow.isShowing()) {
        		popupWindow.dismiss();
        	}
    	}
    };
    
	View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.send_comment:
				sendComment();
				break;
			case R.id.comment_down:
				showReportDialog(v,id);
				break;
			case R.id.comment_message:
				sendCommentByComment(mComment.getId(),mComment.getUserName(),mComment.getUid());
				break;
			case R.id.comment_praise:
				// The icon's selected state decides between unpraise and praise; setHeaderInfoData
				// and updatePraiseCount keep it in step with isPraise.
				if(mIvParise.isSelected()){
					delPraise(id);
				}else{
					praise(id);
				}
				
				break;
			case R.id.btn_essence:
				// The label text doubles as the sort state: showing "最新" switches to order "1",
				// anything else switches to "3". Resetting page to 1 makes the reload show the
				// dialog and replace the rows.
				if(mTvEssence.getText().equals("最新")){
					mTvEssence.setText("赞多");
					order = "1";
				}else{
					order = "3";//最新
					mTvEssence.setText("最新");
				}
				page = 1;
				getCommentList(id);
				break;
			}
		}		 
	};
	
	@Override
	public void initView() {
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mActionBar.setBgView(R.color.app_bg_color2);
		mActionBar.setLeftActionButton("评论详情", R.drawable.home_btn_back_white, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppManager.getAppManager().finishActivity(CommentActivity.this);
			}
		});
		
		mActionBar.setRightActionButton(R.drawable.home_more_white, new View.OnClickListener() {// 分享
			@Override
			public void onClick(View v) {
				showShareWindow(v);
			}
		});
		mBtnComment = (Button) findViewById(R.id.send_comment);
		mTopView = (ImageView) findViewById(R.id.top);
		mEtComment = (EditText) findViewById(R.id.comment_content);
		mListView = (XListView) findViewById(R.id.listView);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// On older platform versions a ListView accepts header views only before it has an
		// adapter; onCreate sets the adapter.
		getListViewHeader();
		// 设置可见区域的颜色
		mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		// 设置刷新监听器
		mSwipeRefreshLayout.setEnabled(true);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		// Enables the pull-up footer so onLoadMore is called.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setFooterText("分享感受","用生命感动生命");
		mListView.setFooterDividersEnabled(false);
	}

	private void getListViewHeader() {
		headerView = LayoutInflater.from(mContext).inflate(R.layout.comment_detail_header_item, null);
		mTvCommentDate = (TextView)headerView.findViewById(R.id.comment_date);
		mTvCommentName = (TextView)headerView.findViewById(R.id.comment_name);
		mTvEssence = (TextView)headerView.findViewById(R.id.btn_essence);
		mTvContent = (MyTextView)headerView.findViewById(R.id.content);
		mTvCommentPraiseCount = (TextView)headerView.findViewById(R.id.comment_praise_count);
		mIvParise = (ImageView)headerView.findViewById(R.id.comment_praise);
		mIvCommentMessage =  (ImageView)headerView.findViewById(R.id.comment_message);
		mIvDown =  (ImageView)headerView.findViewById(R.id.comment_down); 
		mTvCommentCount = (TextView)headerView.findViewById(R.id.comment_count);
		// The header is added as non-selectable and takes list position 0, which shifts every
		// reply row by one position.
		mListView.addHeaderView(headerView, null, false);
	}  
	
	/**
	 * Does nothing until a load has set mComment.
	 */
	private void setHeaderInfoData(){
		if(null != mComment){
			mTvCommentName.setText(mComment.getUserName());
			mTvContent.setText(mComment.getContent());
			mTvCommentDate.setText(mComment.getDateTime());
			// A praise count of "0" hides the label and any other shows it. The text is set either
			// way, because updatePraiseCount reads the count back from it.
			if("0".equals(mComment.getPraise_count())){
				mTvCommentPraiseCount.setVisibility(View.INVISIBLE);
			}else{
				mTvCommentPraiseCount.setVisibility(View.VISIBLE);
			}
			mTvCommentPraiseCount.setText(mComment.getPraise_count());
			mTvCommentCount.setText("全部回复("+mComment.getComment_count()+")");
			mIvParise.setSelected(isPraise);
			// On a first page the reply target is set to the header comment itself;
			// sendCommentByComment overrides it when a specific reply is chosen, and a load-more
			// keeps that choice.
			if (page == 1) {
				userName = mComment.getUserName();
				pid = id;
				postUid = mComment.getUid();
				mEtComment.setHint(StringUtils.isEmpty(mComment.getUserName())?"分享此刻的感受":"@"+mComment.getUserName());
			}
		}
	}

	@Override
	public void initListener() {
		mIvParise.setOnClickListener(onClickListener);
		
		mIvCommentMessage.setOnClickListener(onClickListener);
		
		mBtnComment.setOnClickListener(onClickListener);
		
		mIvDown.setOnClickListener(onClickListener);
		
		mTvEssence.setOnClickListener(onClickListener);
		
		// Fades the back-to-top button: while the first visible item is 0, each scroll callback
		// starts a fade-out that ends in GONE. Otherwise a fade-in starts, and it makes the button
		// VISIBLE when it begins.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {//列表滚动时淡入/淡出回到顶部的按钮
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem == 0) {
					ObjectAnimator animation = ObjectAnimator.ofFloat(mTopView, "alpha", 1.0f, 0.0f);
					animation.setDuration(500);
					animation.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animator) {

						}
						@Override
						public void onAnimationEnd(Animator animator) {
							mTopView.setVisibility(View.GONE);
						}
						@Override
						public void onAnimationCancel(Animator animator) {

						}
						@Override
						public void onAnimationRepeat(Animator animator) {

						}
					});
					animation.start();
				} else {
					// Only a hidden button fades in, so repeated scroll callbacks do not restart
					// the animation.
					if (mTopView.getVisibility() == View.GONE) {
						ObjectAnimator animation = ObjectAnimator.ofFloat(mTopView, "alpha", 0f, 1.0f);
						animation.setDuration(500);
						animation.addListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animator) {
								mTopView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationEnd(Animator animator) {
							}

							@Override
							public void onAnimationCancel(Animator animator) {

							}

							@Override
							public void onAnimationRepeat(Animator animator) {

							}
						});
						animation.start();
					}
				}
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts 1 for the header row. The row's pid, not its id, becomes the reply
				// parent.
				Comment comment = mCommentData.get(position-1);
				sendCommentByComment(comment.getPid(),comment.getUserName(),comment.getUid());
			}
		});
		
		mTopView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Positions below 7 scroll smoothly; farther positions jump straight to the top.
				if (mListView.getFirstVisiblePosition() < 7) {
					mListView.smoothScrollToPosition(0);
				} else {
					mListView.setSelection(0);
				}
			}
		});
		
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.comment);
		super.onCreate(savedInstanceState);
		id = getIntent().getStringExtra("id");
		isPraise = getIntent().getBooleanExtra("isPraise", false);
		voice = (Voice) getIntent().getSerializableExtra("voice");
		mCommentData = new ArrayList<Comment>();
		// The adapter wraps mCommentData itself, so every change to that list is followed by
		// notifyDataSetChanged.
		mCommentAdapter = new CommentDetailAapter(mContext,mCommentData);
		mListView.setAdapter(mCommentAdapter);
		getCommentList(id);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}
	
	@Override
	public void onRefresh() {
		// Page 0 tells getCommentList to skip the loading dialog, since the swipe indicator
		// already shows progress, and still load the first page.
		page = 0;
		getCommentList(id);
	}
	
	@Override
	public void onLoadMore() {
		// The counter is raised before the request; the failure branch in getCommentList lowers it
		// again.
		page ++;
		getCommentList(id);
	}
	
	public void getCommentList(String id) {
		// Only page 1 shows the dialog. Page 0 becomes 1 here, so the request and the callback
		// both see page 1 and the rows are replaced.
		if(page == 1){
			if(loadingDialog == null){
				loadingDialog = new LoadingDialog(mContext);
			}
			loadingDialog.show();
		}else if(page == 0){
			page = 1;
		}
		// Page is sent as a string together with the current sort order.
		ApiHomeUtils.getRowComment(mContext,id,String.valueOf(page),order,new HttpConnectionUtil.RequestCallback() {
			@Override
			public void execute(ParseModel parseModel) {
				// Any response stops the swipe indicator and cancels the dialog. The dialog is
				// also dropped, so the next first-page load creates a new one.
				mSwipeRefreshLayout.setRefreshing(false);
				if(loadingDialog !=null && loadingDialog.isShowing()){
					loadingDialog.cancel();
					loadingDialog = null;
				}
				if ("true".equals(parseModel.getStatus())) {
					CommentDetail commentDetail = JsonUtils.fromJson(parseModel.getList().toString(), CommentDetail.class);
					List<Comment> comments = commentDetail.getList();
					// A first page replaces the rows; later pages append to them.
					if (page == 1) {
						mCommentData.clear();
						mListView.setVisibility(View.VISIBLE);
					}
					// The header is rebuilt from every page's data, so counts refresh on load-more
					// too; setHeaderInfoData resets the reply target only on page 1.
					mComment = commentDetail.getData();
					setHeaderInfoData();
					if (!(comments == null || comments.isEmpty())) {
						mCommentData.addAll(comments);
						// The writer name is handed to the adapter only when the page has rows.
						mCommentAdapter.setWriterName(commentDetail.getData().getUserName());
					}
					// Reports the page and its row count to the list footer; a missing row list
					// counts as 0.
					mListView.onLoadFinish(page, comments != null ? comments.size() : 0,"加载完毕");
					mCommentAdapter.notifyDataSetChanged();
				} else {
					// A failed first page empties the rows and shows the server error in the
					// footer.
					if (page == 1) {
						mCommentData.clear();
						mCommentAdapter.notifyDataSetChanged();
						mListView.setFootHintText(parseModel.getError());
					} else {
						// When a later page fails, the list is told it is page 1 with no items so
						// the footer stops loading, and the page counter is rolled back so the
						// failed page is asked for again.
						page--;
						mListView.onLoadFinish(1, 0,"");
						ToastUtils.showToast(mContext, parseModel.getError());//只是提示
					}
				}
			}
		});
	}
	
	private void showShareWindow(View parent) {
	   // A new ShareUtil is made on every open, while the popup and its button listeners are built
	   // once and reused.
	   shareUtil = new ShareUtil(mContext);
	   if (popupWindow == null) {
		   View view = LayoutInflater.from(mContext).inflate(R.layout.share_layout, null);
		   // The popup is 180 dp wide and as tall as its content.
		   popupWindow = new PopupWindow(view, DeviceInfo.dp2px(mContext,180),LayoutParams.WRAP_CONTENT );
		   mShareWeixinFriend = view.findViewById(R.id.share_weixin_wechat);
		   mShareWeixinCircle = view.findViewById(R.id.share_weixin_circle);
		   mShareQQFriend = view.findViewById(R.id.share_qq_friend);
		   mShareQQZone = view.findViewById(R.id.share_qq_zone);
		   mShareTX_ON = view.findViewById(R.id.share_tx_on);
		   mShareSina = view.findViewById(R.id.share_sina);
			
		   mShareWeixinFriend.setOnClickListener(onShareClickListener);
		   mShareWeixinCircle.setOnClickListener(onShareClickListener);
		   mShareQQFriend.setOnClickListener(onShareClickListener);
		   mShareQQZone.setOnClickListener(onShareClickListener);
		   mShareTX_ON.setOnClickListener(onShareClickListener);
		   mShareSina.setOnClickListener(onShareClickListener);
		}
	   popupWindow.setFocusable(true);
	   popupWindow.setOutsideTouchable(true);
	   // A background drawable lets taps outside the popup dismiss it, together with the focusable
	   // and outside-touchable flags.
	   popupWindow.setBackgroundDrawable(new BitmapDrawable());
	   popupWindow.showAsDropDown(parent);
	}
	
	private void praise(String id) {
		// Success raises the count by one; failure shows the server error.
		ApiHomeUtils.setPraise(mContext,id,"2",new HttpConnectionUtil.RequestCallback() {
			@Override
			public void execute(ParseModel parseModel) {
				if ("true".equals(parseModel.getStatus())) {
					ToastUtils.showToast(mContext, "点赞成功");
					updatePraiseCount(true);
				} else {
					ToastUtils.showToast(mContext, parseModel.getError());
				}
			}
		});
	}
	
	private void delPraise(String id) {
		ApiHomeUtils.delPraise(mContext,id,"2",new HttpConnectionUtil.RequestCallback() {
			@Override
			public void execute(ParseModel parseModel) {
				if ("true".equals(parseModel.getStatus())) {
					ToastUtils.showToast(mContext, "取消点赞");
					updatePraiseCount(false);
				} else {
					// Failure shows fixed text rather than the server error.
					ToastUtils.showToast(mContext, "取消失败");
				}
			}
		});
	}
	
	/**
	 * Example: a label of "3" becomes "4" after a praise. Unpraising from "1" gives "0" and hides
	 * the label, and from "0" it stays at 0. The result is written to both the label and mComment.
	 */
	private void updatePraiseCount(boolean isPraise){
		mIvParise.setSelected(isPraise);
		// kept for setHeaderInfoData, which shows it again after every reload
		this.isPraise = isPraise;
		mComment.setMePraise(isPraise);
		// The count is read back from the label (setHeaderInfoData keeps it set), so it must hold
		// a plain integer; an empty label is treated as 0.
		String countStr = mTvCommentPraiseCount.getText().toString();
		int count = 0;
	    if(!StringUtils.isEmpty(countStr)){
	    	count = Integer.valueOf(countStr);
	    }
	    if(isPraise){
	    	count ++;
	    }else{
	    	if(count <= 0){
	    		count = 0;
	    	}else{
	    		count --;
	    	}
	    }
	    
		if (count <= 0) {
			mTvCommentPraiseCount.setVisibility(View.INVISIBLE);
		} else {
			mTvCommentPraiseCount.setVisibility(View.VISIBLE);
		}
	    
	    mTvCommentPraiseCount.setText(String.valueOf(count));
	    mComment.setPraise_count(String.valueOf(count));
	}
	
	
	/**
	 * Current reply target: the parent id, the user named in the hint, and that user's uid. pid
	 * starts as "0" until a header load or a reply choice sets it.
	 */
	private String pid = "0";
	private String userName = "";
	private String postUid = "";
	
	public void sendCommentByComment(String pid,String userName,String postUid){
		this.pid = pid;
		this.userName = userName;
		this.postUid = postUid;
		showCommentSend(true);
	}
	
	/**
	 * Content is trimmed first, so input made only of spaces counts as empty and is not sent.
	 */
	public void sendComment() {
		String content = mEtComment.getText().toString().trim();
		if(StringUtils.isEmpty(content)){
			ToastUtils.showToast(mContext, "输入你的评论吧");
		}else{
			// The dialog is reused with new text if one already exists.
			if(loadingDialog == null){
				loadingDialog = new LoadingDialog(mContext,"提交评论中...");
			}else{
				loadingDialog.setText("提交评论中...");
			}
			loadingDialog.show();
			ApiHomeUtils.setComment(mContext,voice.getId(),pid,content,postUid,new HttpConnectionUtil.RequestCallback() {
				@Override
				public void execute(ParseModel parseModel) {
					// The dialog is cancelled but kept, so the next submission reuses it.
					if(loadingDialog !=null && loadingDialog.isShowing()){
						loadingDialog.cancel();
					}
					if ("true".equals(parseModel.getStatus())) {
						ToastUtils.showToast(mContext, "评论成功");
						// Page 0 reloads the first page without the dialog.
						page = 0;
						getCommentList(id);
						showCommentSend(false);
						mEtComment.setText("");
						// Resets the target to the header comment, using the mComment held before
						// the reload returns.
						pid = id;
						userName = mComment.getUserName();
						postUid = mComment.getUid();
					} else {
						ToastUtils.showToast(mContext, parseModel.getError());
					}
				}
			});
		}
	}
	
	private void showCommentSend(boolean isShowSendComment){
		if(isShowSendComment){
			showInputMethod(mEtComment);
			mEtComment.setHint(StringUtils.isEmpty(userName)?"分享此刻的感受":"@"+userName);
		}else{
			hideInputMethod();
		}
	}
	
	 /**
	  * A new report popup is built on each call. Its single item opens ReportActivity with the
	  * given id and then closes the popup.
	  */
	 private void showReportDialog(View v,final String id) {
	        View view = LayoutInflater.from(mContext).inflate(R.layout.report_dialog, null);
	        final PopupWindow popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        View tvReport = view.findViewById(R.id.report_view);
	        tvReport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,ReportActivity.class);
					intent.putExtra("id", id);
					mContext.startActivity(intent);
					popupWindow.dismiss();
				}
			});
	        popupWindow.setFocusable(true);
	        popupWindow.setOutsideTouchable(true);
	        popupWindow.setBackgroundDrawable(new BitmapDrawable());
	        // Shown 25 dp left of the anchor and 5 px below it.
	        popupWindow.showAsDropDown(v,-DeviceInfo.dp2px(mContext, 25), 5);
	 }
	 
	 
}
