/*
 * Stand-in for the IPayNow payment plugin (WeChat pay channel), which is not served here.
 * A billing stand-in: it takes no money. pay() shows the loading view, then reports respCode
 * "02" (cancelled) on the main thread, unless a test's own call to answer() sets another code.
 * A message with no mhtOrderNo is refused with "03".
 */
package com.ipaynow.plugin.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ipaynow.plugin.view.IpaynowLoading;

public class IpaynowPlugin {
    private static final IpaynowPlugin instance = new IpaynowPlugin();
    private static volatile String nextCode = "02";
    private static volatile String nextMsg = "用户取消支付";

    private Context context;
    private IpaynowLoading loading;
    private ResultReceiver receiver;

    public static IpaynowPlugin getInstance() {
        return instance;
    }

    /** For tests: the respCode and respMsg that later payments report. */
    public static void answer(String respCode, String respMsg) {
        nextCode = respCode;
        nextMsg = respMsg;
    }

    public IpaynowPlugin init(Context context) {
        this.context = context;
        return this;
    }

    public IpaynowPlugin unCkeckEnvironment() {
        return this;
    }

    public IpaynowLoading getDefaultLoading() {
        return new IpaynowLoading(context);
    }

    public IpaynowPlugin setCustomLoading(IpaynowLoading loading) {
        this.loading = loading;
        return this;
    }

    public IpaynowPlugin setCallResultReceiver(ResultReceiver receiver) {
        this.receiver = receiver;
        return this;
    }

    public void pay(String message) {
        if (loading != null) {
            loading.show();
        }
        Response response = message != null && message.contains("mhtOrderNo=")
                ? new Response(nextCode, nextMsg) : new Response("03", "订单参数错误");
        ResultReceiver target = receiver;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loading != null) {
                loading.dismiss();
            }
            if (target != null) {
                target.onResult(response);
            }
        });
    }

    public void onActivityDestroy() {
        if (loading != null) {
            loading.dismiss();
        }
        loading = null;
        receiver = null;
        context = null;
    }

    public interface ResultReceiver {
        void onResult(Response responseParams);
    }

    public static class Response {
        public final String respCode;
        public final String respMsg;

        Response(String respCode, String respMsg) {
            this.respCode = respCode;
            this.respMsg = respMsg;
        }
    }
}
