/*
 * Home screen that shows paged audio items fetched with ApiHomeUtils.getList. The page field
 * steers getVoiceList: 1 is a first load with a loading dialog, 0 is a pull-to-refresh that
 * becomes page 1, and higher values from load-more append. Each result is marked as downloaded or
 * played before it goes into mData, which HomeAapter displays. Scrolling fades a back-to-top
 * button out and in.
 */
package cn.com.obrevan.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import cn.com.obrevan.R;
import cn.com.obrevan.apdater.HomeAapter;
import cn.com.obrevan.api.ApiHomeUtils;
import cn.com.obrevan.entity.ParseModel;
import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.service.interfaces.IConstants;
import cn.com.obrevan.ui.base.BaseActivity;
import cn.com.obrevan.utils.DeviceInfo;
import cn.com.obrevan.utils.HttpConnectionUtil;
import cn.com.obrevan.utils.JsonUtils;
import cn.com.obrevan.utils.PlayedVoiceIdUtil;
import cn.com.obrevan.utils.ToastUtils;
import cn.com.obrevan.views.ActionBar;
import cn.com.obrevan.views.LoadingDialog;
import cn.com.obrevan.views.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：音频列表，每页20条。第一次打开时先进入能量时代的声音（MainActivity），返回后看到列表。
 */
@SuppressLint("NewApi")
public class HomeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, XListView.IXListViewListener, IConstants {

	private ActionBar mActionBar;
	
	private ImageView mTopView;
	
	private XListView mListView;
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	
	/**
	 * The same list the adapter holds; it is changed in place and followed by
	 * notifyDataSetChanged.
	 */
	private List<Voice> mData;
	
	private HomeAapter mHomeAdapter;
	
	/**
	 * Page number sent with the next request; load-more increases it.
	 */
	private int page = 1;
	
	/**
	 * Created lazily for first-page loads and set to null after each reply, so a later first-page
	 * load builds a new one.
	 */
	private LoadingDialog loadingDialog;
	
	/**
	 * Called from BaseActivity.onCreate after setContentView, so findViewById works here.
	 */
	@Override
	public void initView() {
		
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mActionBar.setBgView(R.color.app_bg_color);
		mActionBar.setLeftActionButton(getString(R.string.app_name), 0, null);
		// 评论我的
		mActionBar.setRightActionButton(R.drawable.home_top_message, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MyCommentActivity.class);
				startActivity(intent);
			}
		});
		
		mTopView = (ImageView) findViewById(R.id.top);
		
		mListView = (XListView) findViewById(R.id.listView);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container); 
		
		mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);
		mSwipeRefreshLayout.setEnabled(true);
		// Pulling down the list calls onRefresh.
		mSwipeRefreshLayout.setOnRefreshListener(this);
		// Reaching the footer calls onLoadMore.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setFooterText("分享感受","用生命感动生命");
		mListView.setFooterDividersEnabled(false);
	}

	@Override
	public void initListener() {
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, MainActivity.class);
				// Voice is Serializable, so the whole item can travel as an extra.
				intent.putExtra("voice", mData.get(position));
				startActivity(intent);
			}
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				//判断顶部按钮是否显示
				if(firstVisibleItem == 0){
					// At the top, the button fades out and is set to GONE when the fade ends.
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
					// A fade-in starts only while the button is hidden, so further scrolling
					// doesn't restart it.
					if(mTopView.getVisibility() == View.GONE){
						ObjectAnimator animation = ObjectAnimator.ofFloat(mTopView, "alpha", 0f, 1f);
						animation.setDuration(500);
						animation.addListener(new Animator.AnimatorListener() {
							
							@Override
							public void onAnimationStart(Animator animation) {
								// Made visible when the fade starts, so the alpha change can be
								// seen.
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
				// 离顶部较近时平滑滚动，否则直接跳转
				if(mListView.getFirstVisiblePosition() < 7){
					mListView.smoothScrollToPosition(0);
				}else{
					mListView.setSelection(0);
				}
			}
		});
		
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before super.onCreate, because BaseActivity.onCreate calls
		// initView, which looks up these views.
		setContentView(R.layout.home);
		super.onCreate(savedInstanceState);

		mData = new ArrayList<Voice>();
		// The adapter gets the same list that getVoiceList later fills.
		mHomeAdapter = new HomeAapter(mContext, mData);
		
		mListView.setAdapter(mHomeAdapter);
		
		// page is 1 here, so the first load shows the loading dialog.
		getVoiceList();
		
		// 从桌面第一次打开：能量时代的声音（含检查更新），返回后回到列表
		if(savedInstanceState == null && Intent.ACTION_MAIN.equals(getIntent().getAction())){
			// Runs only on a fresh launcher start; an activity recreated with saved state skips
			// it.
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.putExtra("isSystemVoice", true);
			startActivity(intent);
		}
	}

	@Override
	public void onRefresh() {
		// Page 0 marks a pull-to-refresh: getVoiceList turns it back into page 1 without the
		// loading dialog.
		this.page = 0;
		getVoiceList();
	}

	@Override
	public void onLoadMore() {
		this.page++;
		getVoiceList();
	}
	
	public void getVoiceList(){
		// Only a first-page load shows the dialog, and it reuses one that has not been dismissed
		// yet.
		if(page == 1){
			if(loadingDialog == null){
				loadingDialog = new LoadingDialog(mContext);
			}
			loadingDialog.show();
		}else if(page == 0){
			page = 1;
		}
		// Requests the current page, and the callback receives the parsed reply.
		ApiHomeUtils.getList(mContext, String.valueOf(page), "1", new HttpConnectionUtil.RequestCallback() {
			
			@Override
			public void execute(ParseModel parseModel) {
				
				// The swipe spinner is stopped whatever the outcome, covering a refresh that
				// failed.
				mSwipeRefreshLayout.setRefreshing(false);
				
				if(loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.cancel();
					loadingDialog = null;
				}
				
				if("true".equals(parseModel.getStatus())){
					// list is raw JSON, so it is turned back into text and parsed as a list of
					// Voice.
					List<Voice> voices = JsonUtils.fromJson(parseModel.getList().toString(), new TypeToken<List<Voice>>() {
					});
					
					// Page 1, a first load or a refresh, replaces the items; later pages append.
					if(page == 1){
						mData.clear();
					}
					
					if(voices != null && !voices.isEmpty()){
						// 已下载的标记
						for(Voice voice : voices){
							// Checks external storage for each item's audio file.
							voice.setDownMe(DeviceInfo.isDownLoad(voice.getAudio_url()));
						}
						// 已收听的标记
						mData.addAll(PlayedVoiceIdUtil.setPlayed(mContext, voices));
					}
					// Tells the list which page finished and how many items came back.
					mListView.onLoadFinish(page, voices != null ? voices.size() : 0, "加载完毕");
					mHomeAdapter.notifyDataSetChanged();
					
				}else{
					ToastUtils.showToast(mContext, parseModel.getError());
					
					// When the first page fails, the list is emptied and the error is shown in the
					// footer; on a later page only the footer loading is ended.
					if(page == 1){
						mData.clear();
						mHomeAdapter.notifyDataSetChanged();
						mListView.setFootHintText(parseModel.getError());
					}else{
						mListView.onLoadFinish(1, 0, "");
					}
				}
			}
		});
	}
	
}
