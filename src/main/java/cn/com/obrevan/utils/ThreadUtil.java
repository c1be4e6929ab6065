/*
 * Lazily creates one cached thread pool shared by all callers; the method is synchronized so two
 * concurrent first calls cannot each create a pool.
 */
package cn.com.obrevan.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

    private static ExecutorService pool;

    /**
     * 所有网络请求共用的线程池
     */
    public static synchronized ExecutorService getTheadPool(boolean isCached) {
        if (pool == null) {
            pool = Executors.newCachedThreadPool();
        }
        return pool;
    }
}
