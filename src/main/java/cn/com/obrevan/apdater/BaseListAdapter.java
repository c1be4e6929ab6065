/*
 * Base adapter holding a busy flag that subclasses can read while binding rows.
 */
package cn.com.obrevan.apdater;

import android.widget.BaseAdapter;

/**
 * 列表适配器基类，记录列表是否处于忙碌（滚动）状态
 */
public abstract class BaseListAdapter extends BaseAdapter {

    protected boolean isBusy = false;

    public void setBusyState(boolean isBusy) {
        this.isBusy = isBusy;
    }
}
