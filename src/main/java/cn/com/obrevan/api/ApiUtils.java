package cn.com.obrevan.api;

import android.content.Context;

import cn.com.obrevan.api.constant.MethodType;
import cn.com.obrevan.entity.ParseModel;
import cn.com.obrevan.utils.HttpConnectionUtil;
import cn.com.obrevan.utils.JsonUtils;

import java.util.Map;

/**
 * Sends every ApiHomeUtils call to the API address and turns reply texts into ParseModel.
 */
public class ApiUtils {

    private static final String DEFAULT_HOST = "http://api.app.example/";

    /**
     * The API address: the system property api.host when it is set, else the default.
     */
    public static String getHost() {
        String host = System.getProperty("api.host");
        return host == null || host.trim().isEmpty() ? DEFAULT_HOST : host.trim();
    }

    public static void getParseModel(Map<String, Object> params, String path, boolean isCache,
            HttpConnectionUtil.RequestCallback callBack, MethodType methodType, Context mContext,
            HttpConnectionUtil.HttpMethod httpMethod) {
        HttpConnectionUtil.asyncConnect(getHost() + path, params, httpMethod, callBack, methodType, mContext);
    }

    /**
     * @return the parsed model, or null when the text is not a JSON object
     */
    public static ParseModel parse2ParseModel(String backStr) {
        if (backStr == null || !backStr.trim().startsWith("{")) {
            return null;
        }
        return JsonUtils.fromJson(backStr, ParseModel.class);
    }
}
