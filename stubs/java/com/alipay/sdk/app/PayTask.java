/*
 * Stand-in for Alipay's client SDK class com.alipay.sdk.app.PayTask, which is not served here.
 * A billing stand-in: it takes no money and answers every payment as not paid (resultStatus 6001)
 * unless a test's own call to answer() sets another status for the payments after it.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static final String NOT_PAID = "6001";
    private static volatile String nextStatus = NOT_PAID;

    public PayTask(Activity activity) {
    }

    /** For tests: the resultStatus that later payments answer with. */
    public static void answer(String resultStatus) {
        nextStatus = resultStatus;
    }

    /** Answers for the order string given; an empty order is refused with 4000 (order error). */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", TextUtils.isEmpty(orderInfo) ? "4000" : nextStatus);
        result.put("result", TextUtils.isEmpty(orderInfo) ? "" : orderInfo);
        return result;
    }
}
