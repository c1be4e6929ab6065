/*
 * Common envelope of API replies, built by ApiUtils.parse2ParseModel from a JSON object's text.
 * status, error, msg and total are strings, while data and list stay raw JsonElement values for
 * callers to convert.
 */
package cn.com.obrevan.entity;

import com.google.gson.JsonElement;

/**
 * 接口返回的统一结构
 */
public class ParseModel {
    /**
     * HomeActivity treats a reply as a success only when this is exactly the string "true".
     */
    private String status;
    private String error;
    private String msg;
    private String total;
    private JsonElement data;
    private JsonElement list;
    private JsonElement apiResult;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getMsg() {
        return msg;
    }

    public String getTotal() {
        return total;
    }

    public JsonElement getData() {
        return data;
    }

    public JsonElement getList() {
        return list;
    }

    public void setApiResult(JsonElement apiResult) {
        this.apiResult = apiResult;
    }
}
