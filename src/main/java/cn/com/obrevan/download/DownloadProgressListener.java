/*
 * Callback interface through which a downloader reports how many bytes it has fetched so far.
 */
package cn.com.obrevan.download;

public interface DownloadProgressListener {
  /**         
    * @param downloadedSize 已下载文件大小
    */
  public void onDownloadSize(int downloadedSize);
}
