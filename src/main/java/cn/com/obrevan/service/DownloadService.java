/*
 * Downloads files named in start intents into an "obrevan" folder on external storage, running one
 * worker thread per request. onStartCommand resolves the URL, ignores ids already listed in
 * downLoadingID and starts a DownloadTask. The task's listener posts progress messages to
 * UIHandler on the main thread. The handler turns them into a percentage and broadcasts it. On
 * completion it tells the server and frees the id; on failure it only frees the id.
 */
package cn.com.obrevan.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import cn.com.obrevan.R;
import cn.com.obrevan.api.ApiHomeUtils;
import cn.com.obrevan.download.DownloadProgressListener;
import cn.com.obrevan.download.FileDownloader;
import cn.com.obrevan.entity.ParseModel;
import cn.com.obrevan.service.interfaces.IConstants;
import cn.com.obrevan.utils.HttpConnectionUtil;
import cn.com.obrevan.utils.StringUtils;
import cn.com.obrevan.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 启动下载服务<br>
 * 
 */
public class DownloadService extends Service implements IConstants {

	/**
	 * Message.what codes that DownloadTask threads post to UIHandler.
	 */
	private static final int PROCESSING = 1; // 正在下载
	private static final int FAILURE = -1; // 下载失败
	/**
	 * Created while the service is constructed, so it is bound to that thread's looper and
	 * handleMessage runs there rather than on the download threads.
	 */
	private Handler handler = new UIHandler();
	private List<DownloadTask> tasks = new ArrayList<DownloadTask>();
	/**
	 * Read and changed only on the main thread (onStartCommand and UIHandler), which keeps the
	 * same id from being downloaded twice at once.
	 */
	private List<String> downLoadingID = new ArrayList<String>();// 正在下载的语音id
	/**
	 * Created lazily and reused; its extras are overwritten on every broadcast.
	 */
	Intent downLoadBoardCast;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * 返回全路径
	 * 
	 * @param url
	 * @return
	 */
	private String getPathUrl(String url) {
		// Relative paths get the fixed host prefixed, e.g. "/v/a.mp3" becomes the host plus
		// "/v/a.mp3"; null, empty and "http…" URLs pass through unchanged.
		String urlResult = url;
		if (!StringUtils.isEmpty(url) && !url.startsWith("http"))
			urlResult = "http://api.app.example" + url;
		return urlResult;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent means the system restarted the service, so there is nothing to download.
		if (intent == null) // 被系统杀掉后重启，没有要下载的
			return super.onStartCommand(intent, flags, startId);
		String path = getPathUrl(intent.getStringExtra("path"));

		String id = intent.getStringExtra("id");
		if (!downLoadingID.contains(id)) {
			if (StringUtils.isEmpty(path)) {
				ToastUtils.showToast(getApplicationContext(), "下载地址不存在");
			} else {
				// 拆分出目录与文件名后重新拼接
				int lastIndex = path.lastIndexOf('/');
				String filename = path.substring(lastIndex + 1);
				String temp = path.substring(0, path.lastIndexOf("/") + 1);
				path = temp + filename;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File sdCardFile = Environment.getExternalStorageDirectory();
					File savDir = new File(sdCardFile.getAbsolutePath(),
							"obrevan");
					// The id is added after the thread starts, but any FAILURE or completion
					// removal is handled later on this same main thread, so the add always comes
					// first.
					download(path, savDir, id);
					downLoadingID.add(id);
				} else {
					Toast.makeText(getApplicationContext(), R.string.sdcarderror,
							Toast.LENGTH_LONG).show();
				}
			}
		}else{
			ToastUtils.showToast(getApplicationContext(), "正在下载...");
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		exit();
		super.onDestroy();
	}

	// 退出下载
	private void exit() {
		// Asks each task's loader to stop. Tasks whose loader has not been created yet are
		// skipped.
		for (DownloadTask task : tasks)
			task.exit();
	}

	/**
	 * 开始下载
	 * 
	 * @param path
	 *            下载路径
	 * @param saveDir
	 *            存放文件夹
	 * @param voiceId
	 *            下载语音id
	 */
	private void download(String path, File saveDir, String voiceId) {
		DownloadTask task = new DownloadTask(path, saveDir, voiceId);
		tasks.add(task);
		new Thread(task).start();
	}

	/**
	 * 发送下载进度广播
	 * 
	 * @param text
	 *            在下载列表中显示的文件大小信息
	 * @param progress
	 *            下载进度百分比
	 */
	private void sendDownBoardCast(String text, int progress, String id) {
		// Sent with the global sendBroadcast, so receivers outside this process can also get it.
		if (downLoadBoardCast == null)
			downLoadBoardCast = new Intent("com.obrevan.download.change.broadcast");
		downLoadBoardCast.putExtra("text", text);
		downLoadBoardCast.putExtra("id", id);
		downLoadBoardCast.putExtra("progress", progress);
		sendBroadcast(downLoadBoardCast);
	}

	/**
	 * 下载完成，更新本地下载信息
	 * 
	 * @param id
	 */
	private void downloaded(String id) {
		// Reports the finished download to the server. The response is ignored.
		ApiHomeUtils.setDown(getApplicationContext(), id,
				new HttpConnectionUtil.RequestCallback() {
					@Override
					public void execute(ParseModel parseModel) {
						// 什么都不用做
					}
				});
	}

	/**
	 * 创建消息队列接收子线程下载信息
	 * 
	 */
	private final class UIHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROCESSING: // 更新进度
				int size = msg.getData().getInt("size");
				String voiceId = msg.getData().getString("id");
				// getDouble defaults to 0.0 when absent.
				Double max = msg.getData().getDouble("max");
				double num = size;
				// Truncated percentage, e.g. size 512 and max 2048 gives 25. If max is 0 and size
				// is non-zero, the quotient is infinite and casts to Integer.MAX_VALUE, which
				// meets the completion check.
				int result = (int) (num / max * 100);
				System.out.println("size:" + size + " max:" + max + "  "
						+ result);
				String text = StringUtils.getFormatSize(max + "") + "已下载"
						+ "   " + result + "%";

				// At 100% or more, the success toast, the server update and freeing the id happen
				// before the final progress broadcast.
				if (result >= 100) {
					Toast.makeText(getApplicationContext(), "下载成功",
							Toast.LENGTH_LONG).show();
					downloaded(voiceId);// 下载完成，在服务器即时更新进度
					downLoadingID.remove(voiceId);// 下载完成，从正在下载列表删除
				}

				sendDownBoardCast(text, result, voiceId);// 向通知列表发送当前下载进度通知
				break;
			case FAILURE: // 下载失败
				// msg.obj is the voiceId String posted by DownloadTask.run, so remove(Object)
				// removes by equality.
				downLoadingID.remove(msg.obj);// 从正在下载列表删除
				Toast.makeText(getApplicationContext(), "下载失败",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	/**
	 * 下载线程
	 * 
	 */
	private final class DownloadTask implements Runnable {
		private String path;
		private File saveDir;
		private FileDownloader loader;
		/**
		 * Set in run before download starts, so every progress message carries the total size.
		 */
		private double max;
		private String voiceId;

		public DownloadTask(String path, File saveDir, String voiceId) {
			this.path = path;
			this.saveDir = saveDir;
			this.voiceId = voiceId;
		}

		/**
		 * 退出下载
		 */
		public void exit() {
			if (loader != null)
				loader.exit();
		}

		/**
		 * Packs id, bytes so far and total size into a new Message's data bundle for UIHandler.
		 */
		DownloadProgressListener downloadProgressListener = new DownloadProgressListener() {
			@Override
			public void onDownloadSize(int size) {// 在这里要获取文件下载长度和总大小
				Message msg = new Message();
				msg.what = PROCESSING;
				msg.getData().putString("id", voiceId);
				msg.getData().putInt("size", size);
				msg.getData().putDouble("max", max);
				handler.sendMessage(msg);
			}
		};

		public void run() {
			try {
				// 实例化一个文件下载器
				loader = new FileDownloader(getApplicationContext(), path,
						saveDir, 3);
				// Any exception from constructing the loader, reading the size or downloading ends
				// up in the catch block and is reported as FAILURE.
				max = loader.getFileSize();
				loader.download(downloadProgressListener);
			} catch (Exception e) {
				e.printStackTrace();

				// The voiceId travels as msg.obj so the handler can free it.
				handler.sendMessage(handler.obtainMessage(FAILURE, voiceId));// 发送下载失败消息
			}
		}
	}
}
