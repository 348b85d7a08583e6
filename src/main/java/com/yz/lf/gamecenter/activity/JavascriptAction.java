/*
 * Bridge object that both game activities register under "nativeObj" so page JavaScript can call
 * the annotated methods. These calls arrive on a WebView background thread. Methods that touch the
 * UI post to the activity's UI thread, and results go back to the page either as return values or
 * by loading a "javascript:callback(args)" URL into mWebView. The channel id, app id and API host
 * come from the constructor, and the openId is set later by the activity once the SDK login
 * succeeds. Payment and real-name checks go through the YiZhiSDK singleton, and the dialogs come
 * from the pay package.
 */
package com.yz.lf.gamecenter.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.blankj.utilcode.util.ScreenUtils;
import com.google.gson.Gson;
import com.yz.lf.gamecenter.BuildConfig;
import com.yz.lf.pay.YiZhiSDK;
import com.yz.lf.pay.dialog.AuthRealNameDialog;
import com.yz.lf.pay.dialog.AuthSuccessDialog;
import com.yz.lf.pay.dialog.PayDialog;
import com.yz.lf.pay.utils.HttpEngine;
import com.yz.lf.pay.utils.PayInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptAction {
    private final String mGameHost;
    private final String mChannelId;
    private final String mAppId;
    private final Activity mActivity;
    /**
     * The WebView that answers are sent back to, by running page callbacks through loadUrl.
     */
    final WebView mWebView;
    /**
     * Null until the hosting activity's initSuccess calls setOpenId; it is then sent with each
     * auth-code request.
     */
    private String mOpenId;

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public JavascriptAction(Activity activity, WebView webView, String channelId, String appId, String gameHost) {
        mActivity = activity;
        mWebView = webView;
        mChannelId = channelId;
        mAppId = appId;
        mGameHost = gameHost;
    }

    @JavascriptInterface
    public String getAppPackageName() {
        return mActivity.getPackageName();
  	}
    
    @JavascriptInterface
    public int getAppVersionId() {
        // Returns the compile-time BuildConfig.VERSION_CODE (100 here), not a value read from the
        // package manager.
        return BuildConfig.VERSION_CODE;
    }

    @JavascriptInterface
    public void showGameCenterDlgInfo(String advert_id, String page_id, String app_id, String uid, String user_name, String show_type) {}

    @JavascriptInterface
    public void toast(String msg){
        // The toast is posted to the UI thread because bridge calls do not arrive on it; every
        // other method that toasts goes through this helper.
        mActivity.runOnUiThread(()-> Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show());
    }

    @JavascriptInterface
    public void closeCurrentWebView(){
        mActivity.finish();
    }

    /**
     * 获取授权CODE
     */
    @JavascriptInterface
    public String getAuthCodeForOpenapi(String advert_id, String page_id, String uid) {
        // The request carries only the stored channel id, app id and openId.
        HashMap<String,String> params_map=new HashMap<>();
        params_map.put("channel_id",mChannelId);
        params_map.put("app_id",mAppId);
        params_map.put("openid",mOpenId);
        // A synchronous POST to mGameHost + "/get_auth_code", so the calling script waits until
        // the server answers; a null result is treated as no response.
        String res=HttpEngine.getInstance().postFormSync(mActivity,mGameHost+"/get_auth_code", params_map);
        // Failures come back as marker strings rather than exceptions. Example:
        // {"code":0,"body":"abc"} returns "abc", {"code":5} returns "GetAuthCodeError", and a
        // missing "code" key or malformed JSON returns "FormatError".
        if(res==null){
            return "Error";
        }
        //格式:
        // {"code": 0, "msg": "ok", "body": "<auth_code>"}
        try {
            JSONObject resJson=new JSONObject(res);
            int err_code=resJson.getInt("code");
            if(err_code!=0){
                return "GetAuthCodeError";
            }
            return resJson.getString("body");
        } catch (JSONException e) {
            e.printStackTrace();
            return "FormatError";
        }
    }

    /**
     * 获取当前屏幕宽高 格式 width,height
     */
    @JavascriptInterface
    public String getScreenSize() {
        // Example result: "1080,2340", with width first.
        return ScreenUtils.getScreenWidth() + "," + ScreenUtils.getScreenHeight();
    }

    /**
     * 在全屏WebView中打开游戏
     */
    @JavascriptInterface
    public void runGameByNewWebView(final String game_url, String is_high, String page_id, String index_img, String full_label) {
        // Only game_url is passed on, as the "GAME_URL" extra. TGameActivity reads it both to load
        // the page and to limit navigation to that URL's host.
        mActivity.runOnUiThread(() -> {
            Intent intent=new Intent(mActivity, TGameActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("GAME_URL", game_url);

            intent.putExtras(bundle);
            mActivity.startActivity(intent);
        });
    }

    @JavascriptInterface
    public void showGameBannerAd(final String codeid, String isHigh, String pageId) {}

    @JavascriptInterface
    public void hideGameBannerAd() {}

    @JavascriptInterface
    public void showGameInsertScreenAd(final String codeid, String isHigh) {}

    @JavascriptInterface
    public void loadInsertScreenAd() {}

    @JavascriptInterface
    public void hideGameInsertScreenAd() {}

    @JavascriptInterface
    public void openGameRewardVideo(String ad_type, final String page_id, final String advert_id, final String ad_unut_id, String can_show_close_icon, String close_btn) {}

    @JavascriptInterface
    public void openFullScreenVideoAd(String adUnutId) {}

    @JavascriptInterface
    public void downloadAndInstallApk(final String url, final String pkg_name)  {}

    @JavascriptInterface
    public void downloadAndInstallApkWithCallback(final String url, final String pkg_name, final String callback){}

    @JavascriptInterface
    public void openUrlByNewWebView(String url, String needButton, String needTitle) {}

    @JavascriptInterface
    public void closeExitIcon() {}

    @JavascriptInterface
    public void showExitIcon() {
    }

    @JavascriptInterface
    public void showCoinView(String scale, String location, String title, String bgColor){}

    @JavascriptInterface
    public void closeCoinView(){ }

    @JavascriptInterface
    public void setFullScreen(boolean fullscreen) { }

    @JavascriptInterface
    public void setScreenOrientation(String orientation) {}

    /**
     * 检测android是否安转了某个app 如果安装了返回true 否则返回false
     */
    @JavascriptInterface
    public boolean checkAppInstalled(String pkgName) {
        // A null or empty name returns false without asking the package manager.
        if(TextUtils.isEmpty(pkgName)){
            return false;
        }
        boolean isInstalled = false;
        try {
            PackageManager packageManager = mActivity.getPackageManager();
            // getPackageInfo throws NameNotFoundException for an unknown package, so reaching the
            // next line means the package was found.
            packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return isInstalled;
    }

    /**
     * 启动某个APP
     */
    @JavascriptInterface
    public void startApp(String pkg) {
        try {
            PackageManager packageManager=mActivity.getPackageManager();
            // Any exception from looking up or starting the launch intent is printed and
            // swallowed, so the page gets no signal that the launch failed.
            Intent intent=packageManager.getLaunchIntentForPackage (pkg);
            mActivity.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 使用scheme方式启动APP
     */
    @JavascriptInterface
    public void startAppUseScheme(String url) {
        mActivity.runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The handling app opens in its own task; when no app handles the URI, the
            // ActivityNotFoundException is only printed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });
    }

    @JavascriptInterface
    public void initAuthRealNameDialog(String callback) {
        // On confirm, the name and card number go to the page as one JSON object. Example:
        // callback "onAuth", name "A" and card "123" give
        // javascript:onAuth({"uname":"A","uid":"123"}), with key order set by the HashMap. Cancel
        // dismisses the dialog without calling the page.
        mActivity.runOnUiThread(() -> new AuthRealNameDialog(mActivity).setOnAuthRealNameListener(new AuthRealNameDialog.OnAuthRealNameListener() {
            @Override
            public void onSureButtonClick(Dialog dialog, String name, String cardNum) {
                dialog.dismiss();
                Map<String, Object> user = new HashMap<>();
                // Concatenating with "" turns a null name or card number into the text "null".
                user.put("uname", ""+ name);
                user.put("uid", ""+cardNum);
                String userJson = new Gson().toJson(user);

                mWebView.loadUrl("javascript:" + callback + "(" + userJson + ")");
            }

            @Override
            public void onCancelButonClick(Dialog dialog) {
                dialog.dismiss();
            }

        }).show());
    }

    @JavascriptInterface
    public void initGCAuthRealSuccessDialog() {
        // The success dialog only dismisses itself and sends nothing back to the page.
        mActivity.runOnUiThread(() -> new AuthSuccessDialog(mActivity).setOnAuthSuccessListener(Dialog::dismiss).show());
    }

    @JavascriptInterface
    public void initGCPayDialog(String pay, String callback) {
        int amount;
        try {
            // The amount is parsed before switching threads. "600" gives 600; "6.00" or "" is
            // printed and returns with no dialog and no callback.
            amount = Integer.parseInt(pay);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        mActivity.runOnUiThread(() -> new PayDialog(mActivity).setAmount(amount).setOnDialogListener(new PayDialog.OnDialogListener() {

            @Override
            public void onCancelButtonClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPayButtonClick(Dialog dialog, PayInfo payInfo) {
                dialog.dismiss();
                // The pay info name is wrapped in single quotes, so the callback receives it as a
                // JavaScript string, for example cb('wechat').
                mWebView.loadUrl("javascript:" + callback + "('" + payInfo.getName() + "')");
            }
        }).show());
    }

    /**
     * 检查游戏实名认证
     * @param callback 回调H5方法
     */
    @JavascriptInterface
    public void checkAuthRealName(String callback) {
        // A confirmed auth runs the callback with no arguments and shows a toast. A declined auth
        // or a failure only shows a toast, and the page is not called.
        YiZhiSDK.getInstance().checkAuthRealName(new YiZhiSDK.YiZhiAuthRealNameListener() {
            @Override
            public void authSuccess(boolean isAuth) {
                if(isAuth) {
                    mWebView.loadUrl("javascript:" + callback + "()");
                    toast("实名认证成功");
                } else {
                    toast("用户取消了实名认证");
                }
            }
            @Override
            public void authFailure(String code, String message) {
                toast("code: " + code + " message: " + message);
            }
        });
    }

    /**
     * 支付
     * @param pay 金额
     * @param game_order_id 本地订单
     * @param orderpropsid 道具id
     * @param channel_id 渠道id
     * @param appid 游戏id
     * @param paySuccessCallback 支付成功h5回调
     * @param errCallback 支付失败h5回调
     */
    @JavascriptInterface
    public void pay(String pay, String game_order_id, String orderpropsid, String channel_id, String appid, final String paySuccessCallback, final String errCallback) {

        // The amount is parsed on the bridge thread, so a non-integer string throws before doPay
        // runs. The channel and app ids passed are the page's arguments, not the stored mChannelId
        // and mAppId.
        YiZhiSDK.getInstance().doPay(Integer.parseInt(pay), game_order_id, orderpropsid, channel_id, appid, new YiZhiSDK.YZPayListener() {
            //支付成功
            @Override
            public void paySuccess(String jsonStr) {
                mActivity.runOnUiThread(() -> {
                    // jsonStr is inserted unquoted, so the page callback receives it as an object
                    // literal; cancel, fail and unknown outcomes all go to errCallback in the same
                    // form.
                    mWebView.loadUrl("javascript:" + paySuccessCallback + "(" + jsonStr + ")");
                });
                toast("支付成功");
            }

            @Override
            public void payCancel(String jsonStr) {
                mActivity.runOnUiThread(() -> {
                    mWebView.loadUrl("javascript:" + errCallback+ "(" + jsonStr + ")");
                });
                toast("支付取消");
            }

            @Override
            public void payFail(String jsonStr, String msg) {
                mActivity.runOnUiThread(() -> {
                    mWebView.loadUrl("javascript:" + errCallback + "(" + jsonStr + ")");
                });
                toast("支付失败");
            }

            @Override
            public void payUnknown(String jsonStr, String msg) {
                mActivity.runOnUiThread(() -> {
                    mWebView.loadUrl("javascript:" + errCallback + "(" + jsonStr + ")");
                });
                toast("支付状态未知");
            }
        });

    }

    @JavascriptInterface
    public void adNewRecharge(String app_id, String uid, String user_name){

    }
}
