/*
 * Sends HTTP GET or POST requests with Apache HttpClient and turns the response text into a
 * ParseModel for a callback. getRequest builds each request: map parameters become a UTF-8 form
 * body for POST or a URL query string for GET. On the callback path the request runs on a pool
 * thread. The body or status text then travels back as a Bundle string in a Message with what 999,
 * and the Handler built on the caller's thread parses it with getParseModel and calls the
 * RequestCallback. reqNoWaitResponse instead executes on the calling thread and drops the
 * response.
 */
package cn.com.obrevan.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonElement;
import cn.com.obrevan.api.ApiUtils;
import cn.com.obrevan.api.constant.MethodType;
import cn.com.obrevan.entity.ParseModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Http连接
 */
public class HttpConnectionUtil {

    /**
     * Log tag used by every log call in this class.
     */
    private static String TAG = "HttpConnectionUtil";

    /**
     * @param url
     * @param aGetOrPost
     * @param aCallback
     * @param aModelMethodType
     * @param aContext
     */
    public static void asyncConnect(String url, HttpMethod aGetOrPost,
                                    RequestCallback aCallback, MethodType aModelMethodType, Context aContext) {
        // Same as the map overload with a null map, so a GET goes to the url with only a "?"
        // appended and a POST sends an empty form body.
        asyncConnect(url, null, aGetOrPost, aCallback, aModelMethodType, aContext);
    }

    /**
     * 提交请求，结果通过回调返回
     *
     * @param url
     * @param aGetOrPost
     * @param aCallback
     * @param aModelMethodType
     * @param aContext
     */
    public static void syncConnect(String url, HttpMethod aGetOrPost, RequestCallback aCallback, MethodType aModelMethodType, Context aContext) {
        // Delegates with a null map to the private overload, so the request runs on the thread
        // pool and the callback fires later through the Handler.
        syncConnect(url, null, aGetOrPost, aCallback, aModelMethodType, aContext);
    }

    /**
     * 提交请求，忽略返回值
     *
     * @param url
     * @param httpParams
     * @param aHttpMethodEnum
     */
    public static void reqNoWaitResponse(String url,
                                         Map<String, Object> httpParams,
                                         HttpMethod aHttpMethodEnum) {
        // Runs on the caller's thread and blocks until execute returns; no connect or read
        // timeouts are set here, and the response body is never read.
        HttpClient client = new DefaultHttpClient();
        HttpUriRequest request = getRequest(url, httpParams, aHttpMethodEnum);
        try {
            client.execute(request);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Shutting down the connection manager releases the client's connections whether
            // execute succeeded or threw.
            client.getConnectionManager().shutdown();
        }
    }

    public static void asyncConnect(String url, Map<String, Object> httpParams,
                                    HttpMethod aHttpMethodEnum, final RequestCallback callback,
                                    final MethodType aModelMethodType, final Context aContext) {
        // Both public overload pairs end in the private syncConnect, so the async and sync names
        // take exactly the same path.
        syncConnect(url, httpParams, aHttpMethodEnum, callback, aModelMethodType,
                aContext);
    }

    /**
     * 在线程池中发起请求，结果经Handler回调
     *
     * @param url
     * @param httpParams
     * @param aHttpMethodEnum
     * @param callback
     */
    private static void syncConnect(final String url,
                                    final Map<String, Object> httpParams,
                                    final HttpMethod aHttpMethodEnum, final RequestCallback callback,
                                    final MethodType aModelMethodType, final Context aContext) {
        Log.i(TAG, url + "接口传入参数：" + JsonUtils.toJson(httpParams));
        // A Handler made with the no-argument constructor binds to the Looper of the thread
        // calling this method, so the caller must be on a Looper thread, and the callback runs on
        // that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 999:
                        String backStr = msg.getData().getString("backStr");
                        Log.i(TAG, url + "接口返回结果：" + backStr);
                        // A null backStr comes only from handleEntity on a response without an
                        // entity; the callback is then skipped and the caller gets no result.
                        if (null != callback && null != backStr) {
                            callback.execute(getParseModel(backStr, aModelMethodType, aContext));
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        ThreadUtil.getTheadPool(true).submit(new Runnable() {
            @Override
            public void run() {
                String backStr = "";
                try {
                    HttpParams httpParameters = new BasicHttpParams();
                    // 设置httpClient连接超时时间，如果不设置所有连接网络都默认是连接超时
                    HttpConnectionParams.setConnectionTimeout(httpParameters,
                            10000);
                    // Connect and read timeouts are both 10000 ms, so a stalled server ends in the
                    // catch block instead of blocking the pool thread indefinitely.
                    HttpConnectionParams.setSoTimeout(httpParameters, 10000);
                    HttpClient client = new DefaultHttpClient(httpParameters);
                    HttpUriRequest request = getRequest(url, httpParams,
                            aHttpMethodEnum);
                    HttpResponse response = client.execute(request);
                    int statusCode = response.getStatusLine().getStatusCode();
                    // The status text is stored first, so it is what reaches getParseModel when
                    // the body is not read or when reading the body throws.
                    backStr = String.valueOf(statusCode);
                    Log.i(TAG, backStr);
                    // 200 (OK) - 客户端请求成功，响应参数中有正文返回。
                    // 201 (Created) - 请求已经被实现，而且有一个新的资源已经有请求创建。
                    if (statusCode == 200 || statusCode == 201
                            || statusCode == 500 || statusCode == 400) {
                        HttpEntity entity = response.getEntity();
                        String chartSet = "UTF-8";
                        backStr = handleEntity(entity, chartSet);
                    }
                    // 发送消息: any other status, e.g. 404, is sent as its code and becomes status 777.
                    sendMessage(backStr, handler, 999);

                } catch (Exception e) {
                    Thread.yield();
                    // Failures use the same what code 999 as replies, so the handler cannot tell
                    // them apart; getParseModel decides from the string alone.
                    sendMessage(backStr, handler, 999);
                    e.printStackTrace();

                }
            }
        });
    }

    /**
     * Wraps result under the "backStr" key that handleMessage reads back; Message.obtain takes a
     * pooled message already targeted at handler.
     */
    private static void sendMessage(String result, Handler handler, int what) {
        Message message = Message.obtain(handler, what);
        Bundle data = new Bundle();
        data.putString("backStr", result);
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * 得到请求
     *
     * @param url
     * @param httpParams
     * @param aHttpMethodEnum
     * @return
     */
    private static HttpUriRequest getRequest(String url,
                                             Map<String, Object> httpParams, HttpMethod aHttpMethodEnum) {
        Log.d(TAG, "-------发出的url请求-----------" + url);
        HttpUriRequest request = null;
        // aHttpMethodEnum must not be null, since equals is called on it; any value other than
        // POST builds a GET.
        if (aHttpMethodEnum.equals(HttpMethod.POST)) {
            List<NameValuePair> listParams = new ArrayList<NameValuePair>();
            if (httpParams != null) {
                for (String key : httpParams.keySet()) {
                    Log.d(TAG, "========" + key + "="
                            + httpParams.get(key));
                    // Every map value must be non-null because toString is called on it; a null
                    // value throws NullPointerException and no request is built.
                    listParams.add(new BasicNameValuePair(key,
                            httpParams.get(key).toString()));
                }
            }
            UrlEncodedFormEntity entity;
            try {
                // UTF-8 is a standard Java charset, so the RuntimeException wrap does not fire for
                // this name.
                entity = new UrlEncodedFormEntity(listParams, "UTF-8");
                HttpPost post = new HttpPost(url);
                request = post;
                post.setEntity(entity);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        } else {
            // A url that already has a query gets its new pairs appended after an "&".
            if (url.indexOf("?") < 0) {
                url += "?";
            }

            if (httpParams != null) {
                int index = url.endsWith("?") ? 0 : 1;
                for (String key : httpParams.keySet()) {
                    try {
                        // A pair right after the "?" has no "&", later ones are joined with "&":
                        // {a=1,b=2} gives "url?a=1&b=2". Keys are not URL-encoded.
                        if (index == 0) {
                            url += key
                                    + "="
                                    + URLEncoder.encode(
                                    httpParams.get(key).toString(),
                                    "UTF-8");
                        } else {
                            url += "&"
                                    + key
                                    + "="
                                    + URLEncoder.encode(
                                    httpParams.get(key).toString(),
                                    "UTF-8");
                        }
                        index++;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.i(TAG, url);
            request = new HttpGet(url);
        }
        return request;
    }

    /**
     * 将返回的字符串解析成ParseModel
     *
     * @param backStr
     * @param methodType
     * @return
     */
    private static synchronized ParseModel getParseModel(String backStr,
                                                         MethodType methodType, Context aContext) {

        // A null parse result is replaced by a local error model, with status "500" when backStr
        // is exactly that text and "777" for any other text.
        ParseModel pm = ApiUtils.parse2ParseModel(backStr);
        if (pm == null) {
            pm = new ParseModel();
            // backStr is "500" when a 500 response's body read threw and the catch sent the status
            // text, or when the body itself is that text.
            if (String.valueOf(500).equals(backStr)) {
                pm.setStatus(String.valueOf(500));
                pm.setError("服务器异常，稍后试试吧！");
            } else {
                pm.setStatus(String.valueOf(777));
                pm.setError("网络不给力呀，稍后试试吧！");
            }
        } else {
            // Only a status of exactly "true" copies the list element into apiResult; any other
            // status leaves apiResult as parsed.
            if(pm.getStatus()!=null&&pm.getStatus().equals("true")) {
                JsonElement apiResult = pm.getList();
                pm.setApiResult(apiResult);
            }
        }
        return pm;
    }

    /**
     * @param entity
     * @param chartSet
     * @return 返回请求到的结果（包装成字符串结果）
     * @throws IOException
     */
    public static String handleEntity(HttpEntity entity, String chartSet)
            throws IOException {
        // A null entity yields null, which makes handleMessage skip the callback.
        if (null == entity) {
            return null;
        } else {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] data;
            byte[] buffer = new byte[1024];
            int len;
            InputStream is = entity.getContent();
            // The whole body is buffered in memory.
            try {
                // Reads in 1024-byte chunks until read returns -1; the finally block closes the
                // stream even if a read throws.
                while ((len = is.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
            } finally {
                is.close();
            }
            data = outStream.toByteArray();
            outStream.close();
            // All bytes are decoded at once, so multibyte UTF-8 characters split across chunk
            // boundaries still decode correctly.
            return new String(data, chartSet);
        }
    }

    /**
     * 网络请求回调事件
     */
    public interface RequestCallback {

        /**
         * Called on the Handler's thread with the parsed model, including the local error models
         * with status "500" or "777".
         */
        void execute(ParseModel backValue);
    }

    /**
     * 请求方式
     */
    public enum HttpMethod {
        /**
         * POST sends parameters as a UTF-8 form body; GET puts them in the query string.
         */
        GET, POST
    }
}
