/*
 * Process-wide singleton that tracks open activities in a stack. BaseActivity adds each activity
 * when it is created and removes it when it is destroyed. finishActivity closes either the top
 * activity or a given one, and isEmpty tells whether only one activity remains.
 */
package cn.com.obrevan.commons;

import android.app.Activity;

import java.util.Stack;

/**
 * 打开的界面栈
 */
public class AppManager {

    private static AppManager instance;
    private final Stack<Activity> activityStack = new Stack<Activity>();

    /**
     * Synchronized so that two threads calling this for the first time still create only one
     * instance.
     */
    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        // Does nothing when the activity is not in the stack.
        activityStack.remove(activity);
    }

    /**
     * 结束栈顶的界面
     */
    public void finishActivity() {
        if (!activityStack.isEmpty()) {
            finishActivity(activityStack.lastElement());
        }
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            // An activity that is already finishing is only dropped from the stack, not finished a
            // second time.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 栈顶之下没有界面时为 true，此时返回会离开应用
     */
    public boolean isEmpty() {
        // The top activity itself is not counted, so a stack of one or zero activities returns
        // true.
        return activityStack.size() <= 1;
    }
}
