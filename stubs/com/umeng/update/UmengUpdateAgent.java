package com.umeng.update;

import android.content.Context;

/**
 * 替身(stand-in)：原本是友盟(Umeng)的应用自动更新服务，这里不能使用。
 * 只保留 MainActivity 调用的入口：不检查更新，直接返回。
 */
public class UmengUpdateAgent {

    /**
     * 检查应用更新。替身：什么都不检查，直接返回。
     */
    public static void update(Context context) {
    }
}
