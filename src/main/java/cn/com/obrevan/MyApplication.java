/*
 * Sets up app-wide state once per process: it stores itself in a static field, initializes the
 * image loader with the default configuration, and starts PlayService. getOptions builds display
 * options that use one drawable for loading, empty and failed images.
 */
package cn.com.obrevan;

import android.app.Application;
import android.content.Intent;

import cn.com.obrevan.service.PlayService;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null if called before the application object
     * has been created.
     */
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // ImageLoader must be initialized before any display call, so this runs here, before any
        // screen can load images.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // 播放按钮与进度条通过广播控制 PlayService，先启动它
        startService(new Intent(this, PlayService.class));
    }

    /**
     * 加载中、地址为空和加载失败时都显示 drawable
     */
    public DisplayImageOptions getOptions(int drawable) {
        // Builds a new options object on every call, with images cached both in memory and on
        // disk.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(drawable)
                .showImageForEmptyUri(drawable)
                .showImageOnFail(drawable)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }
}
