/*
 * Wraps one MediaPlayer whose asynchronous preparation is tracked by two flags, mPreparing and
 * mPrepared, so start, pause and stop only drive the player in states they check for. playUrl
 * resets the player and begins preparing; onPrepared then starts playback only if auto-play is on,
 * and a start call during preparation does nothing. A main-looper handler reposts the progress
 * ticker every second while playing. Stop and errors clear both flags, while completion leaves the
 * player prepared; all three turn auto-play off and clear PlayService.mIsPlaying before
 * broadcasting the stopped state.
 */
package cn.com.obrevan.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import cn.com.obrevan.service.PlayService;

/**
 * 网络音频播放器，由 PlayService 驱动。
 * 状态通过广播 "com.obrevan.music.broadcast"(PLAY_STATE_NAME: 2 播放中、3 暂停、4 停止/播放完)通知界面；
 * 播放中每秒发一次 "com.obrevan.music.changebg"(position "mm:ss"，progress 0-100)。
 * 自动播放默认关闭，与 PlayService.mIsPlaying 的初值 false 一致；播放完或出错时两者都复位。
 */
public class Player2 implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "Player2";
    private static final String ACTION_STATE = "com.obrevan.music.broadcast";
    private static final String ACTION_PROGRESS = "com.obrevan.music.changebg";
    private static final int STATE_STOP = 4;
    private static final long TICK_MS = 1000;

    public MediaPlayer mediaPlayer;
    private Context mContext;
    /**
     * Bound to the main looper, so the ticker always runs on the main thread, whichever thread
     * starts it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAutoPlay = false; // 准备好后是否自动播放
    private boolean mPrepared = false; // 已准备好，可以 start
    private boolean mPreparing = false; // 正在异步准备

    /**
     * 播放中每秒发送一次进度
     */
    private Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops rescheduling itself once playback is paused, stopped or unprepared,
            // so a stray post ends after one run.
            if (mPrepared && mediaPlayer.isPlaying()) {
                sendProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                mHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    public Player2(Context context) {
        mContext = context;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    /**
     * 换一个地址：重置后异步准备，准备好时若自动播放开着就开始播放
     */
    public void playUrl(String url) {
        stopTicking();
        // The flags are cleared before reset, so a failure partway through leaves the player
        // counted as neither prepared nor preparing.
        mPrepared = false;
        mPreparing = false;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            // This flag is set only after prepareAsync returns. An exception from setDataSource,
            // such as one for a bad url, reaches failed() with mPreparing still false.
            mPreparing = true;
        } catch (Exception e) {
            Log.e(TAG, "playUrl " + url + ": " + e);
            failed();
        }
    }

    public void start() {
        // When prepared, this branch broadcasts playing even if the player was already playing. A
        // repeated start therefore refreshes the UI, and startTicking keeps a single ticker chain.
        if (mPrepared) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            sendState(PlayService.MPS_PLAYING);
            startTicking();
        } else if (!mPreparing) {
            // 没有可播放的音频
            sendState(STATE_STOP);
        }
        // 正在准备：准备好后按自动播放开关决定
    }

    public void pause() {
        stopTicking();
        // pause is called only while the player is playing, but the pause broadcast is sent in
        // every case.
        if (mPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        sendState(PlayService.MPS_PAUSE);
    }

    public void stop() {
        stopTicking();
        // stop is only called once a data source has been set; the catch covers states in which
        // the player still refuses it.
        if (mPrepared || mPreparing) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop: " + e);
            }
        }
        mPrepared = false;
        mPreparing = false;
        mAutoPlay = false;
        PlayService.mIsPlaying = false;
        sendState(STATE_STOP);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPreparing = false;
        mPrepared = true;
        // start() here sends the playing broadcast and starts the ticker.
        if (mAutoPlay) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopTicking();
        // Progress is forced to the full duration because the ticker may have last reported up to
        // a second earlier. For example, a duration of 180000 gives position 180000 and progress
        // 100.
        int duration = mp.getDuration();
        sendProgress(duration, duration);
        mAutoPlay = false;
        PlayService.mIsPlaying = false;
        sendState(STATE_STOP);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError what=" + what + " extra=" + extra);
        failed();
        return true; // 已处理，不再回调 onCompletion
    }

    private void failed() {
        stopTicking();
        mPrepared = false;
        mPreparing = false;
        mAutoPlay = false;
        PlayService.mIsPlaying = false;
        sendState(STATE_STOP);
    }

    private void startTicking() {
        // Removing before posting keeps at most one ticker chain alive, so repeated starts do not
        // double the tick rate.
        mHandler.removeCallbacks(mTicker);
        mHandler.post(mTicker);
    }

    private void stopTicking() {
        mHandler.removeCallbacks(mTicker);
    }

    private void sendState(int state) {
        Intent intent = new Intent(ACTION_STATE);
        intent.putExtra(PlayService.PLAY_STATE_NAME, state);
        mContext.sendBroadcast(intent);
    }

    private void sendProgress(long position, long duration) {
        Intent intent = new Intent(ACTION_PROGRESS);
        intent.putExtra("position", DateUtil.formatLongToTimeStr(position));
        // The percentage uses integer math on longs: 90000 of 180000 ms gives 50. A zero or
        // negative duration, which MediaPlayer reports when the length is unknown, gives 0 rather
        // than a division by zero.
        intent.putExtra("progress", duration > 0 ? position * 100 / duration : 0L);
        mContext.sendBroadcast(intent);
    }
}
