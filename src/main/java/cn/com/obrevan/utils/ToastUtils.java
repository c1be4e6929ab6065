/*
 * Shows a short toast with the given text on the given context.
 */
package cn.com.obrevan.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context mContext, String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }
}
