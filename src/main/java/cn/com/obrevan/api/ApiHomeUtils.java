/*
 * Static wrappers for the app's home, audio, comment, report and reply endpoints. Each method
 * starts from the map returned by HttpClientAddHeaders.getHeaders, adds its own parameters, and
 * passes map, endpoint path, the flag false, MethodType.LOGIN and the context to
 * ApiUtils.getParseModel. That call reports the parsed result through the caller's
 * RequestCallback. Every method uses GET except setComment, which uses POST, and each returns
 * void, so results reach the caller only through the callback.
 */
package cn.com.obrevan.api;

import android.content.Context;

import cn.com.obrevan.api.constant.MethodType;
import cn.com.obrevan.http.HttpClientAddHeaders;
import cn.com.obrevan.utils.HttpConnectionUtil;
import cn.com.obrevan.utils.StringUtils;

import java.util.Map;

public class ApiHomeUtils {
    /**
     *
     * 请求 apiUpdate/check 接口 (type=1)
     *
     * @param callBack
     */
    public static void checkUpdate(Context mContext, HttpConnectionUtil.RequestCallback callBack) {
        // type=1 is the value sent to apiUpdate/check.
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        headers.put("type", "1");
        ApiUtils.getParseModel(headers, "apiUpdate/check", false, callBack, MethodType.LOGIN,
                mContext, HttpConnectionUtil.HttpMethod.GET);
    }

    /**
     * 音频列表
     *
     * @param mContext
     * @param callBack
     */
    public static void getList(Context mContext, String page, String order, HttpConnectionUtil.RequestCallback callBack) {
        // Delegates with an empty uid, so the request carries no uid parameter as long as
        // StringUtils.isEmpty treats the empty string as empty.
        getList(mContext, page, order, "", callBack);
    }

    /**
     * 音频列表
     *
     * @param mContext
     * @param uid
     * @param callBack
     */
    public static void getList(Context mContext, String page, String order, String uid,
            HttpConnectionUtil.RequestCallback callBack) {
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        headers.put("page", page);
        headers.put("order", order);
        // uid is added only when non-empty, so one endpoint path serves calls with and without a
        // uid.
        if (!StringUtils.isEmpty(uid))
            headers.put("uid", uid);
        ApiUtils.getParseModel(headers, "article/getlist", false, callBack, MethodType.LOGIN, mContext,
                HttpConnectionUtil.HttpMethod.GET);
    }

    /**
     * 音频历史列表
     *
     * @param mContext
     * @param page
     * @param callBack
     */
    public static void getHistoryList(Context mContext, String page, HttpConnectionUtil.RequestCallback callBack) {
        // History listing takes only page; no order or uid is added, unlike getList.
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        headers.put("page", page);
        ApiUtils.getParseModel(headers, "article/gethistory", false, callBack, MethodType.LOGIN, mContext,
                HttpConnectionUtil.HttpMethod.GET);
    }

    /**
     * 音频详情
     *
     * @param mContext
     * @param callBack
     */
    public static void getRowData(Context mContext, String id, HttpConnectionUtil.RequestCallback callBack) {
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        // An empty id is left out of the map rather than sent as a blank value, while the other
        // id-based calls in this class put id unconditionally.
        if (!StringUtils.isEmpty(id))
            headers.put("id", id);
        ApiUtils.getParseModel(headers, "article/getrowdata", false, callBack, MethodType.LOGIN,
                mContext, HttpConnectionUtil.HttpMethod.GET);
    }

    /**
     * 下载上报
     *
     * @param mContext
     * @param id
     * @param callBack
     */
    public static void setDown(Context mContext, String id, HttpConnectionUtil.RequestCallback callBack) {
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        // Sends only the base map plus id; delDown mirrors this call with the same single
        // parameter on article/deldown.
        headers.put("id", id);
        ApiUtils.getParseModel(headers, "article/setdown", false, callBack, MethodType.LOGIN,
                mContext, HttpConnectionUtil.HttpMethod.GET);
    }

    /**
     *
     * 删除下载上报
     *
     * @param mContext
     * @param id
     * @param callBack
     */
    public static void delDown(Context mContext, String id, HttpConnectionUtil.RequestCallback callBack) {
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        headers.put("id", id);
        ApiUtils.getParseModel(headers, "article/deldown", false, callBack, MethodType.LOGIN,
                mContext, HttpConnectionUtil.HttpMethod.GET);
    }

    /**
     *
     * 音频的评论数据
     *
     * @param mContext
     * @param id
     * @param callBack
     */
    public static void getCommentList(Context mContext, String id, String page, String order,
            HttpConnectionUtil.RequestCallback callBack) {
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        // page and order are passed through as plain strings without checks, so callers must
        // format them as the server expects.
        headers.put("id", id);
        headers.put("page", page);
        headers.put("order", order);
        ApiUtils.getParseModel(headers, "comment/getcommentlist", false, callBack, MethodType.LOGIN,
                mContext, HttpConnectionUtil.HttpMethod.GET);
    }

    /**
     *
     * 获取一个评论回复列表
     *
     * @param mContext
     * @param id
     * @param page
     * @param order 1 赞多，3 最新
     * @param callBack
     */
    public static void getRowComment(Context mContext, String id, String page, String order, HttpConnectionUtil.RequestCallback callBack) {
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        headers.put("id", id);
        headers.put("page", page);
        headers.put("order", order);

        // Takes the same id, page and order parameters as getCommentList but targets
        // comment/getrowcomment, the replies under one comment rather than the comments on a
        // voice.
        ApiUtils.getParseModel(headers, "comment/getrowcomment", false, callBack, MethodType.LOGIN,
                mContext, HttpConnectionUtil.HttpMethod.GET);
    }

    /**
     *
     * 添加评论
     *
     * @param mContext
     * @param id
     * @param pid
     * @param content
     * @param callBack
     */
    public static void setComment(Context mContext, String id, String pid, String content, String uid,
            HttpConnectionUtil.RequestCallback callBack) {
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        headers.put("id", id);
        headers.put("pid", pid);
        headers.put("content", content);
        headers.put("uid", uid);

        // The imei value is read back from the base map and appended to the path as a query
        // string; string concatenation turns a missing entry into the text "null", giving
        // "comment/setcomment/?imei=null".
        String imei = headers.get("imei") + "";

        String mUrl = "comment/setcomment/?imei=" + imei;
        // The only POST call in this class; every other method here uses GET.
        ApiUtils.getParseModel(headers, mUrl, false, callBack, MethodType.LOGIN, mContext, HttpConnectionUtil.HttpMethod.POST);
    }

    /**
     *
     * 点赞评论(文章或评论)
     *
     * @param mContext
     * @param id
     * @param type
     * @param callBack
     */
    public static void setPraise(Context mContext, String id, String type, HttpConnectionUtil.RequestCallback callBack) {
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        headers.put("id", id);
        // id and type go out as given; delPraise sends the identical pair to comment/delpraise, so
        // a like and its undo share one parameter shape.
        headers.put("type", type);
        ApiUtils.getParseModel(headers, "comment/setpraise", false, callBack, MethodType.LOGIN,
                mContext, HttpConnectionUtil.HttpMethod.GET);
    }

    /**
     *
     * 取消点赞(文章或评论)
     *
     * @param mContext
     * @param id
     * @param type
     * @param callBack
     */
    public static void delPraise(Context mContext, String id, String type, HttpConnectionUtil.RequestCallback callBack) {
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        headers.put("id", id);
        headers.put("type", type);
        ApiUtils.getParseModel(headers, "comment/delpraise", false, callBack, MethodType.LOGIN,
                mContext, HttpConnectionUtil.HttpMethod.GET);
    }

    /**
     *
     * 获取口述人信息
     *
     * @param mContext
     * @param uid
     * @param callBack
     */
    public static void getTeacherData(Context mContext, String uid, HttpConnectionUtil.RequestCallback callBack) {
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        headers.put("uid", uid);
        // This path ends in a slash, as does other/setreport/, unlike most paths here; ApiUtils
        // receives it unchanged.
        ApiUtils.getParseModel(headers, "user/getteacherdata/", false, callBack, MethodType.LOGIN,
                mContext, HttpConnectionUtil.HttpMethod.GET);
    }

    /**
     *
     * 获取举报分类
     *
     * @param mContext
     * @param callBack
     */
    public static void getReports(Context mContext, HttpConnectionUtil.RequestCallback callBack) {
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        // Only the base map is sent, since this call takes no parameters of its own, like
        // checkNewReply.
        ApiUtils.getParseModel(headers, "other/getreport", false, callBack, MethodType.LOGIN,
                mContext, HttpConnectionUtil.HttpMethod.GET);
    }

    /**
     *
     * 提交举报
     *
     * @param mContext
     * @param id
     * @param report_id
     * @param type
     * @param callBack
     */
    public static void sendReports(Context mContext, String id, String report_id, String type,
            HttpConnectionUtil.RequestCallback callBack) {
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        headers.put("report_id", report_id);
        headers.put("id", id);
        headers.put("type", type);

        ApiUtils.getParseModel(headers, "other/setreport/", false, callBack, MethodType.LOGIN,
                mContext, HttpConnectionUtil.HttpMethod.GET);
    }

    /**
     *
     * 获取收到的评论列表
     *
     * @param mContext
     * @param page
     * @param callBack
     */
    public static void getreply(Context mContext, String page, HttpConnectionUtil.RequestCallback callBack) {
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        // Unlike getList, no uid is added here; only page joins the base map.
        headers.put("page", page);
        ApiUtils.getParseModel(headers, "user/getreply", false, callBack, MethodType.LOGIN,
                mContext, HttpConnectionUtil.HttpMethod.GET);
    }

    /**
     *
     * 检查未读评论
     *
     * @param mContext
     * @param callBack
     */
    public static void checkNewReply(Context mContext, HttpConnectionUtil.RequestCallback callBack) {
        Map<String, Object> headers = HttpClientAddHeaders.getHeaders(mContext);
        ApiUtils.getParseModel(headers, "user/checknewreply", false, callBack, MethodType.LOGIN,
                mContext, HttpConnectionUtil.HttpMethod.GET);
    }

}
