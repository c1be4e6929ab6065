/*
 * Device helpers: whether an audio URL's file already exists in the app folder on external
 * storage, the screen width in pixels, and dp-to-pixel conversion.
 */
package cn.com.obrevan.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DeviceInfo {

    /**
     * 是否已下载到 <外部存储>/obrevan/<文件名>，与 DownloadService 保存的位置相同
     */
    public static boolean isDownLoad(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        // Same naming rule as FileDownloader, the text after the last slash.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        File file = new File(new File(Environment.getExternalStorageDirectory(), "obrevan"), fileName);
        return file.exists();
    }

    public static int getScreenWidth(Context mContext) {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(Context mContext, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
        // 4.5 + 0.5, so 5.
        return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
