/*
 * Builds the parameter map shared by requests, seeded with the device's Android ID under the key
 * imei.
 */
package cn.com.obrevan.http;

import android.content.Context;
import android.provider.Settings;

import java.util.Map;

public class HttpClientAddHeaders {

    /**
     * 每个请求共有的参数：设备号 imei
     */
    public static Map<String, Object> getHeaders(Context mContext) {
        Map<String, Object> headers = new MyConcurrentHashMap<String, Object>();
        headers.put("imei", Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        return headers;
    }
}
