package com.chonwhite.http;

/**
 * A request that brought no readable reply: no network, a timeout, an HTTP error status, an
 * unparseable body or no URL. getErrorMsg is a text for the user.
 */
public class HttpError {

    public static final String MSG_NETWORK = "网络连接失败，请检查网络设置";
    public static final String MSG_TIMEOUT = "网络连接超时，请稍后重试";
    public static final String MSG_PARSE = "服务器返回的数据有误";
    public static final String MSG_NO_URL = "请求地址为空";

    private final String errorMsg;

    public HttpError(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /** An HTTP error status (400 or more). */
    public static HttpError forStatus(int status) {
        return new HttpError("服务器错误（" + status + "）");
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "HttpError{" + errorMsg + "}";
    }
}
