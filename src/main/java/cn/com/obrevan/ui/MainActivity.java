/*
 * Shows one audio item (a Voice) as a list header with playback controls, and below it a paged
 * comment list. Voice detail and comment pages arrive through HttpConnectionUtil callbacks from
 * ApiHomeUtils. Playback runs in PlayService and is driven by intent broadcasts; its state and
 * position come back through MusicPlayBroadcast. Download progress from DownloadService arrives
 * through DownLoadReceiver. The field voice is shared by every handler and is replaced whenever a
 * detail request succeeds. pageComment, order and position together decide which comment page the
 * next request fetches and how its result is merged into mCommentData.
 */
package cn.com.obrevan.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import cn.com.obrevan.MyApplication;
import cn.com.obrevan.R;
import cn.com.obrevan.apdater.CommentAapter;
import cn.com.obrevan.api.ApiHomeUtils;
import cn.com.obrevan.commons.AppManager;
import cn.com.obrevan.entity.Comment;
import cn.com.obrevan.entity.ParseModel;
import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.service.DownloadService;
import cn.com.obrevan.service.PlayService;
import cn.com.obrevan.service.interfaces.IConstants;
import cn.com.obrevan.ui.base.BaseActivity;
import cn.com.obrevan.utils.DateUtil;
import cn.com.obrevan.utils.DeviceInfo;
import cn.com.obrevan.utils.HttpConnectionUtil;
import cn.com.obrevan.utils.JsonUtils;
import cn.com.obrevan.utils.Log;
import cn.com.obrevan.utils.PlayedVoiceIdUtil;
import cn.com.obrevan.utils.ShareUtil;
import cn.com.obrevan.utils.StringUtils;
import cn.com.obrevan.utils.ToastUtils;
import cn.com.obrevan.views.ActionBar;
import cn.com.obrevan.views.CollapsibleTextView;
import cn.com.obrevan.views.LoadingDialog;
import cn.com.obrevan.views.ResizeLayout;
import cn.com.obrevan.views.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The header views are created in getListViewHeader and the bottom bar and comment box in
 * initView. initListener wires the clicks to onClickListener. The screen implements both the
 * SwipeRefreshLayout refresh callback (reload page 1 plus detail) and the XListView load-more
 * callback (next comment page).
 */
public class MainActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        XListView.IXListViewListener, IConstants {
    LoadingDialog loadingDialog;
    ActionBar mActionBar;
    // 头部view
    View headerView;

    // 播放详细头部
    private View mSpeakerInfo;
    TextView mTvTitle;
    TextView mTvTime;
    TextView mTvCurrentTime;
    SeekBar mSbTimeLine;
    ImageView mIvFastBackword;
    ImageView mIvNext;
    ImageView mIvPlayOrPause;
    ImageView mIvHeadIcon;
    ImageView mIvHeadIconLogo;
    TextView mTvSpeakerName;
    TextView mTvListenCount;
    CollapsibleTextView mTvContent;
    TextView mTvCommentCount;
    // 精选按钮
    TextView mTvEssence;
    private XListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    // listview的滚动到头部的按钮
    private ImageView mTopView;

    // Bottom部分的评论、赞、下载、分享按钮
    TextView mBottomComment;
    TextView mBottomPraise;
    TextView mBottomDownload;
    TextView mBottomShare;

    private ResizeLayout mRootLayout;
    /**
     * MSG_RESIZE is the only message mHandler acts on; arg1 carries BIGGER or SMALLER, chosen by
     * comparing the new root layout height with the old one.
     */
    private static final int MSG_RESIZE = 1;
    private static final int BIGGER = 1;
    private static final int SMALLER = 2;
    private Button mBtnSendComment;
    private EditText mEtComment;
    private View mBottomCommentView;
    private View mBottom;

    private CommentAapter mCommentAdapter;
    // 评论集合
    private List<Comment> mCommentData;
    PopupWindow popupWindow;
    View mShareWeixinFriend;
    View mShareWeixinCircle;
    View mShareQQZone;
    View mShareQQFriend;
    View mShareTX_ON;
    View mShareSina;

    ShareUtil shareUtil;

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy; they update views
     * directly, so they must not outlive the activity.
     */
    MusicPlayBroadcast mPlayBroadcast;
    DownLoadReceiver mDownBroadcast;
    Voice voice;
    /**
     * Read from the "fromVoice" extra; initData treats "bottom" as a one-shot flag and clears it
     * after skipping the first detail request.
     */
    String from = "";
    /**
     * Sort parameter sent with every comment page request; the essence button flips it between "1"
     * and "3", and "1" is also the initial value.
     */
    private String order = "1";
    /**
     * The audio URL of the shown voice, set in notifyViewData; isDownVoice derives the local file
     * name from its last "/" segment.
     */
    private String path = "";
    /**
     * True when PlayService is already loaded with this voice's audio, so the play button toggles
     * that playback instead of starting this voice as a new track.
     */
    private boolean isCurrentVoice = false;
    // 系统分享声音
    private boolean isSystemVoice = false;

    /**
     * 收听、赞、下载、分享点击事件
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every branch except praise and send_comment dereferences voice without a null check,
            // so those buttons assume the detail has already loaded or came in the intent.
            switch (v.getId()) {
                // pid "0" with the voice owner's uid as postUid addresses a top-level comment;
                // position -1 makes the reload after sending fetch page 1 (see sendComment).
                case R.id.comment:
                    sendCommentByComment("0", "", voice.getUid(), true, -1);
                    break;
                case R.id.praise:
                    if (voice == null) {
                        ToastUtils.showToast(mContext, "音频明细加载失败");
                        break;
                    }
                    // The button's selected state, set from voice.isPraiseMe in notifyViewData and
                    // updated by the praise callbacks, decides whether this tap adds or removes
                    // the praise.
                    if (mBottomPraise.isSelected()) {
                        delPraise(voice.getId());
                    } else {
                        praise(voice.getId());
                    }
                    break;
                // Progress and completion come back through DownLoadReceiver, which matches the
                // broadcast's "id" against voice.getId().
                case R.id.download:
                    Intent downloadIntent = new Intent(mContext,
                            DownloadService.class);
                    downloadIntent.putExtra("path", path);
                    downloadIntent.putExtra("id", voice.getId());
                    startService(downloadIntent);
                    break;
                case R.id.share:
                    showShareWindow(v);
                    break;
                case R.id.send_comment:
                    if (voice == null) {
                        ToastUtils.showToast(mContext, "音频明细加载失败");
                        break;
                    }
                    sendComment();
                    break;
                case R.id.btn_essence:
                    // The label and the sort order change together. When the label reads "最新", the
                    // tap sets order "1" and the label "赞多"; otherwise it sets order "3" and the
                    // label "最新".
                    if (mTvEssence.getText().equals("最新")) {
                        mTvEssence.setText("赞多");
                        order = "1";
                    } else {
                        order = "3";
                        mTvEssence.setText("最新");
                    }
                    // Zero rather than 1 tells getCommentList to restart at page 1 and, because
                    // true is passed, to show a loading dialog.
                    pageComment = 0;
                    getCommentList(voice.getId(), true);
                    break;
                case R.id.btn_fast_backword:
                    // getPre holds the previous voice id; empty or "0" means there is none.
                    // Resetting pageComment to 1 makes the comment reload replace the list instead
                    // of appending to it.
                    if (!StringUtils.isEmpty(voice.getPre()) && !"0".equals(voice.getPre())) {
                        pageComment = 1;
                        initData(voice.getPre());
                    } else {
                        ToastUtils.showToast(mContext, "亲，没有音频了");
                    }
                    break;
                case R.id.btn_play_pause:
                    // If this voice is already in PlayService, a pause (3) or play (2) state is
                    // sent, following the state codes documented in MusicPlayBroadcast, and isPlay
                    // picks which one. Otherwise the "next" broadcast hands PlayService this voice
                    // and its URL. Both paths flip the button at once instead of waiting for the
                    // service to echo the state, and only starting playback records the voice as
                    // played.
                    if (isCurrentVoice) {
                        Intent intent = new Intent("com.obrevan.music.service.PlayService");
                        // 开始播放时记录为已播放
                        if (isPlay) {
                            intent.putExtra(PlayService.PLAY_STATE_NAME, PlayService.MPS_PAUSE);
                        } else {
                            intent.putExtra(PlayService.PLAY_STATE_NAME, PlayService.MPS_PLAYING);
                            PlayedVoiceIdUtil.savePlayedId(mContext, voice.getId());
                        }
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        setPlayStateView(!isPlay);
                    } else {
                        Intent intent = new Intent("com.obrevan.music.next.broadcast");
                        intent.putExtra("path", voice.getAudio_url());
                        intent.putExtra("voice", voice);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        isCurrentVoice = true;
                        setPlayStateView(true);
                        PlayedVoiceIdUtil.savePlayedId(mContext, voice.getId());
                    }
                    break;
                case R.id.btn_speed:
                    // Same as the previous-voice branch, using getNext as the target id.
                    if (!StringUtils.isEmpty(voice.getNext()) && !"0".equals(voice.getNext())) {
                        pageComment = 1;
                        initData(voice.getNext());
                    } else {
                        ToastUtils.showToast(mContext, "亲，没有音频了");
                    }
                    break;
            }
        }
    };

    /**
     * 微信、qq分享
     */
    View.OnClickListener shareOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Each target view maps to a fixed integer channel passed to ShareUtil.share
                // together with the voice id and title.
                case R.id.share_weixin_wechat:
                    shareUtil.share(0, voice.getId(), voice.getTitle());
                    break;
                case R.id.share_weixin_circle:
                    shareUtil.share(1, voice.getId(), voice.getTitle());
                    break;
                case R.id.share_qq_friend:
                    shareUtil.share(3, voice.getId(), voice.getTitle());
                    break;
                case R.id.share_qq_zone:
                    shareUtil.share(4, voice.getId(), voice.getTitle());
                    break;
                case R.id.share_tx_on:
                    shareUtil.share(6, voice.getId(), voice.getTitle());
                    break;
                case R.id.share_sina:
                    shareUtil.share(5, voice.getId(), voice.getTitle());
                    break;
                default:
                    break;
            }
            // Runs after any tap on the share panel, including taps that match no target, so the
            // popup always closes.
            if (null != popupWindow && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    };
    /**
     * 1-based page of the comment list that the next getCommentList request fetches. Zero is a
     * sentinel meaning restart at page 1 with an optional dialog. sendComment may set it to the
     * page containing a replied-to comment.
     */
    private int pageComment = 1;
    // pages shown before a reply's reload of the one page holding position
    private int loadedPageComment = 1;
    // 对评论的评论id
    private String pid = "0";
    private String userName = "";
    private String postUid = "";
    /**
     * List index of the comment being replied to, or -1 for none. When it is not -1 and a later
     * page is reloaded, getCommentList swaps only that one row instead of appending the page.
     */
    private int position = -1;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate. mListView is assigned only in initView, which
        // looks views up with findViewById, so initView must already have run by the time
        // mListView is used a few lines below.
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        voice = (Voice) getIntent().getSerializableExtra("voice");
        from = getIntent().getStringExtra("fromVoice");
        isSystemVoice = getIntent().getBooleanExtra("isSystemVoice", false);
        mCommentData = new ArrayList<Comment>();
        mCommentAdapter = new CommentAapter(mContext, mCommentData);
        mListView.setAdapter(mCommentAdapter);
        // 能量时代的声音
        if (isSystemVoice) {
            getSystemVoice();
            // 检查更新
            UmengUpdateAgent.update(this);
        } else {
            getIntentData();
        }

        // 注册广播
        mPlayBroadcast = new MusicPlayBroadcast();
        // One receiver listens for two actions: play-state changes and position/progress updates.
        // Its onReceive tells them apart by the action string.
        IntentFilter filter = new IntentFilter("com.obrevan.music.broadcast");
        filter.addAction("com.obrevan.music.changebg");
        registerReceiver(mPlayBroadcast, filter);

        mDownBroadcast = new DownLoadReceiver();
        IntentFilter filterDown = new IntentFilter(
                "com.obrevan.download.change.broadcast");
        registerReceiver(mDownBroadcast, filterDown);

    }

    /**
     * Playback may have changed while the screen was in the background, so the button is resynced
     * with PlayService.mIsPlaying. It only shows "pause" when isCurrentVoice is also true.
     */
    @Override
    protected void onResume() {
        // 设置播放的按钮
        setPlayStateView(PlayService.mIsPlaying);
        super.onResume();
    }

    /**
     * Draws the intent's voice first so the header is filled before the network answers. If the
     * intent carried no voice, nothing is requested at all.
     */
    private void getIntentData() {
        notifyViewData(true);
        if (voice != null) {
            initData(voice.getId());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * 数据初始化
     */
    private void initData(String id) {
        // Coming from "bottom", the voice in the intent is used as-is once and only comments are
        // fetched. Later calls (refresh, previous, next) fetch the detail again.
        if ("bottom".equals(from)) {
            from = "";
        } else {
            getVoiceDetail(id);
        }
        // 获取评论列表
        getCommentList(id, false);
    }

    /**
     * 判断是否已经下载
     */
    private void isDownVoice() {
        // The file name includes the slash. For example, ".../x/a.mp3" gives "/a.mp3", which is
        // then checked as "<external storage>/obrevan/a.mp3". path must contain a "/", since
        // lastIndexOf returns -1 and substring(-1) throws.
        String urlFile = path.substring(path.lastIndexOf("/"));
        // When external storage is mounted, this result overrides the DeviceInfo.isDownLoad value
        // that notifyViewData set just before. When it is not mounted, that earlier value stands.
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            File sdCardFile = Environment.getExternalStorageDirectory();
            File file = new File(sdCardFile.getAbsolutePath(), "obrevan"
                    + urlFile);
            if (file.exists()) {
                voice.setDownMe(true);
                mBottomDownload.setSelected(true);
                mBottomDownload.setText("已下载");
            } else {
                voice.setDownMe(false);
                mBottomDownload.setSelected(false);
                mBottomDownload.setText("下载");
            }
        }
    }

    /**
     * 刷新UI
     */
    private void notifyViewData(boolean isFirst) {
        // Called both with the intent's voice and after every successful detail fetch. It resets
        // the time line to 0 and "00:00" for the newly shown voice and recomputes the praise,
        // download, played and current-voice states from scratch.
        if (voice != null) {
            if (mListView.getVisibility() == View.GONE) {
                mListView.setVisibility(View.VISIBLE);
            }
            mTvTime.setText(voice.getPlay_string());
            mTvTitle.setText(StringUtils.ToDBC(voice.getTitle()));

            mTvSpeakerName.setText(voice.getUserName());
            // Builds text such as "123人收听/45赞" from the play and praise counts.
            mTvListenCount.setText(voice.getPlay_count() + "人收听/"
                    + voice.getPraise_count() + "赞");
            mSbTimeLine.setProgress(0);
            mTvCurrentTime.setText("00:00");
            // 赞按钮
            if (voice.isPraiseMe()) {
                mBottomPraise.setSelected(true);
                mBottomPraise.setText("已赞");
            } else {
                mBottomPraise.setSelected(false);
                mBottomPraise.setText("赞");
            }
            // 下载按钮
            boolean isDown = DeviceInfo.isDownLoad(voice.getAudio_url());
            // This value is written back into voice.setDownMe so later code can read it from the
            // model; isDownVoice may overwrite it below.
            mBottomDownload.setSelected(isDown);
            voice.setDownMe(isDown);
            if (voice.isDownMe()) {
                mBottomDownload.setText("已下载");
            } else {
                mBottomDownload.setText("下载");
            }

            // 设置已收听
            if (PlayedVoiceIdUtil.isPlayed(mContext, voice.getId())) {
                voice.setPlayed(true);
                mTvTitle.setTextColor(mContext.getResources().getColor(
                        R.color.grey_line));
            } else {
                mTvTitle.setTextColor(mContext.getResources().getColor(R.color.black));
            }

            if (voice.getAudio_url() != null) {
                path = voice.getAudio_url();
                isDownVoice();
                // Only the last path segments are compared. For example, if PlayService.path is
                // ".../y/a.mp3", any path ending in "/a.mp3" counts as the current voice. An empty
                // PlayService.path holds no voice, so none is current.
                if (StringUtils.isEmpty(PlayService.path)
                        || !path.endsWith(PlayService.path.substring(PlayService.path.lastIndexOf("/")))) {
                    isCurrentVoice = false;
                } else {
                    isCurrentVoice = true;
                }
                // 如果处于切换同一首声音，处于播放状态，自动切换播放暂停按钮
                setPlayStateView(PlayService.mIsPlaying);
            }
            mTvContent.setDesc(
                    StringUtils.ToDBC(voice.getDescription()),
                    TextView.BufferType.NORMAL, 5,
                    null, 0);
            // Uses the server-side count at the time the detail was loaded; sendComment raises it
            // by one after each successful post.
            mTvCommentCount.setText("全部" + voice.getComment_count() + "条评论");
            ImageLoader
                    .getInstance()
                    .displayImage(
                            voice.getUserPic(),
                            mIvHeadIcon,
                            MyApplication.getInstance().getOptions(
                                    R.drawable.home_head_icon));
            ImageLoader
                    .getInstance()
                    .displayImage(
                            voice.getUserPic(),
                            mIvHeadIconLogo,
                            MyApplication.getInstance().getOptions(
                                    R.drawable.home_head_icon));

        }
    }

    /**
     * 头部值初始化
     */
    private void getListViewHeader() {
        // The header layout is inflated without a parent and attached with addHeaderView, so all
        // header fields must be looked up from headerView, not from the activity.
        headerView = LayoutInflater.from(mContext).inflate(
                R.layout.main_header_item, null);

        mSpeakerInfo = headerView.findViewById(R.id.speaker_info);
        mTvTitle = (TextView) headerView.findViewById(R.id.title);
        mTvTime = (TextView) headerView.findViewById(R.id.time);

        mTvCurrentTime = (TextView) headerView.findViewById(R.id.currentTime);
        mSbTimeLine = (SeekBar) headerView.findViewById(R.id.timeline);
        mIvFastBackword = (ImageView) headerView
                .findViewById(R.id.btn_fast_backword);
        mIvNext = (ImageView) headerView.findViewById(R.id.btn_speed);
        mIvPlayOrPause = (ImageView) headerView
                .findViewById(R.id.btn_play_pause);

        mIvHeadIcon = (ImageView) headerView.findViewById(R.id.head_icon);
        mIvHeadIconLogo = (ImageView) headerView.findViewById(R.id.head_icon_logo);
        mTvSpeakerName = (TextView) headerView.findViewById(R.id.speaker_name);
        mTvListenCount = (TextView) headerView.findViewById(R.id.listen_count);
        mTvContent = (CollapsibleTextView) headerView.findViewById(R.id.content);
        mTvCommentCount = (TextView) headerView
                .findViewById(R.id.comment_count);
        // 精选按钮
        mTvEssence = (TextView) headerView.findViewById(R.id.btn_essence);

        ViewGroup.LayoutParams layoutParams = mIvHeadIconLogo.getLayoutParams();
        // Makes the logo square at half the screen width less 18. For a 720 px wide screen, that
        // is (720 - 18) / 2 = 351 px on each side.
        layoutParams.width = (DeviceInfo.getScreenWidth(mContext) - 18) / 2;
        layoutParams.height = (DeviceInfo.getScreenWidth(mContext) - 18) / 2;
        mIvHeadIconLogo.setLayoutParams(layoutParams);
        // Because the header is list item 0, the scroll listener's firstVisibleItem == 0 means the
        // header is showing.
        mListView.addHeaderView(headerView);
    }

    /**
     * If AppManager.isEmpty() returns true, HomeActivity is started before this screen is
     * finished.
     */
    @Override
    public void onBackPressed() {
        // 删除一个对象
        if (AppManager.getAppManager().isEmpty()) {
            Intent intent = new Intent(mContext, HomeActivity.class);
            startActivity(intent);
        }
        AppManager.getAppManager().finishActivity();
        super.onBackPressed();
    }

    @Override
    public void initView() {
        // Assigns every view field used later by onCreate, initListener and the callbacks, so it
        // must run before any of them.
        mActionBar = (ActionBar) findViewById(R.id.actionBar);
        mActionBar.setBgView(R.color.white, View.GONE);
        mListView = (XListView) findViewById(R.id.listView);
        // SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // header
        getListViewHeader();
        // 收听、赞、下载、分享
        mBottomComment = (TextView) findViewById(R.id.comment);
        mBottomPraise = (TextView) findViewById(R.id.praise);
        mBottomDownload = (TextView) findViewById(R.id.download);
        mBottomShare = (TextView) findViewById(R.id.share);
        // top view
        mTopView = (ImageView) findViewById(R.id.top);

        // 评论部分
        mRootLayout = (ResizeLayout) findViewById(R.id.root_layout);
        mBottomCommentView = findViewById(R.id.bottom_comment);
        mBottom = findViewById(R.id.bottom);
        mBtnSendComment = (Button) findViewById(R.id.send_comment);

        mEtComment = (EditText) findViewById(R.id.comment_content);

        // Same exit path as onBackPressed, without calling super.onBackPressed.
        mActionBar.setLeftActionButton("", 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 删除一个对象
                if (AppManager.getAppManager().isEmpty()) {
                    Intent intent = new Intent(mContext, HomeActivity.class);
                    startActivity(intent);
                }
                AppManager.getAppManager().finishActivity();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Load-more triggers onLoadMore, which advances pageComment. Pull-down is handled
        // separately by mSwipeRefreshLayout calling onRefresh.
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);
        mListView.setFooterText("分享感受", "用生命感动生命");
        mListView.setFooterDividersEnabled(false);
    }

    @SuppressLint("NewApi")
    @Override
    public void initListener() {
        // 界面拖动
        mRootLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {

            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                // A taller layout (BIGGER) is read as the soft keyboard closing; a shorter one as
                // it opening.
                int change = BIGGER;
                if (h < oldh) {
                    change = SMALLER;
                }
                // Posted to mHandler rather than acted on here, so the view changes run later as a
                // queued message instead of inside the layout pass that reported the resize.
                Message msg = new Message();
                msg.what = MSG_RESIZE;
                msg.arg1 = change;
                mHandler.sendMessage(msg);
            }
        });

        // Seeking is reported to PlayService only when the drag ends; see SeekBarChangeEvent.
        mSbTimeLine.setOnSeekBarChangeListener(new SeekBarChangeEvent());

        // 讲演老师信息
        mSpeakerInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (voice == null || StringUtils.isEmpty(voice.getUid())) {
                    ToastUtils.showToast(mContext, "老师信息获取失败");
                } else {
                    Intent intent = new Intent(mContext,
                            SpeakerInfoActivity.class);
                    intent.putExtra("uid", voice.getUid());
                    startActivity(intent);
                }

            }
        });

        mActionBar.setRightActionButton(0, null);
        // At the top, the back-to-top button fades out and is set GONE when the fade ends.
        // Elsewhere, it fades back in only if it is currently GONE, which keeps repeated scroll
        // callbacks from restarting the fade-in.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // This fires on every scroll callback while item 0 is visible, and each time
                // starts a new fade-out animation.
                if (firstVisibleItem == 0) {// 已滑动到listview的顶部
                    ObjectAnimator animation = ObjectAnimator.ofFloat(
                            mTopView, "alpha", 1f, 0f);
                    animation.setDuration(500);
                    animation
                            .addListener(new android.animation.Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(
                                        android.animation.Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(
                                        android.animation.Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(
                                        android.animation.Animator animation) {
                                    mTopView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(
                                        android.animation.Animator animation) {

                                }
                            });
                    animation.start();
                } else {
                    if (mTopView.getVisibility() == View.GONE) {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(
                                mTopView, "alpha", 0f, 1f);
                        animation.setDuration(500);
                        animation
                                .addListener(new android.animation.Animator.AnimatorListener() {

                                    @Override
                                    public void onAnimationStart(
                                            android.animation.Animator animation) {
                                        mTopView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            android.animation.Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(
                                            android.animation.Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationCancel(
                                            android.animation.Animator animation) {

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
                if (mListView.getFirstVisiblePosition() < 7) {
                    mListView.smoothScrollToPosition(0);
                } else {
                    mListView.setSelection(0);
                }

            }
        });

        // 分享、下载、收听、评论
        mBottomComment.setOnClickListener(onClickListener);
        // All of these controls share onClickListener, which dispatches on the view id.
        mBottomPraise.setOnClickListener(onClickListener);
        mBottomDownload.setOnClickListener(onClickListener);
        mBottomShare.setOnClickListener(onClickListener);
        mIvFastBackword.setOnClickListener(onClickListener);
        mIvNext.setOnClickListener(onClickListener);
        mIvPlayOrPause.setOnClickListener(onClickListener);
        mTvEssence.setOnClickListener(onClickListener);
        mBtnSendComment.setOnClickListener(onClickListener);
        // Same check and navigation as the speaker info block, so both the header logo and the
        // info block open the speaker's page.
        mIvHeadIconLogo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (voice == null || StringUtils.isEmpty(voice.getUid())) {
                    ToastUtils.showToast(mContext, "老师信息获取失败");
                } else {
                    Intent intent = new Intent(mContext,
                            SpeakerInfoActivity.class);
                    intent.putExtra("uid", voice.getUid());
                    startActivity(intent);
                }

            }
        });

    }

    /**
     * The popup and its listeners are built on first use and then reused, while ShareUtil is
     * created anew on every call. The width is fixed at 180 dp and the height wraps the content.
     */
    private void showShareWindow(View parent) {
        shareUtil = new ShareUtil(mContext);
        if (popupWindow == null) {
            View view = LayoutInflater.from(mContext).inflate(
                    R.layout.share_layout, null);
            popupWindow = new PopupWindow(view, DeviceInfo.dp2px(mContext, 180.0F),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mShareWeixinFriend = view
                    .findViewById(R.id.share_weixin_wechat);
            mShareWeixinCircle = view
                    .findViewById(R.id.share_weixin_circle);
            mShareQQZone = view.findViewById(R.id.share_qq_zone);
            mShareQQFriend = view
                    .findViewById(R.id.share_qq_friend);
            mShareTX_ON = view
                    .findViewById(R.id.share_tx_on);
            mShareSina = view.findViewById(R.id.share_sina);

            mShareWeixinFriend
                    .setOnClickListener(shareOnClickListener);
            mShareWeixinCircle
                    .setOnClickListener(shareOnClickListener);
            mShareQQFriend
                    .setOnClickListener(shareOnClickListener);
            mShareQQZone
                    .setOnClickListener(shareOnClickListener);
            mShareTX_ON
                    .setOnClickListener(shareOnClickListener);
            mShareSina
                    .setOnClickListener(shareOnClickListener);
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A non-null background is set together with outside-touchable because PopupWindow on
        // older Android versions only dismisses on outside touches when it has a background.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(parent);
    }

    /**
     * 获取声音详单数据
     */
    private void getVoiceDetail(String id) {
        // This dialog sits in the shared loadingDialog field, and the getCommentList callback
        // cancels and clears whatever that field holds. So whichever of the two responses arrives
        // first dismisses it.
        loadingDialog = new LoadingDialog(mContext);
        loadingDialog.show();
        ApiHomeUtils.getRowData(mContext, id, new HttpConnectionUtil.RequestCallback() {

            @Override
            public void execute(ParseModel parseModel) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                // On success the parsed Voice replaces the shared voice field, so every later
                // click and receiver works on the fresh copy. The adapter is given the same
                // object.
                if (parseModel.getStatus().equals("true")) {
                    voice = JsonUtils.fromJson(parseModel.getData().toString(),
                            Voice.class);
                    notifyViewData(false);
                    if (mListView.getVisibility() == View.GONE) {
                        mListView.setVisibility(View.VISIBLE);
                    }
                    // 评论
                    mCommentAdapter.setVoice(voice);

                } else {
                    ToastUtils.showToast(mContext, parseModel.getError());
                }
            }
        });
    }

    /**
     * 获取评论列表
     *
     * @param isShowDilaog 是否显示加载框
     */
    private void getCommentList(String id, final boolean isShowDilaog) {
        // Most callers set pageComment before calling. Zero is turned into 1 here and is the only
        // case that can show a dialog.
        if (pageComment == 0) {
            pageComment = 1;
            if (isShowDilaog) {
                loadingDialog = new LoadingDialog(mContext);
                loadingDialog.show();
            }
        }
        ApiHomeUtils.getCommentList(mContext, id, String.valueOf(pageComment), order,
                new HttpConnectionUtil.RequestCallback() {

                    @Override
                    public void execute(ParseModel parseModel) {
                        // The refresh spinner is stopped for every response, success or failure,
                        // since onRefresh relies on this callback to end it.
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.cancel();
                            loadingDialog = null;
                        }
                        if ("true".equals(parseModel.getStatus())) {
                            List<Comment> comments = JsonUtils.fromJson(
                                    parseModel.getList().toString(),
                                    new TypeToken<List<Comment>>() {
                                    });
                            // Page 1 always replaces the list. Later pages are added to it, except
                            // for the single-row replacement below.
                            if (pageComment == 1) {
                                mCommentData.clear();
                            }
                            if (comments != null && !comments.isEmpty()) {
                                // After replying to the comment at position on a page beyond the
                                // first, only that row is swapped for its refreshed copy, so the
                                // rest of the loaded list is kept.
                                if(position != -1 && pageComment > 1) {
                                    clearPageData(comments);
                                    mCommentAdapter.setData(mCommentData);
                                    pageComment = loadedPageComment;
                                } else {
                                    mCommentData.addAll(comments);
                                }
                            }
                            // Passes the page number and the number of items received, so the
                            // list's footer can tell whether more pages may follow.
                            mListView.onLoadFinish(pageComment, comments == null ? 0 : comments.size(), "加载完毕");
                            mCommentAdapter.notifyDataSetChanged();
                        } else {
                            // A failure on the first page empties the list and shows the error in
                            // the footer. A failure on a later page ends the loading state, rolls
                            // the page back and shows a toast.
                            if (pageComment == 1) {
                                // 数据为空或者获取失败
                                mCommentData.clear();
                                mCommentAdapter.notifyDataSetChanged();
                                mListView.setFootHintText(parseModel.getError());
                            } else {
                                pageComment--; // 失败的一页下次重新请求
                                mListView.onLoadFinish(1, 0, "");
                                ToastUtils.showToast(
                                        mContext, parseModel.getError());
                            }
                        }
                        // Every response, success or failure, resets the reply target (pid "0",
                        // position -1) and hides the comment input box.
                        sendCommentByComment("0", "", "", false, -1);
                    }

                });
    }

    /**
     * Assumes 20 comments per page. For example, position 45 lies on page 3 at offset 45 % 20 = 5,
     * so comments.get(5) replaces mCommentData[45]. The fetched page must have more than index
     * entries.
     */
    private void clearPageData(final List<Comment> comments) {
        int index = position % 20;
        Comment mCommentNew = comments.get(index);
        mCommentData.set(position, mCommentNew);
    }
    @Override
    protected void onDestroy() {
        // Undoes both registerReceiver calls made in onCreate and closes a dialog still showing.
        super.onDestroy();
        unregisterReceiver(mPlayBroadcast);
        unregisterReceiver(mDownBroadcast);
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    // 下啦刷新
    @Override
    public void onRefresh() {
        // Resets to the first page so the comment response replaces the list. The detail is
        // fetched again unless the one-shot "bottom" flag is still set. Without a voice yet, the
        // featured one is asked for again.
        if (voice == null) {
            mSwipeRefreshLayout.setRefreshing(false);
            if (isSystemVoice)
                getSystemVoice();
            return;
        }
        pageComment = 1;
        initData(voice.getId());

    }

    @Override
    public void onLoadMore() {
        // Increments before fetching, so pageComment always names the page that was last
        // requested.
        pageComment++;
        getCommentList(voice.getId(), false);
    }

    // 赞
    private void praise(String id) {
        // The button only changes to the praised state after the server confirms, so a failed
        // request leaves it unchanged.
        ApiHomeUtils.setPraise(mContext, id, "1", new HttpConnectionUtil.RequestCallback() {

            @Override
            public void execute(ParseModel parseModel) {
                if ("true".equals(parseModel.getStatus())) {
                    ToastUtils.showToast(mContext, "点赞成功");
                    mBottomPraise.setSelected(true);
                    mBottomPraise.setText("已赞");
                } else {
                    ToastUtils.showToast(mContext, parseModel.getError());
                }
            }
        });
    }

    // 取消赞
    private void delPraise(String id) {
        // Same pattern as praise; any failure shows a fixed message instead of the server's error.
        ApiHomeUtils.delPraise(mContext, id, "1", new HttpConnectionUtil.RequestCallback() {

            @Override
            public void execute(ParseModel parseModel) {
                if ("true".equals(parseModel.getStatus())) {
                    ToastUtils.showToast(mContext, "取消点赞");
                    mBottomPraise.setText("赞");
                    mBottomPraise.setSelected(false);
                } else {
                    ToastUtils.showToast(mContext, "取消失败");
                }
            }
        });
    }

    /**
     * 回复评论
     *
     * @param isShowComment 是否显示评论输入框
     */
    public void sendCommentByComment(String pid, String userName, String postUid, boolean isShowComment, int position) {
        // Stores the reply target that sendComment later posts, and that the reload after posting
        // uses to find the right page. Passing false with "0", "" and -1 is how the code clears
        // the target and hides the input box.
        this.pid = pid;
        this.userName = userName;
        this.postUid = postUid;
        this.position = position;
        showCommentSend(isShowComment);
    }

    /**
     * 提交评论
     */
    public void sendComment() {
        // Blank input, after trimming, is rejected with a toast before any request or dialog.
        String content = mEtComment.getText().toString().trim();
        if (StringUtils.isEmpty(content)) {
            ToastUtils.showToast(mContext, "输入你的评论吧");
        } else {
            // Reuses an existing dialog by changing its text; a new one is made only when the
            // field has been cleared.
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(mContext, "提交评论中...");
            } else {
                loadingDialog.setText("提交评论中...");
            }
            loadingDialog.show();
            ApiHomeUtils.setComment(mContext, voice.getId(), pid, content,
                    postUid, new HttpConnectionUtil.RequestCallback() {

                        @Override
                        public void execute(ParseModel parseModel) {
                            if (loadingDialog != null
                                    && loadingDialog.isShowing()) {
                                loadingDialog.cancel();
                            }
                            if ("true".equals(parseModel.getStatus())) {
                                ToastUtils.showToast(mContext, "评论成功");
                                // The raised count is kept in voice, so each post adds one. For
                                // example, "12" becomes "全部13条评论".
                                voice.setComment_count(String.valueOf(Integer.valueOf(voice.getComment_count()) + 1));
                                mTvCommentCount.setText("全部" + voice.getComment_count() + "条评论");
                                // The page holding position, which feeds the next comment reload.
                                // For position 45: 45 / 20 + 1 = page 3; for 20: page 2. For
                                // position -1: Java truncates -1 / 20 to 0, so page 1.
                                loadedPageComment = pageComment;
                                pageComment = position / 20 + 1;
                                getCommentList(voice.getId(), false);
                                mEtComment.setText("");
                            } else {
                                ToastUtils.showToast(mContext,
                                        parseModel.getError());
                            }
                        }
                    });
        }
    }

    /**
     * 控制评论布局的显示
     *
     * @param isShowSendComment 是否显示评论输入框
     */
    private void showCommentSend(boolean isShowSendComment) {
        // The comment box and the bottom bar swap places. The hint names the user being replied
        // to, or shows a default prompt when userName is empty.
        if (isShowSendComment) {
            showInputMethod(mEtComment);
            mBottomCommentView.setVisibility(View.VISIBLE);
            mBottom.setVisibility(View.INVISIBLE);
            mEtComment.setHint(StringUtils.isEmpty(userName) ? "分享此刻的感受" : "@" + userName);
        } else {
            hideInputMethod();
            mBottomCommentView.setVisibility(View.GONE);
            mBottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Last state given to setPlayStateView; the play/pause click reads it to choose between
     * pausing and resuming.
     */
    private boolean isPlay = false;

    /**
     * 设置播放的状态视图
     *
     * @param isPlay 是否处于播放状态
     */
    private void setPlayStateView(boolean isPlay) {
        this.isPlay = isPlay;
        // The pause icon needs both conditions, so a voice other than the one PlayService holds
        // always shows the play icon, even while something else is playing.
        if (isPlay && isCurrentVoice) {
            mIvPlayOrPause.setImageDrawable(getResources().getDrawable(
                    R.drawable.pause));
        } else {
            mIvPlayOrPause.setImageDrawable(getResources().getDrawable(
                    R.drawable.play));
        }
    }

    /**
     * 能量时代的声音
     */
    private void getSystemVoice() {
        // Requests the voice detail with an empty id. The dialog shown here is dismissed by the
        // getCommentList callback started on success, through the shared loadingDialog field, or
        // here on failure.
        loadingDialog = new LoadingDialog(mContext);
        loadingDialog.show();
        ApiHomeUtils.getRowData(mContext, "", new HttpConnectionUtil.RequestCallback() {

            @Override
            public void execute(ParseModel parseModel) {
                if ("true".equals(parseModel.getStatus())) {
                    voice = JsonUtils.fromJson(parseModel.getData().toString(),
                            Voice.class);
                    initSystemData();
                    if (mListView.getVisibility() == View.GONE) {
                        mListView.setVisibility(View.VISIBLE);
                    }
                    // 评论
                    mCommentAdapter.setVoice(voice);
                    // Comments are fetched only after the voice arrives, because this path has no
                    // id until then.
                    getCommentList(voice.getId(), false);
                } else {
                    loadingDialog.cancel();
                    ToastUtils.showToast(mContext, parseModel.getError());
                }
            }
        });
    }

    private void initSystemData() {
        if (voice != null) {
            if (voice.getAudio_url() != null) {
                // Starts PlayService directly with this voice instead of using the "next"
                // broadcast the play button uses.
                Intent intent = new Intent(mContext, PlayService.class);
                intent.putExtra("path", voice.getAudio_url());
                intent.putExtra("voice", voice);
                startService(intent);
            } else {
                ToastUtils.showToast(mContext, "音频不存在");
            }
            notifyViewData(false);
            // The start above hands this voice to PlayService before PlayService.path is set.
            isCurrentVoice = voice.getAudio_url() != null;
        }
    }

    private class DownLoadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects "text", "progress" and "id" extras. voiceId must be non-null, since equals
            // is called on it.
            String text = intent.getStringExtra("text");
            int progress = intent.getIntExtra("progress", 0);
            String voiceId = intent.getStringExtra("id");
            Log.e("MainActivity", text);

            if (voiceId.equals(voice.getId())) {
                // Progress of 100 or more marks the item as downloaded. Smaller values show as a
                // percentage label such as "37%".
                if (progress >= 100) {
                    mBottomDownload.setSelected(true);
                    mBottomDownload.setText("已下载");
                } else {
                    mBottomDownload.setText(progress + "%");
                }
            }
        }
    }

    private class MusicPlayBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Both actions are ignored unless this screen shows the voice PlayService is handling,
            // so another track's state cannot change these controls.
            if (isCurrentVoice) {
                if (intent.getAction().equals("com.obrevan.music.broadcast")) {
                    // 播放按钮状态变化
                    // PLAY_STATE_NAME: 2、播放中 3、播放暂停 4、播放静止
                    int playState = intent.getIntExtra(PlayService.PLAY_STATE_NAME, -1);
                    switch (playState) {
                        case PlayService.MPS_PLAYING:
                            setPlayStateView(true);
                            break;
                        case PlayService.MPS_PAUSE:
                            setPlayStateView(false);
                            break;
                        case 4:
                            // When playback stops (state 4), the current time label is set to the
                            // voice's full play time, unless that value is empty or "0".
                            if (!StringUtils.isEmpty(voice.getPlay_string()) && !"0".equals(voice.getPlay_string())) {
                                mTvCurrentTime.setText(voice.getPlay_string());
                            }
                            setPlayStateView(false);
                            break;
                        default:
                            break;
                    }

                } else if (intent.getAction().equals("com.obrevan.music.changebg")) {
                    // 拖动时间、置当前收听时间、当前正在播放progress、暂停播放progress
                    String positionTime = intent.getStringExtra("position");
                    mTvCurrentTime.setText(positionTime);
                    // The progress extra is a long cast to int and used as-is, so the service must
                    // send it in the SeekBar's own scale.
                    long pos = intent.getLongExtra("progress", 0);
                    mSbTimeLine.setProgress((int) pos);
                }
            }
        }
    }

    /**
     * Created as a field during construction, so it is bound to the looper of the thread that
     * builds the activity.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_RESIZE:

                    // Only keyboard-closing resizes act. They reset the reply target and hide the
                    // comment box, just like a finished comment load.
                    if (msg.arg1 == BIGGER) {
                        // 软键盘收缩，隐藏评论输入框
                        sendCommentByComment("0", "", "", false, -1);
                    }
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Keeps the latest requested playback position between callbacks and sends it to PlayService
     * when the user releases the thumb.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Also runs for programmatic setProgress calls (fromUser is not checked), so progress
            // follows the playback updates too. Multiplying before dividing keeps integer
            // precision. For example, duration 200000, progress 50 and max 100 give 100000.
            this.progress = PlayService.getInstance().getDuration()
                    * progress / seekBar.getMax();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // PlayService receives the seek target through this broadcast action rather than a
            // direct method call.
            Intent intent = new Intent("com.obrevan.music.change.broadcast");
            intent.putExtra("progress", progress);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            // The label is filled from PlayService.getPosition at this moment, not from the
            // progress value just sent.
            long position = PlayService.getInstance().getPosition();
            String positionTime = DateUtil.formatLongToTimeStr(position);
            mTvCurrentTime.setText(positionTime);
        }
    }

}
