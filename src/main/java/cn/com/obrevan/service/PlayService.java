/*
 * Plays audio through a Player2 and gives bound clients direct access to the service through
 * MyBinder, or through the static getInstance. A new URL comes from a start intent or a local
 * "next" broadcast. Both resolve relative paths against a fixed host and restart playback only
 * when the URL differs from the static path. Two receivers, registered with LocalBroadcastManager
 * in onCreate and removed in onDestroy, handle play/pause, seeking and track changes. Public
 * static fields expose the current URL, voice and playing flag.
 */
package cn.com.obrevan.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.service.interfaces.IConstants;
import cn.com.obrevan.utils.Log;
import cn.com.obrevan.utils.Player2;
import cn.com.obrevan.utils.StringUtils;

public class PlayService extends Service implements IConstants {

	private static final String TAG = "BindService";

	/**
	 * Set only by the receivers below.
	 */
	public static boolean mIsPlaying = false;
	private MusicPlayBroadcast mPlayBroadcast;
	/**
	 * Only MPS_PLAYING is tested in MusicPlayBroadcast; every other value, including a missing
	 * extra, pauses.
	 */
	public static final int MPS_NOFILE = -1; // 没有资源的状态
	public static final int MPS_INVALID = 0; // 还没开始播放的状态
	public static final int MPS_PREPARE = 1; // 播放准备的状态
	public static final int MPS_PLAYING = 2; // 正在播放的状态
	public static final int MPS_PAUSE = 3; // 暂停状态
	private static final int PAUSE_FLAG = 1;// 网络广播传数状态:暂停
	private static final int NEXT_FLAG = 2;// 网络广播传数状态:下一首
	private static final int PRE_FLAG = 3;// 网络广播传数状态:上一首
	public static final String PLAY_STATE_NAME = "PLAY_STATE_NAME";// 广播名称
	public static boolean mIsCall = false;
	private ControlBroadcast mConrolBroadcast;
	/**
	 * Compared against each new URL so the same track is not reloaded. Reset in onDestroy.
	 */
	public static String path = ""; // 播放路径
	public static Voice mVoice;
	/**
	 * Assigned in onCreate; getInstance returns null until the first instance is created.
	 */
	private static PlayService playService;

	public void MyMethod() {
		Log.i(TAG, "BindService-->MyMethod()");
	}

	/**
	 * The binder hands back this service instance, so bound clients in the same process call its
	 * methods directly.
	 */
	public class MyBinder extends Binder {
		public PlayService getService() {
			return PlayService.this;
		}
	}

	private MyBinder myBinder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "BindService-->onBind()");
		return myBinder;
	}

	public static PlayService getInstance() {
		return playService;
	}

	Player2 player;

	/**
	 * Returns 0 when the player or its MediaPlayer does not exist yet.
	 */
	public int getDuration() {
		int retVal = 0;
		if (player != null && player.mediaPlayer != null) {
			retVal = player.mediaPlayer.getDuration();
		}
		return retVal;
	}

	/**
	 * Requires player.mediaPlayer to be non-null.
	 */
	public int getPosition() {
		return player.mediaPlayer.getCurrentPosition();
	}

	@Override
	public void onCreate() {
		playService = this;
		player = new Player2(this);
		Log.i(TAG, "BindService-->onCreate()");
		mConrolBroadcast = new ControlBroadcast();
		IntentFilter filter = new IntentFilter();
		// "pre" is registered, but ControlBroadcast only acts on "next" and "change", so "pre"
		// intents do nothing.
		filter.addAction("com.obrevan.music.change.broadcast");
		filter.addAction("com.obrevan.music.next.broadcast");
		filter.addAction("com.obrevan.music.pre.broadcast");
		// 控制广播只收本应用发的
		LocalBroadcastManager.getInstance(this).registerReceiver(mConrolBroadcast, filter);

		mPlayBroadcast = new MusicPlayBroadcast();
		// Play-state action, carrying PLAY_STATE_NAME, handled by MusicPlayBroadcast.
		IntentFilter filter1 = new IntentFilter(
				"com.obrevan.music.service.PlayService");
		LocalBroadcastManager.getInstance(this).registerReceiver(mPlayBroadcast, filter1);
		super.onCreate();
	}

	private void setPathUrl(String url) {
		path = url;
	}

	/**
	 * 返回全路径
	 * 
	 * @param url
	 * @return
	 */
	private String getPathUrl(String url) {
		// Null becomes "" so callers can call equals on the result without a null check.
		String urlResult = null;
		if (url == null)
			urlResult = "";
		else {
			urlResult = url;
			if (!StringUtils.isEmpty(urlResult) && !url.startsWith("http"))
				urlResult = "http://api.app.example" + url;
		}

		return urlResult;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents without a non-empty path extra leave playback untouched.
		if (intent != null
				&& !StringUtils.isEmpty(intent.getStringExtra("path"))) {
			String pathUrl = getPathUrl(intent.getStringExtra("path"));
			// The voice is replaced even when the path is unchanged.
			mVoice = (Voice) intent.getSerializableExtra("voice");
			// Sending the same URL again keeps the current playback instead of restarting it.
			if (!pathUrl.equals(path)) {

				setPathUrl(pathUrl);
				player.playUrl(path);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "BindService-->onStart()");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "BindService-->onDestroy()");
		player.stop();
		// Because path is static, it would outlive this instance; clearing it makes the next
		// service instance load the track even if the URL matches.
		path = ""; // 新的服务要重新加载音频
		if (mConrolBroadcast != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mConrolBroadcast);
		if (mPlayBroadcast != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayBroadcast);
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "BindService-->onUnbind()");
		return super.onUnbind(intent);
	}

	private class MusicPlayBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.obrevan.music.service.PlayService")) {
				// Defaults to -1 when absent, which falls to the pause branch.
				int flag = intent.getIntExtra(PLAY_STATE_NAME, -1);
				switch (flag) {
				// Starts playback and enables auto-play so later track loads begin playing.
				case MPS_PLAYING:
					mIsPlaying = true;
					player.start();
					player.setAutoPlay(true);
					break;
				default:
					mIsPlaying = false;
					player.setAutoPlay(false);
					player.pause();
					break;
				}
			}
		}

	}

	/**
	 * 接受从Activity里发送的控制播放的广播
	 * 
	 * @category 播放控制模块
	 * 
	 */
	private class ControlBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.obrevan.music.next.broadcast")) {
				// 重新播放新音乐
				String pathUrl = getPathUrl(intent.getStringExtra("path"));
				// The new voice is stored before the URL check, even when the same URL is sent
				// again.
				mVoice = (Voice) intent.getSerializableExtra("voice");
				if (!pathUrl.equals(path)) {

					// If paused, auto-play is switched on first so the newly loaded track starts
					// playing.
					if (!mIsPlaying) {
						player.setAutoPlay(true);
						mIsPlaying = true;
					}
					setPathUrl(pathUrl);
					player.playUrl(path);
				}
			} else if (intent.getAction().equals(
					"com.obrevan.music.change.broadcast")) {
				int progress = intent.getIntExtra("progress", 0);
				// MediaPlayer.seekTo takes milliseconds. A missing extra seeks to 0.
				player.mediaPlayer.seekTo(progress);// 设置播放进度
			}
		}
	}

}
