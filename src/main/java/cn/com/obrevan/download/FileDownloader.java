/*
 * Downloads one URL in parallel byte ranges. The constructor works out the target file and gets
 * the size with a HEAD request. download then preallocates a temp file, splits it into ranges,
 * starts one PartTask thread per range, and waits on a latch while it reports progress. The
 * workers share the byte counter, the first error and the exit flag; any failure makes download
 * delete the temp file and rethrow. The temp file is renamed to the target only after every byte
 * has been counted.
 */
package cn.com.obrevan.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 多线程下载一个文件：每个线程用 HTTP Range 取自己的一段，写到文件的对应位置。
 * 下载中写入 "<文件名>.tmp"，全部完成后才改名为 saveDir/<文件名>，
 * 所以目标文件存在就表示已下载完整。
 */
public class FileDownloader {

    /**
     * Connect and read timeout in milliseconds, used for both the HEAD request and the range
     * requests.
     */
    private static final int TIMEOUT = 15000;
    private static final long REPORT_MS = 500; // 进度回调的间隔

    private String mUrl;
    private File mSaveFile;
    private int mThreadCount;
    /**
     * getContentLength returns -1 for sizes above Integer.MAX_VALUE, so fetchFileSize rejects
     * files that large.
     */
    private int mFileSize;
    /**
     * Volatile because exit and download's failure path set it on one thread while every worker
     * reads it between buffers.
     */
    private volatile boolean mExit = false;
    /**
     * Holds the first error a worker hit; download reads it after the latch has opened.
     */
    private volatile Exception mError;
    /**
     * Bytes written by all workers together; it drives progress reports and the completeness
     * check.
     */
    private AtomicInteger mDownloaded = new AtomicInteger();

    /**
     * @param url         下载地址
     * @param saveDir     保存的文件夹，不存在时创建
     * @param threadCount 下载线程数
     * @throws Exception 取不到文件大小或建不了文件夹
     */
    public FileDownloader(Context context, String url, File saveDir, int threadCount) throws Exception {
        mUrl = url;
        // A zero or negative thread count becomes one thread.
        mThreadCount = Math.max(1, threadCount);
        // The file name is the text after the last slash, so a URL that ends in '/' gives an empty
        // name and is rejected.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        if (fileName.length() == 0) {
            throw new IOException("下载地址没有文件名: " + url);
        }
        // isDirectory is tested first because mkdirs returns false when the folder already exists.
        if (!saveDir.isDirectory() && !saveDir.mkdirs()) {
            throw new IOException("不能创建文件夹: " + saveDir);
        }
        mSaveFile = new File(saveDir, fileName);
        // Makes a network request during construction, so the constructor blocks until the HEAD
        // reply arrives.
        mFileSize = fetchFileSize();
    }

    /**
     * @return 文件大小(字节)
     */
    public int getFileSize() {
        return mFileSize;
    }

    /**
     * 停止下载，download 随后抛出异常
     */
    public void exit() {
        mExit = true;
    }

    /**
     * 下载文件，完成后返回；下载中回报已下载的字节数，最后一次回报文件大小。
     *
     * @throws Exception 某个线程出错、数据不够或被 exit 停止
     */
    public void download(DownloadProgressListener listener) throws Exception {
        File tmpFile = new File(mSaveFile.getPath() + ".tmp");
        // Clears the counter and the error left by an earlier call on the same instance.
        mDownloaded.set(0);
        mError = null;
        try {
            RandomAccessFile file = new RandomAccessFile(tmpFile, "rw");
            try {
                // Preallocates the full length so each worker can seek to its own offset and write
                // without growing the file.
                file.setLength(mFileSize);
            } finally {
                file.close();
            }

            // Ceiling division, so threadCount blocks cover the whole file: 10 bytes with 3
            // threads gives a block of 4.
            int block = (mFileSize + mThreadCount - 1) / mThreadCount;
            // Number of ranges actually needed, which can be fewer than threads: 9 bytes with 4
            // threads gives a block of 3 and only 3 ranges. A zero-byte file gives 0, so no thread
            // starts.
            int count = block == 0 ? 0 : (mFileSize + block - 1) / block;
            CountDownLatch done = new CountDownLatch(count);
            for (int i = 0; i < count; i++) {
                // The multiplication is done in long so i * block cannot overflow int.
                long start = (long) i * block;
                // Inclusive end, clipped to the last byte: 10 bytes with a block of 4 gives the
                // ranges 0-3, 4-7 and 8-9.
                long end = Math.min(mFileSize, start + block) - 1;
                new Thread(new PartTask(tmpFile, start, end, done), "FileDownloader-" + i).start();
            }

            int reported = -1;
            // await returns false on timeout, so progress is checked every REPORT_MS until every
            // worker has counted down, failed workers included.
            while (!done.await(REPORT_MS, TimeUnit.MILLISECONDS)) {
                int size = mDownloaded.get();
                // Skips unchanged values and the full size, which is reported only once, after the
                // rename.
                if (size != reported && size < mFileSize && listener != null) {
                    listener.onDownloadSize(size);
                    reported = size;
                }
            }
            // Checked before mExit, so a worker's real error is rethrown instead of the generic
            // stop message.
            if (mError != null) {
                throw mError;
            }
            if (mExit) {
                throw new IOException("下载已停止");
            }
            // Final guard that every byte was counted before the file is kept.
            if (mDownloaded.get() != mFileSize) {
                throw new IOException("下载不完整: " + mDownloaded.get() + "/" + mFileSize);
            }
            // && binds tighter than ||, so this throws when an old target cannot be deleted.
            // renameTo is tried only after that delete succeeded or when no old file existed.
            if (mSaveFile.exists() && !mSaveFile.delete() || !tmpFile.renameTo(mSaveFile)) {
                throw new IOException("不能保存文件: " + mSaveFile);
            }
        } catch (Exception e) {
            // Stops any workers still running when the failure happened on this thread, for
            // example while opening the temp file or waiting on the latch.
            mExit = true; // 让其余线程停下
            tmpFile.delete();
            throw e;
        }
        if (listener != null) {
            // Reached only after a successful rename, so the last report is always the full size.
            listener.onDownloadSize(mFileSize);
        }
    }

    /**
     * 下载一段 [start, end]
     */
    private class PartTask implements Runnable {
        private File file;
        private long start;
        private long end;
        private CountDownLatch done;

        PartTask(File file, long start, long end, CountDownLatch done) {
            this.file = file;
            this.start = start;
            this.end = end;
            this.done = done;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            RandomAccessFile out = null;
            try {
                conn = open();
                // Asks only for this task's range. The server must answer 206, so a 200 carrying
                // the whole file counts as an error.
                conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code + ": " + mUrl);
                }
                InputStream in = conn.getInputStream();
                out = new RandomAccessFile(file, "rw");
                // Each task opens its own RandomAccessFile, so the file pointers don't clash while
                // the tasks write their ranges of the shared temp file.
                out.seek(start);
                long remaining = end - start + 1;
                byte[] buffer = new byte[8192];
                // Checked between reads, so the task stops soon after exit is called or another
                // worker fails.
                while (remaining > 0 && !mExit && mError == null) {
                    // Reads at most what remains of the range, even when the server sends more.
                    int len = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (len == -1) {
                        throw new IOException("数据不够: 第 " + start + "-" + end + " 字节还差 " + remaining);
                    }
                    out.write(buffer, 0, len);
                    remaining -= len;
                    mDownloaded.addAndGet(len);
                }
            } catch (Exception e) {
                // Keeps the earliest error, which download rethrows.
                if (mError == null) {
                    mError = e;
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        if (mError == null) {
                            mError = e;
                        }
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
                // Inside finally so the latch reaches zero even when the task fails; otherwise
                // download would wait forever.
                done.countDown();
            }
        }
    }

    private HttpURLConnection open() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        // 不要压缩，否则长度和 Range 都不是文件本身的字节
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }

    /**
     * 用 HEAD 取文件大小
     */
    private int fetchFileSize() throws IOException {
        HttpURLConnection conn = open();
        try {
            // HEAD returns the headers only, so the size is known without downloading the body.
            conn.setRequestMethod("HEAD");
            int code = conn.getResponseCode();
            int length = conn.getContentLength();
            // A non-200 status or an unknown length (-1) is rejected, because the ranges cannot be
            // planned without the size.
            if (code != HttpURLConnection.HTTP_OK || length < 0) {
                throw new IOException("HEAD " + mUrl + ": HTTP " + code + ", Content-Length " + length);
            }
            return length;
        } finally {
            conn.disconnect();
        }
    }
}
