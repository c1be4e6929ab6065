/*
 * Reads and writes single values in a named private SharedPreferences file, choosing the typed
 * getter or putter from the runtime type of the default or the value.
 */
package cn.com.obrevan.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceManager {

    /**
     * 按默认值的类型读取保存的值
     */
    public static Object getSharePreferenceValue(Context mContext, String fileName, String key, Object defaultValue) {
        SharedPreferences sp = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // The default's type picks the getter: 5 gives getInt, 5L getLong and true getBoolean. A
        // String or null default reads a string.
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        return sp.getString(key, (String) defaultValue);
    }

    public static void saveBatchSharedPreference(Context mContext, String fileName, String key, Object value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Types with no typed putter, such as Double, are stored through toString, so they can
            // only be read back as strings.
            editor.putString(key, value == null ? null : value.toString());
        }
        // commit writes before it returns, so a read right after sees the value; the calling
        // thread is blocked meanwhile.
        editor.commit();
    }
}
