package com.yz.lf.pay.utils;

/**
 * 支付渠道. getName() 是 YiZhiSDK.doPay 的 channel 参数.
 */
public enum PayInfo {
    ALIPAY("alipay"),//支付宝
    WXPAY("wxpay");//微信

    private final String name;

    PayInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
