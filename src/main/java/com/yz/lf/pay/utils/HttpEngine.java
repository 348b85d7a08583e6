/*
 * Sends URL-encoded form POSTs and returns the response body as a UTF-8 string. The single shared
 * instance is reached through getInstance. postASync runs the shared post routine on a new thread
 * and hands the outcome to a ResponseListener through a Handler on the main looper, while
 * postFormSync runs it on the caller's thread and turns any IOException into null. post treats any
 * final status outside 200-299 as an HttpException carrying that code; other I/O failures reach
 * the async listener as code -1.
 */
package com.yz.lf.pay.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP 表单请求. postASync 在后台线程发送, 结果回到主线程; postFormSync 在调用线程发送.
 */
public class HttpEngine {
    private static final int TIMEOUT = 15000;
    private static final HttpEngine mInstance = new HttpEngine();
    /**
     * Bound to the main looper, so listener callbacks posted through it run on the UI thread
     * whichever background thread finished the request.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private HttpEngine() {
    }

    public static HttpEngine getInstance() {
        return mInstance;
    }

    /**
     * 异步 POST 表单.
     *
     * @param url      地址
     * @param params   表单参数
     * @param listener 结果回调, 在主线程调用
     */
    public void postASync(String url, HashMap<String, String> params, ResponseListener listener) {
        new Thread(() -> {
            try {
                String body = post(url, params);
                mHandler.post(() -> listener.responseSuccess(body));
            } catch (HttpException e) {
                // HttpException must be caught before IOException because it is a subclass;
                // without this block an HTTP error such as 404 would be reported as -1 and lose
                // its status code.
                mHandler.post(() -> listener.responseFail(String.valueOf(e.code), e.getMessage()));
            } catch (IOException e) {
                // Some IOExceptions have no message, and String.valueOf turns that into the text
                // "null" so the listener never receives a null message.
                mHandler.post(() -> listener.responseFail("-1", String.valueOf(e.getMessage())));
            }
        }).start();
    }

    /**
     * 同步 POST 表单.
     *
     * @return 响应内容, 失败时为 null
     */
    public String postFormSync(Context context, String url, HashMap<String, String> params) {
        try {
            return post(url, params);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String post(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Keys and values are percent-encoded as UTF-8 with spaces becoming '+'; for example,
            // key "a b" with value "x&y" gives a+b=x%26y, and a null value is sent as an empty
            // string.
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // For example, 404 or 500 is thrown with its code and the server's reason phrase, so
            // no error body is read.
            if (code < 200 || code >= 300) {
                throw new HttpException(code, connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on success and after any throw, so the connection is released whether the body
            // was read or an error was raised.
            connection.disconnect();
        }
    }

    /**
     * IOException subtype that keeps the HTTP status, so postASync can report it as the error
     * code; postFormSync sees it as an ordinary IOException.
     */
    private static class HttpException extends IOException {
        final int code;

        HttpException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * 请求结果回调.
     */
    public interface ResponseListener {
        void responseSuccess(String response);

        /**
         * @param code    错误号: HTTP 状态码, 网络错误为 -1
         * @param message 错误信息
         */
        void responseFail(String code, String message);
    }
}
