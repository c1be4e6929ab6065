/*
 * Builds a plain-text ACTION_SEND intent holding the title and a link to the shared id, then aims
 * it at the app mapped from the channel number. If that app can take the intent, the intent goes
 * straight to it. For an unknown channel or a missing app, the system chooser opens instead. A
 * context that is not an Activity gets FLAG_ACTIVITY_NEW_TASK before either start.
 */
package cn.com.obrevan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.com.obrevan.api.ApiUtils;

/**
 * 分享：把标题和链接(接口地址 + "share?id=" + id)以文本发给对应的应用，
 * 该应用没有安装时弹出系统的分享选择框。
 */
public class ShareUtil {

    private Context mContext;

    public ShareUtil(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * @param channel 0 微信好友、1 微信朋友圈、3 QQ好友、4 QQ空间、5 新浪微博、6 腾讯微博
     * @param id      分享内容的id
     * @param title   分享的标题
     */
    public void share(int channel, String id, String title) {
        String link = ApiUtils.getHost() + "share?id=" + id;
        // Without a title the text is the link alone; for example, id 42 and no title gives the
        // host followed by "share?id=42".
        String text = StringUtils.isEmpty(title) ? link : title + " " + link;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (!StringUtils.isEmpty(title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);

        String packageName = getPackageName(channel);
        if (packageName != null) {
            intent.setPackage(packageName);
            // resolveActivity returns null when no installed activity of that package accepts the
            // intent, and then the chooser path is taken instead of a direct start.
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                startActivity(intent);
                return;
            }
            // The package is cleared so the chooser lists every app that handles text, not only
            // the missing one.
            intent.setPackage(null);
        }
        startActivity(Intent.createChooser(intent, "分享到"));
    }

    /**
     * 渠道对应的应用包名，未知渠道返回 null
     */
    private static String getPackageName(int channel) {
        // Channels 0 and 1 map to one package, as do 3 and 4, so the app is not told which of the
        // pair was chosen. Channel 2 has no case and goes to the chooser.
        switch (channel) {
            case 0:
            case 1:
                return "com.tencent.mm";
            case 3:
            case 4:
                return "com.tencent.mobileqq";
            case 5:
                return "com.sina.weibo";
            case 6:
                return "com.tencent.WBlog";
            default:
                return null;
        }
    }

    private void startActivity(Intent intent) {
        // Starting an activity from a context that is not an Activity needs a new task.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }
}
