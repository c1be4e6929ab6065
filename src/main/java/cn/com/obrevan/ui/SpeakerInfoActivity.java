/*
 * Shows one speaker's profile in a list header and that speaker's voices as paged rows below it.
 * onCreate reads the "uid" extra, then getData loads the profile into mTeacher and
 * getTeacherVoices loads one page into mData, which the adapter shares; each callback refreshes
 * the views itself. The page field drives paging: pull-to-refresh sets it to 0, load-more
 * increments it, and getData turns 0 back into 1 before the voices request reads it. A receiver
 * registered in onCreate and unregistered in onDestroy sends download progress to the on-screen
 * row of the matching voice, while scrolling fades a back-to-top image in and out.
 */
package cn.com.obrevan.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import cn.com.obrevan.MyApplication;
import cn.com.obrevan.R;
import cn.com.obrevan.apdater.SpeakerAapter;
import cn.com.obrevan.api.ApiHomeUtils;
import cn.com.obrevan.commons.AppManager;
import cn.com.obrevan.entity.ParseModel;
import cn.com.obrevan.entity.Teacher;
import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.service.interfaces.IConstants;
import cn.com.obrevan.ui.base.BaseActivity;
import cn.com.obrevan.utils.DeviceInfo;
import cn.com.obrevan.utils.HttpConnectionUtil;
import cn.com.obrevan.utils.JsonUtils;
import cn.com.obrevan.utils.PlayedVoiceIdUtil;
import cn.com.obrevan.utils.ShareUtil;
import cn.com.obrevan.utils.StringUtils;
import cn.com.obrevan.utils.ToastUtils;
import cn.com.obrevan.views.ActionBar;
import cn.com.obrevan.views.CollapsibleTextView;
import cn.com.obrevan.views.LoadingDialog;
import cn.com.obrevan.views.XListView;
import cn.com.obrevan.views.swipe.SwipeMenu;
import cn.com.obrevan.views.swipe.SwipeMenuCreator;
import cn.com.obrevan.views.swipe.SwipeMenuItem;
import cn.com.obrevan.views.swipe.SwipeMenuListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the swipe layout's refresh listener and the list's load-more listener, so both
 * gestures end up in initTeacherRefresh.
 */
public class SpeakerInfoActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
		XListView.IXListViewListener, IConstants {

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private XListView mListView;
	private SpeakerAapter mSpeakerAdapter;
	View headerView;
	ActionBar mActionBar;
	/**
	 * One-based page of voices last requested; 0 is a short-lived refresh marker that getData
	 * resets to 1.
	 */
	private int page = 1;
	/**
	 * Speaker id taken from the launching intent; when it is empty, no request is made.
	 */
	private String uid = "";
	private Teacher mTeacher;
	private ImageView mIvHeadIcon;
	private TextView mTvNickName;
	private TextView mTvListenCount;
	private CollapsibleTextView mTvContent;
	private TextView mTvAllCourse;
	private TextView mTvPraiseCount;
	private LoadingDialog loadingDialog;
	/**
	 * Backing rows for the adapter; list position p maps to index p - 1 because the header sits at
	 * position 0.
	 */
	private List<Voice> mData;
	private DownLoadReceiver mDownBroadcast;
	private ImageView mTopView;
	ShareUtil shareUtil;
	PopupWindow popupWindow;
	View mShareQQFriend, mShareQQZone, mShareWeixinFriend, mShareWeixinCircle,
			mShareTX_ON, mShareSina;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the base call, and mListView, which only initView assigns, is
        // used right after it, so this order expects the base onCreate to have run initView on
        // this layout.
        setContentView(R.layout.speaker_info);
		super.onCreate(savedInstanceState);
		uid = getIntent().getStringExtra("uid");
		mData = new ArrayList<Voice>();
		mSpeakerAdapter = new SpeakerAapter(mContext, mData);
		mListView.setAdapter(mSpeakerAdapter);
		mListView.setHeaderDividersEnabled(false);
		mListView.setFooterDividersEnabled(false);
		// With no id, only a toast is shown and the list stays empty.
		if (StringUtils.isEmpty(uid)) {
			ToastUtils.showToast(mContext, "主讲人的资料获取失败");
		} else {
			getData();
			getTeacherVoices();
		}
		// The receiver is registered even when no id arrived, which keeps the unregister in
		// onDestroy matched.
		mDownBroadcast = new DownLoadReceiver();
		IntentFilter filterDown = new IntentFilter(
				"com.obrevan.download.change.broadcast");
		registerReceiver(mDownBroadcast, filterDown);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(mDownBroadcast);
		// The dialog may still be showing if the profile request has not returned.
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

	/**
	 * The popup and its six share buttons are built once and reused, while a fresh ShareUtil is
	 * created on every call.
	 */
	private void showShareWindow(View parent) {
		shareUtil=new ShareUtil(mContext);
		if (popupWindow == null) {
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.share_layout, null);
			popupWindow = new PopupWindow(view,
					DeviceInfo.dp2px(mContext, 180), LayoutParams.WRAP_CONTENT); // 宽高
			mShareWeixinFriend = view.findViewById(R.id.share_weixin_wechat);
			mShareWeixinCircle = view.findViewById(R.id.share_weixin_circle);
			mShareQQZone = view.findViewById(R.id.share_qq_zone);
			mShareQQFriend = view.findViewById(R.id.share_qq_friend);
			mShareTX_ON = view.findViewById(R.id.share_tx_on);
			mShareSina = view.findViewById(R.id.share_sina);
			mShareWeixinFriend.setOnClickListener(onClickListener);
			mShareWeixinCircle.setOnClickListener(onClickListener);
			mShareQQFriend.setOnClickListener(onClickListener);
			mShareQQZone.setOnClickListener(onClickListener);
			mShareTX_ON.setOnClickListener(onClickListener);
			mShareSina.setOnClickListener(onClickListener);
		}
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable plus outside-touchable lets the popup close on a touch outside it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(parent);
	}

	private void getData() {
		// Only a first load shows the blocking dialog; a refresh (page 0) resets page silently and
		// relies on the swipe indicator.
		if (page == 1) {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.show();
		} else if (page == 0) {
			page = 1;
		}
		ApiHomeUtils.getTeacherData(mContext, uid,
				new HttpConnectionUtil.RequestCallback() {

					@Override
					public void execute(ParseModel parseModel) {
						// Clearing the field after cancelling keeps onDestroy from touching a
						// dialog that is already gone.
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.cancel();
							loadingDialog = null;
						}
						// Status arrives as text, so success is the exact string "true"; anything
						// else shows the server error.
						if ("true".equals(parseModel.getStatus())) {
							mTeacher = JsonUtils.fromJson(parseModel.getData()
									.toString(), Teacher.class);
							initTeacherData();
						} else {
							ToastUtils.showToast(mContext,
									parseModel.getError());
						}
					}
				});
	}

	private void getListViewHeader() {
		headerView = LayoutInflater.from(mContext).inflate(
				R.layout.speak_info_header, null);
		mIvHeadIcon = (ImageView) headerView.findViewById(R.id.head_icon);
		mTvNickName = (TextView) headerView.findViewById(R.id.speaker_name);
		mTvListenCount = (TextView) headerView.findViewById(R.id.listen_count);
		mTvContent = (CollapsibleTextView) headerView.findViewById(R.id.content);
		mTvAllCourse = (TextView) headerView.findViewById(R.id.all_course);
		mTvPraiseCount = (TextView) headerView.findViewById(R.id.parise_count);
		// The header is added as not selectable, so position 0 never counts as a voice and every
		// click or progress index shifts by one.
		mListView.addHeaderView(headerView, null, false);
	}

	@Override
	public void initView() {
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mActionBar.setBgView(R.color.bg_speaker_actionbar);
		mActionBar.setLeftActionButton("", 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppManager.getAppManager().finishActivity();
			}
		});
		mActionBar.setRightActionButton(0, null);
		mTopView = (ImageView) findViewById(R.id.top);
		// mListView must be assigned here before getListViewHeader and initSwipeListView, which
		// both use it.
		mListView = (XListView) findViewById(R.id.listView);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mSwipeRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		mSwipeRefreshLayout.setEnabled(true);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		getListViewHeader();
		initSwipeListView();
	}

	private void initSwipeListView() {
		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
						37)));
				// set item width
				deleteItem.setWidth(DeviceInfo.dp2px(mContext, 90));
				// set item title
				deleteItem.setTitle("删除");
				// set item title fontsize
				deleteItem.setTitleSize(18);
				// set item title font color
				deleteItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(deleteItem);

			}
		};
		// set creator
		mListView.setMenuCreator(creator);
		// Index 0 is the only menu item the creator adds, the delete entry.
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					// delete
					ToastUtils.showToast(mContext,
							"position:" + position);
					// Removal is local only; no request is sent, so a refresh brings the row back.
					mData.remove(position);
					mSpeakerAdapter.notifyDataSetChanged();
					break;
				}
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void initListener() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the list header
				if (position != 0) {
					Intent intent = new Intent(mContext, MainActivity.class);
					// Subtracting one skips the header; for example, tapping position 3 opens
					// mData index 2.
					Voice voice = mData.get(position - 1);
					intent.putExtra("voice", voice);
					startActivity(intent);
				}
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Whenever the header is the first visible item, a 500 ms fade-out starts and the
				// image is set to GONE when it ends.
				if (firstVisibleItem == 0) {
					ObjectAnimator animation = ObjectAnimator.ofFloat(mTopView,
							"alpha", 1f, 0f);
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
				} else {
					// Below the top, it fades back in only if it was hidden. Visibility is
					// restored as the fade starts.
					if (mTopView.getVisibility() == View.GONE) {
						ObjectAnimator animation = ObjectAnimator.ofFloat(
								mTopView, "alpha", 0, 1f);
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
				// Near the top, under 7 rows down, the scroll is animated; farther down it jumps
				// at once to avoid a long animation.
				if (mListView.getFirstVisiblePosition() < 7) {
					mListView.smoothScrollToPosition(0);
				} else {
					mListView.setSelection(0);
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		// Zero makes initTeacherRefresh reload the profile and getData turn page back into 1
		// before the voices request.
		page = 0;
		initTeacherRefresh();

	}

	@Override
	public void onLoadMore() {
		// For example, from page 1 this asks for page 2, and initTeacherRefresh skips the profile
		// reload.
		page++;
		initTeacherRefresh();
	}

	private void initTeacherRefresh() {
		// Only page 0 or 1 reloads the profile; every call then fetches the voices for the current
		// page.
		if (page <= 1) {
			getData();
		}
		getTeacherVoices();
	}

	private void initTeacherData() {
		if (mTeacher != null) {
			// An empty first page with no profile may have hidden the list, so it is shown again
			// once a profile arrives.
			if (mListView.getVisibility() == View.GONE) {
				mListView.setVisibility(View.VISIBLE);
			}
			ImageLoader.getInstance().displayImage(
					mTeacher.getPic(),
					mIvHeadIcon,
					MyApplication.getInstance().getOptions(
							R.drawable.home_head_icon));
			mTvNickName.setText(mTeacher.getNick_name());
			// Play and praise counts are joined to fixed suffixes, so the header reads such as
			// "12人收听/" and "3赞".
			mTvListenCount.setText(mTeacher.getPlay_count() + "人收听/");
			mTvPraiseCount.setText(mTeacher.getPraise_count() + "赞");
			// The description is converted by StringUtils.ToDBC before it goes to the collapsible
			// view, with 5 passed as one of its display arguments.
			mTvContent.setDesc(
					StringUtils.ToDBC(mTeacher.getDescription()),TextView.BufferType.NORMAL,5,null,0);
		}

	}

	private void getTeacherVoices() {
		// The request sends the page number as a string and the speaker id; the "1" is passed
		// through unchanged.
		ApiHomeUtils.getList(mContext, String.valueOf(page), "1",
				uid,
				new HttpConnectionUtil.RequestCallback() {
					@Override
					public void execute(ParseModel parseModel) {
						// The refresh indicator is stopped on success and failure alike.
						mSwipeRefreshLayout.setRefreshing(false);
						if ("true".equals(parseModel.getStatus())) {
							List<Voice> voices = JsonUtils.fromJson(
									parseModel.getList().toString(),
									new TypeToken<List<Voice>>() {
									});
							String total = parseModel.getTotal();
							// The total comes from the response, not from the size of mData, so it
							// shows all the speaker's voices, not just the loaded pages.
							mTvAllCourse.setText("全部课程(" + total + ")");
							// Page 1 means a fresh list, so the old rows are dropped. An empty
							// first page hides the list while no profile has arrived, and
							// initTeacherData shows it again once one does.
							if (page == 1) {
								mData.clear();
								if ((null == voices || voices.isEmpty()) && mTeacher == null) {
									mListView.setVisibility(View.GONE);
								} else {
									mListView.setVisibility(View.VISIBLE);
								}
							}
							// Each new page is appended after marking played voices; a null or
							// empty page adds nothing.
							if (null != voices && !voices.isEmpty()) {
								mData.addAll(PlayedVoiceIdUtil.setPlayed(
										mContext, voices));
							}
							// The list view gets the page and the row count of this page; a null
							// list counts as 0.
							mListView.onLoadFinish(page, voices == null ? 0 : voices.size(),"加载完毕");
							mSpeakerAdapter.notifyDataSetChanged();
						} else {
							ToastUtils.showToast(mContext,
									parseModel.getError());
							if (page > 1)
								page--; // 失败的一页下次重新请求
							// For example, if page 3 fails, page drops to 2, the list reports page
							// 2 with 0 rows, and the next load-more asks for page 3 again.
							mListView.onLoadFinish(page, 0, "");
						}
					}
				});
	}

	/**
	 * Finds the first voice whose id matches the broadcast's "id" extra and updates its row only
	 * when that row is on screen; rows off screen are left alone.
	 */
	private class DownLoadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String text = intent.getStringExtra("text");
			int progress = intent.getIntExtra("progress", 0);
			String voiceId = intent.getStringExtra("id");
			Voice voice;
			for (int i = 0; i < mData.size(); i++) {
				voice = mData.get(i);
				if (voiceId.equals(voice.getId())) {
					int firstVisibleItem = mListView
							.getFirstVisiblePosition();
					int lastVisibleItem = mListView.getLastVisiblePosition();
					// mData index i stands at list position i + 1, which is child i + 1 - first.
					// For example, i = 3 with first visible position 2 uses child 2.
					if (i + 1 >= firstVisibleItem && i + 1 <= lastVisibleItem) {
						// +1 skips the list header
						View view = mListView.getChildAt(i
								- firstVisibleItem + 1);
						// The adapter gets the row's view and its mData index, so both must refer
						// to the same voice.
						mSpeakerAdapter.setItemProgress(view, i, progress);
					}
					// Stops at the first match, so duplicate ids update only the earliest row.
					break;
				}
			}
		}

	}

	/**
	 * Maps each share button to a numeric channel for ShareUtil and always sends the speaker's id
	 * and description, so it expects mTeacher to have loaded.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.share_weixin_wechat:
				shareUtil.share(0,mTeacher.getId(),mTeacher.getDescription());
				break;
			case R.id.share_weixin_circle:
				shareUtil.share(1,mTeacher.getId(),mTeacher.getDescription());
				break;
			case R.id.share_qq_friend:
				shareUtil.share(3,mTeacher.getId(),mTeacher.getDescription());
				break;
			case R.id.share_qq_zone:
				shareUtil.share(4,mTeacher.getId(),mTeacher.getDescription());
				break;
			case R.id.share_tx_on:
				shareUtil.share(6,mTeacher.getId(),mTeacher.getDescription());
				break;
			case R.id.share_sina:
				shareUtil.share(5, mTeacher.getId(), mTeacher.getDescription());
				break;
			default:
				break;
			}
			// The popup closes after any click, including ids that match no share button.
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	};

}
