/*
 * Runs a game's account login and payment on Android as a single shared object. initWithLogin
 * stores the game and channel ids and the Activity, sets up the payment plugin on the UI thread,
 * then starts doLogin, which reads saved account state from SharedPreferences (named after the
 * package) and picks a dialog. The dialogs hand off to HTTP requests (code request, code check,
 * tourist registration, binding, login), which save the returned phone, token, openid and bind
 * flag, and set isSdkInit. Only after that do doPay (Alipay through PayTask, WeChat through the
 * plugin) and checkAuthRealName proceed, so initWithLogin must be called before any other method.
 */
package com.yz.lf.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.ipaynow.plugin.view.IpaynowLoading;
import com.yz.lf.pay.dialog.AuthRealNameDialog;
import com.yz.lf.pay.dialog.AuthSuccessDialog;
import com.yz.lf.pay.dialog.GameBindDialog;
import com.yz.lf.pay.dialog.GameBindSuccessDialog;
import com.yz.lf.pay.dialog.GameLoginDialog;
import com.yz.lf.pay.dialog.GameRegisterDialog;
import com.yz.lf.pay.utils.HttpEngine;
import com.yz.lf.pay.utils.PayInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * All state sits in the one instance from getInstance. Account data crosses calls through the
 * SharedPreferences keys prefixed yz_user_, so one method's save is what the next method reads.
 */
public class YiZhiSDK {

    private final String TAG = "YZPay";//log.
    /**
     * Each endpoint path, such as /v2/login, is appended to this build-time base URL.
     */
    private final String HTTP_HOST = BuildConfig.API_SDK_PAY;//http host.
    //---------------------------------------------------
    private volatile static YiZhiSDK mInstance;//YiZhiSDK的实例
    /**
     * Set only by initWithLogin. Preferences, dialogs, toasts and the loading view all go through
     * it, so calling those paths first throws a NullPointerException or, in loginOut, an exception
     * that is only printed.
     */
    private Activity mContext;//运行环境
    /**
     * Becomes true only when a login, bind or code-check response succeeds. Tourist registration
     * alone leaves it false until the user logs in from the register dialog.
     */
    private boolean isSdkInit = false;//标记sdk是否初始化完成，未初始化完成不能进行支付操作。
    /**
     * Passed unchanged to GameLoginDialog and sent as is_brush in the tourist registration
     * request.
     */
    private int mGameBrush;//游戏的is_brush标志
    private String mGameId;//游戏ID
    private String mChannelId;//渠道ID
    /**
     * Overwritten from each successful login, bind, code check, registration or real-name
     * response. Both order requests and the real-name request send it, and loginOut clears it.
     */
    private String mOpenId;//用户在平台上的OpenId
    /**
     * Assigned inside the UI-thread runnable in initWithLogin, so it stays null until that
     * runnable has run. doPay checks for that before the WeChat path.
     */
    private IpaynowPlugin mPayPlugin;// ****** 建议在application中初始化 ******
    /**
     * Taken from the plugin during init. While it is null, showLoading and disLoading do nothing.
     */
    private IpaynowLoading mLoadingDialog;//等待框
    /**
     * Kept in a field because the WeChat order callback and the plugin result receiver fire later
     * and read it from here. A second WeChat doPay replaces it.
     */
    private YZPayListener mPayListener;//支付结果监听

    private YiZhiSDK() {
    }

    /**
     * 获取YiZhiSDK实例。
     *
     * @return YiZhiSDK 对象
     */
    public static YiZhiSDK getInstance() {
        // Double-checked locking. The first check skips the lock once the instance exists. The
        // second, under the lock, keeps two racing threads from each creating one. volatile makes
        // the fully built object visible to threads that skip the lock.
        if (mInstance == null) {
            synchronized (YiZhiSDK.class) {
                if (mInstance == null) {
                    mInstance = new YiZhiSDK();
                }
            }
        }
        return mInstance;
    }

    /**
     * YiZhiSDK 初始化方法。
     *
     * @param context   运行环境
     * @param channelId 渠道ID（由平台分配的渠道号）
     * @param gameId    游戏ID（在平台注册的游戏ID）
     * @param isBrush   游戏的is_brush标志
     * @param listener  初始化结果回调监听
     */
    public void initWithLogin(Activity context, final String channelId, String gameId, int isBrush, YiZhiInitListener listener) {
        //初始化必要变量
        mContext = context;
        // Stored before doLogin, because every request body built later reads these fields.
        mChannelId = channelId;
        mGameId = gameId;
        mGameBrush = isBrush;
        //初始化付费支付工具
        mContext.runOnUiThread(() -> {
            // Both this runnable and doLogin's go through runOnUiThread from the same thread: they
            // run at once on the UI thread, or are queued in order from another thread. Either way
            // the plugin exists before the login dialogs appear.
            mPayPlugin = IpaynowPlugin.getInstance().init(mContext);
            mPayPlugin.unCkeckEnvironment();// ****** 建议在application中初始化 ******
            // From here on, showLoading and disLoading have a view to show and dismiss.
            mLoadingDialog = mPayPlugin.getDefaultLoading();//获取等待框
        });
        //开始登陆流程
        doLogin(listener, false);
    }

    /**
     * 注销当前登陆信息.
     */
    public void loginOut() {
        // Ends the session: doPay and checkAuthRealName refuse until the next login. The stored
        // openid and bind flag stay, so a later doLogin opens the register dialog for that account
        // rather than the login dialog. Called before initWithLogin, mContext is null and the
        // exception is only printed.
        isSdkInit = false;
        mOpenId = null;
        try {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPreferences.edit();
            // Empty strings rather than removed keys. Readers use a "" default and
            // TextUtils.isEmpty, so both look the same to them.
            ed.putString("yz_user_phone_num", "");
            ed.commit();
            ed.putString("yz_user_token", "");
            ed.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登陆流程.
     *
     * @param listener SDK初始化监听.
     * @param isBind   是否刚完成绑定
     */
    void doLogin(final YiZhiInitListener listener, boolean isBind) {
        // Chooses the next screen from saved state. Both phone and openid empty (a first run)
        // shows the phone login. A bind flag of 1 with isBind true shows the bind-success dialog.
        // Any other non-empty openid shows the tourist register dialog. A saved phone with an
        // empty openid matches no branch, so nothing is shown and the listener is not called.
        mContext.runOnUiThread(() -> {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            String phone = sharedPreferences
                    .getString("yz_user_phone_num", "");
            String openId = sharedPreferences
                    .getString("yz_user_openid", "");
            int status = sharedPreferences
                    .getInt("yz_user_phone_isbind", 0);
            if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(openId)) {
                showLoginDialog(phone, listener);
            } else if (status == 1 && isBind) {
                showBindSuccessDialog(listener);
            } else if (!TextUtils.isEmpty(openId)) {
                // Example: after a tourist registration, phone is "" and openid is set, so this
                // opens the register dialog with an empty phone.
                ykRegisterSuccessDialog(phone, listener);
            }
        });
    }


    /**
     * 保存用户是否是游客登陆，true.游客登陆,false.正常登陆.
     *
     * @param isYKLogin true.游客登陆,false.正常登陆
     */
    private void saveISYKLogin(boolean isYKLogin) {
        // Written true after a tourist registration and false after a successful bind or code
        // check.
        try {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putBoolean("yz_user_yk_login", isYKLogin);
            ed.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存用户的openId 用于游客登陆、注册
     *
     * @param openId 用户在平台上的openId
     */
    private void saveOpenId(String openId) {
        // Called with the open_id returned by a code request. Later code-check, bind and
        // registration requests read it back and send it.
        try {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putString("yz_user_openid", openId);
            ed.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存用户的基本信息。
     *
     * @param phone   当前用户手机号
     * @param token   登陆会话标志
     * @param openId  用户在平台上的openId
     */
    private void saveUserInfo(String phone, String token, String openId) {
        // The three puts share one editor and apply each time. apply updates the in-memory
        // preferences at once, so a read right after, as in doLogin, sees the new values even
        // before the disk write ends.
        try {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putString("yz_user_phone_num", phone);
            ed.apply();
            ed.putString("yz_user_token", token);
            ed.apply();
            ed.putString("yz_user_openid", openId);
            ed.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存用户是否已经绑定真实账户。
     *
     * @param flag 是否绑定
     */
    private void saveIsBind(int flag) {
        // doLogin reads this int, default 0, to decide whether to show the bind-success dialog.
        try {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putInt("yz_user_phone_isbind", flag);
            ed.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 登陆接口.
     *
     * @param phoneNum 当前用户手机号
     * @param token    登陆会话标志
     * @param openId   用户在平台上的openId
     * @param listener SDK初始化监听
     */
    private void loginRequest(String phoneNum, String token, String openId, YiZhiInitListener listener) {
        // The body holds the game id, channel, phone and openid. The token argument is not sent,
        // and the token saved afterwards is the one from the response.
        HashMap<String, String> mp = new HashMap<>();
        mp.put("app_id", mGameId);
        mp.put("channel_id", mChannelId);
        mp.put("phone", phoneNum);
        mp.put("openid", openId);
        HttpEngine.getInstance().postASync(HTTP_HOST + "/v2/login", mp, new HttpEngine.ResponseListener() {
            @Override
            public void responseSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    // Statuses 0 and 6 both count as a successful login. Any other status reopens
                    // the login dialog prefilled with phoneNum, and the listener is not called.
                    if (!(status == 0 || status == 6)) {
                        showLoginDialog(phoneNum, listener);
                    } else {
                        // Saves the new token and openid before setting isSdkInit and calling
                        // initSuccess. A doPay issued from initSuccess then already has mOpenId.
                        String token = object.getJSONObject("info").getString("user_token");
                        mOpenId = object.getJSONObject("info").getString("openid");
                        saveUserInfo(phoneNum, token, mOpenId);
                        isSdkInit = true;
                        listener.initSuccess(phoneNum, token, mOpenId);
                    }
                } catch (Exception e) {
                    // A body that is not the expected JSON is reported as an init failure.
                    e.printStackTrace();
                    listener.initFailure("-1", e.getMessage());
                }
            }

            @Override
            public void responseFail(String code, String message) {
                // Transport failures go straight to the caller as initFailure, with the code and
                // message unchanged.
                Log.d(TAG, "syncAccount responseFail = " + message);
                listener.initFailure(code, message);
            }
        });
    }

    /**
     * 显示绑定账号弹出框.
     *
     * @param listener SDK初始化监听
     */
    private void showBindDialog(YiZhiInitListener listener) {
        // Cancel returns to doLogin with isBind false, which reads the preferences again and picks
        // a dialog from them.
        mContext.runOnUiThread(() -> new GameBindDialog(mContext, 0).setOnDialogListener(new GameBindDialog.OnDialogListener() {
            @Override
            public void onCancelButtonClick(Dialog dialog) {
                dialog.dismiss();
                doLogin(listener, false);
            }

            @Override
            public void onBindButtonClick(Dialog dialog, String code) {
                // The dialog stays open here. doBindUserInfo dismisses it on success or writes the
                // server error into it.
                doBindUserInfo(code, dialog, listener);
            }
        }).show());
    }

    /**
     * 绑定平台账号.
     *
     * @param code     平台分配的绑定码.
     * @param dialog   绑定账号弹出框.
     * @param listener SDK初始化监听
     */
    void doBindUserInfo(String code, Dialog dialog, YiZhiInitListener listener) {
        showLoading("绑定中");
        // The stored openid identifies the account to bind. The stored phone is not sent; it is
        // only saved back with the new token.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        String openId = sharedPreferences.getString("yz_user_openid", "");
        String phoneNum = sharedPreferences.getString("yz_user_phone_num", "");
        HashMap<String, String> mp = new HashMap<>();
        mp.put("channel_id", mChannelId);
        mp.put("app_id", mGameId);
        mp.put("openid", openId);
        mp.put("user_code", code);
        HttpEngine.getInstance().postASync(HTTP_HOST + "/v2/bind_center_user", mp, new HttpEngine.ResponseListener() {
            @Override
            public void responseSuccess(String response) {
                disLoading();
                try {
                    JSONObject object = new JSONObject(response);
                    // is_bind is saved before doLogin(listener, true) runs. Example: is_bind 1
                    // leads to the bind-success dialog, whose button calls loginRequest. With
                    // is_bind 0 and a stored openid, the register dialog opens instead.
                    if (object.getInt("status") == 0) {
                        String token = object.getJSONObject("info").getString("user_token");
                        int is_bind = object.getJSONObject("info").getInt("is_bind");
                        saveIsBind(is_bind);
                        mOpenId = object.getJSONObject("info").getString("openid");
                        saveUserInfo(phoneNum, token, mOpenId);
                        isSdkInit = true;
                        showToast("绑定成功");
                        dialog.dismiss();
                        saveISYKLogin(false);
                        doLogin(listener, true);
                    } else {
                        // On a refused bind, the server's error text is shown in the open dialog
                        // so the user can retry with another code.
                        String error = object.getString("error");
                        if (dialog instanceof GameBindDialog) {
                            ((GameBindDialog) dialog).SetNotice(error);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseFail(String code, String message) {
                // On a transport failure only the loading view is hidden. The bind dialog stays
                // up, and the listener is not called.
                disLoading();
                Log.d(TAG, "syncAccount responseFail = " + message);
            }
        });
    }

    /**
     * 显示绑定账号成功弹出框.
     *
     * @param listener SDK初始化监听
     */
    private void showBindSuccessDialog(YiZhiInitListener listener) {
        // Shown without runOnUiThread because its only caller is doLogin's UI-thread runnable.
        GameBindSuccessDialog dialog = new GameBindSuccessDialog(mContext, 0);
        dialog.setOnDialogListener(dialog1 -> {
            dialog1.dismiss();
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            String phoneNum = sharedPreferences.getString("yz_user_phone_num", "");
            String token = sharedPreferences.getString("yz_user_token", "");
            String openId = sharedPreferences.getString("yz_user_openid", "");
            // The confirm button logs in with the values doBindUserInfo just saved, so the flow
            // ends in initSuccess or initFailure.
            loginRequest(phoneNum, token, openId, listener);
        }).show();
    }

    /**
     * 显示登陆弹出框.
     *
     * @param phone    获取用户上次登陆的手机号
     * @param listener SDK初始化监听
     */
    private void showLoginDialog(String phone, YiZhiInitListener listener) {
        // The prefilled phone is the stored one, or "" when the dialog is reached from the
        // register dialog or after tourist registration fails.
        mContext.runOnUiThread(() -> new GameLoginDialog(mContext, mGameBrush).setMessage(phone)
                .setOnDialogListener(new GameLoginDialog.OnDialogListener() {
                    @Override
                    public void onGetAuthCodeButtonClick(Dialog dialog, String phoneNum, String authCode) {
                        ((GameLoginDialog) dialog).SetNotice("");
                        // SetNotice("") clears any earlier error before a new request, so a stale
                        // message is not left beside a fresh result.
                        getAuthCode(dialog, phoneNum);
                    }

                    @Override
                    public void onSureButtonClick(Dialog dialog, String phoneNum, String verifyCode, boolean isobtain) {
                        ((GameLoginDialog) dialog).SetNotice("");
                        // isobtain goes through to checkAuthCode, where true continues with
                        // doLogin and false opens the bind dialog.
                        checkAuthCode(phoneNum, verifyCode, dialog, listener, isobtain);
                    }

                    @Override
                    public void onRegisterButtonClick(Dialog dialog) {
                        dialog.dismiss();
                        // The login dialog is dismissed first. If tourist registration then fails
                        // in transport, no dialog is left on screen.
                        ykRegister(listener);
                    }
                }).show());
    }

    /**
     * 显示游客注册成功弹出框.
     *
     * @param phone    获取用户上次登陆的手机号
     * @param listener SDK初始化监听
     */
    private void ykRegisterSuccessDialog(String phone, YiZhiInitListener listener) {
        // Callers are doLogin's runnable and ykRegister's runOnUiThread, so it is built on the UI
        // thread without wrapping here.
        new GameRegisterDialog(mContext).setMessage(phone).setOnDialogListener(new GameRegisterDialog.OnDialogListener() {
            @Override
            public void onGetAuthCodeButtonClick(Dialog dialog, String phoneNum, String authCode) {
                ((GameRegisterDialog) dialog).SetNotice("");
                getAuthCode(dialog, phoneNum);
            }

            @Override
            public void onRegisterButtonClick(Dialog dialog, String phoneNum, String verifyCode) {
                ((GameRegisterDialog) dialog).SetNotice("");
                dialog.dismiss();
                // The phone and code typed in the dialog are not used here. Login runs with the
                // stored phone, token and openid, which for a tourist means an empty phone.
                SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
                String phonenum = sharedPreferences.getString("yz_user_phone_num", "");
                String token = sharedPreferences.getString("yz_user_token", "");
                String openId = sharedPreferences.getString("yz_user_openid", "");
                loginRequest(phonenum, token, openId, listener);
            }

            @Override
            public void onLoginButtonClick(Dialog dialog) {
                dialog.dismiss();
                // Switches to phone login with an empty prefill.
                showLoginDialog("", listener);
            }

            @Override
            public void onBindButtonClick(Dialog dialog) {
                dialog.dismiss();
                // Opens the bind-code dialog, which ends in doBindUserInfo or, on cancel, in
                // doLogin again.
                showBindDialog(listener);
            }
        }).show();
    }

    /**
     * 游客注册.
     *
     * @param listener SDK初始化监听
     */
    void ykRegister(YiZhiInitListener listener) {
        showLoading("注册中");
        // On a first run the stored openid is "", so the request carries an empty openid along
        // with the package name and is_brush.
        String packageName = mContext.getPackageName();
        String openId = mContext.getSharedPreferences(packageName, Context.MODE_PRIVATE)
                .getString("yz_user_openid", "");
        HashMap<String, String> mp = new HashMap<>();
        mp.put("app_id", mGameId);
        mp.put("channel_id", mChannelId);
        mp.put("openid", openId);
        mp.put("package_name", packageName);
        mp.put("is_brush", "" + mGameBrush);
        String url = HTTP_HOST + "/v2/tourist_register";

        HttpEngine.getInstance().postASync(url, mp, new HttpEngine.ResponseListener() {
            @Override
            public void responseSuccess(String response) {
                disLoading();
                Log.d(TAG, "ykAccount responseSuccess = " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    // Saves an empty phone with the new token and openid. A later doLogin then
                    // finds a phone of "" and an openid, and opens the register dialog again.
                    if (status == 0) {
                        String token = object.getJSONObject("info").getString("user_token");
                        mOpenId = object.getJSONObject("info").getString("openid");
                        saveUserInfo("", token, mOpenId);
                        saveISYKLogin(true);
                        // isSdkInit stays false here, so payment and real-name checks are refused
                        // until the user logs in from this dialog.
                        mContext.runOnUiThread(() -> ykRegisterSuccessDialog("", listener));
                    } else {
                        // Any non-zero registration status falls back to the phone login dialog
                        // with no prefill.
                        showLoginDialog("", listener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseFail(String code, String message) {
                disLoading();
                Log.d(TAG, "ykAccount responseFail = " + message);
            }
        });
    }

    /**
     * 获取短信验证码.
     *
     * @param dialog 显示验证码对话框.
     * @param phone  手机号.
     */
    void getAuthCode(Dialog dialog, String phone) {
        showLoading("获取验证码");
        // The endpoint depends on stored state, not on the phone typed in. Example: stored phone
        // "" with a stored openid (a tourist) uses tourist_send_verifi_code and adds openid. A
        // stored phone, or no openid at all, uses send_verifi_code.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        String phoneNum = sharedPreferences.getString("yz_user_phone_num", "");
        String openId = sharedPreferences.getString("yz_user_openid", "");
        HashMap<String, String> mp = new HashMap<>();
        mp.put("app_id", mGameId);
        mp.put("channel_id", mChannelId);
        mp.put("phone", phone);
        String url;
        if (TextUtils.isEmpty(phoneNum) && !TextUtils.isEmpty(openId)) {
            url = HTTP_HOST + "/v2/tourist_send_verifi_code";
            mp.put("openid", openId);
        } else {
            url = HTTP_HOST + "/v2/send_verifi_code";
        }
        HttpEngine.getInstance().postASync(url, mp, new HttpEngine.ResponseListener() {
            @Override
            public void responseSuccess(String response) {
                disLoading();
                Log.d(TAG, "syncAccount responseSuccess = " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getInt("status") == 0) {
                        // This response names the field open_id, not openid as elsewhere. Saving
                        // it lets the following checkAuthCode send the same account id.
                        String openid = object.getJSONObject("info").getString("open_id");
                        saveOpenId(openid);
                        showToast("获取验证码成功");
                    } else {
                        // Errors go to whichever of the two dialog types asked, so the user sees
                        // them without the dialog closing.
                        String error = object.getString("error");
                        if (dialog instanceof GameLoginDialog) {
                            ((GameLoginDialog) dialog).SetNotice(error);
                        } else if (dialog instanceof GameRegisterDialog) {
                            ((GameRegisterDialog) dialog).SetNotice(error);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseFail(String code, String message) {
                disLoading();
                Log.d(TAG, "syncAccount responseFail = " + message);
            }
        });
    }

    /**
     * 校验验证码.
     *
     * @param phone    手机号.
     * @param code     验证码.
     * @param dialog   显示对话框.
     * @param listener SDK初始化监听
     * @param obtain   true.继续登录流程，false.显示绑定账号弹出框.
     */
    void checkAuthCode(String phone, String code, Dialog dialog, YiZhiInitListener listener, boolean obtain) {
        showLoading("登录中");
        // Sends the openid saved by the last code request or login, so the server can match the
        // code to that account.
        String openId = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE)
                .getString("yz_user_openid", "");
        HashMap<String, String> mp = new HashMap<>();
        mp.put("phone", phone);
        mp.put("verify_code", code);
        mp.put("channel_id", mChannelId);
        mp.put("openid", openId);
        HttpEngine.getInstance().postASync(HTTP_HOST + "/v2/verification_code", mp, new HttpEngine.ResponseListener() {
            @Override
            public void responseSuccess(String response) {
                disLoading();
                try {
                    JSONObject object = new JSONObject(response);
                    // On success the bind flag and user info are saved and isSdkInit is set before
                    // the dialog closes, so either next step sees a logged-in state.
                    if (object.getInt("status") == 0) {
                        String token = object.getJSONObject("info").getString("user_token");
                        mOpenId = object.getJSONObject("info").getString("openid");
                        int is_bind = object.getJSONObject("info").getInt("is_bind");
                        saveIsBind(is_bind);
                        saveUserInfo(phone, token, mOpenId);
                        isSdkInit = true;
                        showToast("登录成功");
                        dialog.dismiss();
                        saveISYKLogin(false);
                        // Example: the login dialog passes isobtain true, so doLogin runs again
                        // and, with phone and openid now saved, opens the register dialog. With
                        // false, the bind-code dialog opens instead.
                        if (obtain) {
                            doLogin(listener, false);
                        } else {
                            showBindDialog(listener);
                        }
                    } else {
                        // A refused code keeps the dialog open with the server's error, ready for
                        // another try.
                        String error = object.getString("error");
                        if (dialog instanceof GameLoginDialog) {
                            ((GameLoginDialog) dialog).SetNotice(error);
                        } else if (dialog instanceof GameRegisterDialog) {
                            ((GameRegisterDialog) dialog).SetNotice(error);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseFail(String code, String message) {
                disLoading();
                Log.d(TAG, "syncAccount responseFail = " + message);
            }
        });
    }

    /**
     * 支付接口
     *
     * @param price    支付金额(分).
     * @param name     支付订单名称.
     * @param disc     支付订单描述.
     * @param extra    游戏传递给回调接口的扩展字段.
     * @param channel  支付渠道. alipay(支付宝通道),wxpay(微信通道)
     * @param listener 支付结果回调接口
     */
    public void doPay(int price, String name, String disc, String extra, String channel, YZPayListener listener) {
        // isSdkInit becomes true only after a successful login, bind or code-check response, and
        // loginOut resets it. price is in fen and is sent as a decimal string, e.g. 600
        // becomes "600", which is 6.00 yuan.
        if (!isSdkInit) {
            showToast("请先调用init方法初始SDK。");
            return;
        }
        // The channel is compared against the PayInfo names. A value matching neither returns with
        // no toast and no listener call, and a null channel throws a NullPointerException at
        // equals.
        if (channel.equals(PayInfo.ALIPAY.getName())) {
            //支付宝支付流程
            alPayRequest(price, name, disc, extra, listener);
        } else if (channel.equals(PayInfo.WXPAY.getName())) {
            //微信支付流程
            if (mPayPlugin == null) {
                showToast("请先调用initSDKWithLoginCallback方法初始化！");
                return;
            }
            // Alipay gets the listener passed down directly. WeChat needs it in the field because
            // nowPay's result receiver reads it later.
            this.mPayListener = listener;//保存参数
            wxPayRequest(price, name, disc, extra);
        }
    }

    /**
     * 销毁方法，释放支付插件。
     */
    public void destroy() {
        // Does nothing if initWithLogin's UI runnable never created the plugin.
        if (mPayPlugin != null) {
            mPayPlugin.onActivityDestroy();
        }
    }

    /**
     * 展示提示.
     *
     * @param message 要显示的内容.
     */
    private void showToast(String message) {
        // Posted to the UI thread, so network callbacks on other threads can call it safely.
        mContext.runOnUiThread(() -> {
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * 支付宝支付请求流程.
     *
     * @param price    支付金额(分).
     * @param name     支付订单名称.
     * @param disc     支付订单描述.
     * @param extra    游戏传递给回调接口的扩展字段.
     * @param listener 支付结果回调接口
     */
    private void alPayRequest(int price, String name, String disc, String extra, final YZPayListener listener) {
        // The caller's extra is sent as out_trade_no. Example: price 600 becomes total_amount
        // "600".
        showLoading("正在生成订单");
        HashMap<String, String> mp = new HashMap<>();
        mp.put("game_app_id", mGameId);
        mp.put("openid", mOpenId);
        mp.put("channel_id", mChannelId);
        mp.put("total_amount", "" + price);
        mp.put("subject", name);
        mp.put("body", disc);
        mp.put("out_trade_no", extra);
        HttpEngine.getInstance().postASync(HTTP_HOST + "/zfb_order", mp, new HttpEngine.ResponseListener() {
            @Override
            public void responseSuccess(String response) {
                disLoading();
                try {
                    JSONObject object = new JSONObject(response);
                    // The out_trade_no handed to the listener is the one from the response, not
                    // the extra passed in. A refused order reports payFail with the extra.
                    if (object.getInt("status") == 0) {
                        JSONObject data = object.getJSONObject("info");
                        doAliPay(data.getString("sdk_params"), data.getString("out_trade_no"), listener);
                    } else {
                        listener.payFail(extra, object.optString("error"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseFail(String code, String message) {
                disLoading();
                Log.d(TAG, "payRequest responseFail = " + message);
                // A transport failure reports payFail with the caller's extra, since no server
                // order number exists yet.
                listener.payFail(extra, message);
            }
        });
    }

    /**
     * 微信支付请求流程.
     *
     * @param price    支付金额(分).
     * @param name     支付订单名称.
     * @param disc     支付订单描述.
     * @param extra    游戏传递给回调接口的扩展字段.
     */
    private void wxPayRequest(int price, String name, String disc, String extra) {
        showLoading("正在生成订单");
        HashMap<String, String> mp = new HashMap<>();
        // Here the amount goes out as amount and extra as trade_no, with a fixed payChannelType.
        mp.put("app_id", mGameId);
        mp.put("openid", mOpenId);
        mp.put("channel_id", mChannelId);
        mp.put("amount", "" + price);
        mp.put("mhtOrderName", name);
        mp.put("mhtOrderDetail", disc);
        mp.put("payChannelType", "13");
        mp.put("trade_no", extra);
        HttpEngine.getInstance().postASync(HTTP_HOST + "/recharge_order", mp, new HttpEngine.ResponseListener() {
            @Override
            public void responseSuccess(String response) {
                disLoading();
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getInt("status") == 0) {
                        int authFlag = object.getJSONObject("info").getInt("auth_flag");  //auth_flag 为 1 时不发起支付
                        if (authFlag != 1) {
                            JSONObject data = object.getJSONObject("info");
                            // The order_id from the response is what every YZPayListener call in
                            // nowPay reports. When auth_flag is 1, the flow ends with no listener
                            // call.
                            nowPay(data.getString("order_id"), data.getString("message"));  //发起支付
                        }
                    } else {
                        // Uses the stored mPayListener, because this method receives no listener.
                        mPayListener.payFail(extra, object.optString("error"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseFail(String code, String message) {
                disLoading();
                Log.d(TAG, "payRequest responseFail = " + message);
                mPayListener.payFail(extra, message);
            }
        });
    }

    /**
     * 调用 第三方支付，微信支付 用于第三方支付流程.
     *
     * @param orderId 订单编号.
     * @param message 服务端返回的URL编码的支付参数.
     */
    private void nowPay(String orderId, String message) {
        // Runs on the UI thread so that the plugin is called from there.
        mContext.runOnUiThread(() -> {
            String payMessage = message;
            try {
                // The message from the server is URL-encoded and is decoded as UTF-8. If decoding
                // throws, the raw string goes to pay unchanged.
                payMessage = URLDecoder.decode(payMessage, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The plugin's respCode is mapped to a status that only picks the callback: "00"
            // success, "02" cancel, "01" and "03" fail. Example: "03" gives status 3, so
            // payFail(orderId, ...) carries respMsg. Any other code reaches payUnknown with both
            // code and message.
            mPayPlugin.setCustomLoading(mLoadingDialog).setCallResultReceiver(responseParams -> {
                int status;
                String respMsg = responseParams.respMsg;
                switch (responseParams.respCode) {
                    case "00":
                        status = 0;//支付成功
                        break;
                    case "01":
                        status = 2;//支付失败
                        break;
                    case "02":
                        status = 1;//支付取消
                        break;
                    case "03":
                        status = 3;//支付失败
                        break;
                    default:
                        status = -1;//未知状态
                }
                if (status == 0) {
                    mPayListener.paySuccess(orderId);
                } else if (status == 1) {
                    mPayListener.payCancel(orderId);
                } else if (status == 2 || status == 3) {
                    mPayListener.payFail(orderId, "交易失败，原因: " + respMsg);
                } else {
                    mPayListener.payUnknown(orderId, "respCode= " + responseParams.respCode + "  respMsg= " + respMsg);
                }
            }).pay(payMessage);
        });
    }

    /**
     * 显示等待框
     */
    public void showLoading(String msg) {
        // Before the plugin runnable in initWithLogin has run, this is a no-op, so early requests
        // show no loading view.
        if (mLoadingDialog != null)
            mContext.runOnUiThread(() -> {
                mLoadingDialog.setLoadingMsg(msg);
                mLoadingDialog.show();
            });
    }

    /**
     * 隐藏等待框
     */
    public void disLoading() {
        // A no-op when the loading view is null, which matches showLoading.
        if (mLoadingDialog != null)
            mContext.runOnUiThread(() -> {
                mLoadingDialog.dismiss();
            });
    }

    /**
     * 支付宝支付接口
     *
     * @param params      参数
     * @param outtradeNo: 订单号
     */
    public void doAliPay(String params, String outtradeNo, final YZPayListener listener) {
        // payV2 returns its result only when the payment UI finishes, so it runs on a new thread.
        // The listener is therefore called on that background thread, not on the UI thread.
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(mContext);
            Map<String, String> result = alipay.payV2(params, true);
            Log.i("msp", result.toString());

            PayResult payResult = new PayResult(result);
            String resultInfo = payResult.getResult();
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                listener.paySuccess(outtradeNo);
            } else {
                listener.payFail(outtradeNo, resultInfo);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    /**
     * 实名认证检查
     *
     * @param rListener 认证结果回调接口
     */
    public void checkAuthRealName(YiZhiAuthRealNameListener rListener) {
        // Two gates, both reported as authFailure("-1", ...): before init, and with no stored
        // phone, as after a tourist registration.
        if (!isSdkInit) {
            rListener.authFailure("-1", "请先调用init方法初始SDK。");
            return;
        }
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        String phoneNum = sharedPreferences.getString("yz_user_phone_num", "");
        if (TextUtils.isEmpty(phoneNum)) {
            rListener.authFailure("-1", "请先绑定手机号。");
            return;
        }
        HashMap<String, String> mp = new HashMap<>();
        mp.put("phone", phoneNum);
        mp.put("channel_id", mChannelId);
        // The stored phone identifies the user. mOpenId is not sent in this check.
        HttpEngine.getInstance().postASync(HTTP_HOST + "/check_idcard", mp, new HttpEngine.ResponseListener() {
            @Override
            public void responseSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    if (status == 0) {
                        JSONObject data = object.getJSONObject("info");
                        String isCheck = data.getString("is_check");
                        // is_check "1" means already verified and ends the check at once. Any
                        // other value opens the real-name dialog.
                        if (isCheck.equals("1")) {
                            rListener.authSuccess(true);
                        } else {
                            showAuthRealNameDialog(rListener);
                        }
                    } else {
                        // A non-zero status is reported with the status as the code and the whole
                        // raw response as the message.
                        rListener.authFailure(status + "", response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    rListener.authFailure("-1", response);
                }
            }

            @Override
            public void responseFail(String code, String message) {
                rListener.authFailure(code, message);
                Log.d(TAG, "payRequest responseFail = " + message);
            }
        });
    }

    /**
     * 显示实名认证弹出框
     *
     * @param rListener 认证结果回调接口
     */
    private void showAuthRealNameDialog(YiZhiAuthRealNameListener rListener) {
        // Cancel reports authSuccess(false) rather than authFailure, matching the listener's flag,
        // where false means the user cancelled.
        mContext.runOnUiThread(() -> new AuthRealNameDialog(mContext).setOnAuthRealNameListener(new AuthRealNameDialog.OnAuthRealNameListener() {
            @Override
            public void onSureButtonClick(Dialog dialog, String name, String idcard) {
                // The dialog stays open while the request runs. It is dismissed only on a
                // successful response.
                authRealNameRequest(dialog, name, idcard, rListener);
            }

            @Override
            public void onCancelButonClick(Dialog dialog) {
                dialog.dismiss();
                rListener.authSuccess(false);
            }
        }).show());
    }

    /**
     * 显示实名制认证成功弹出框
     */
    private void showAuthSuccessDialog(YiZhiAuthRealNameListener listener) {
        // The listener gets authSuccess(true) only after the user dismisses this dialog, not when
        // the server accepts the data.
        mContext.runOnUiThread(() -> new AuthSuccessDialog(mContext).setOnAuthSuccessListener(dialog -> {
            dialog.dismiss();
            listener.authSuccess(true);
        }).show());
    }

    /**
     * 实名认证请求
     */
    void authRealNameRequest(Dialog authDialog, String name, String idcard, YiZhiAuthRealNameListener rListener) {
        showLoading("实名认证");
        HashMap<String, String> mp = new HashMap<>();
        // Sends mOpenId from the last login together with the name and ID number typed in the
        // dialog.
        mp.put("openid", mOpenId);
        mp.put("channel_id", mChannelId);
        mp.put("id_card", idcard);
        mp.put("real_name", name);
        HttpEngine.getInstance().postASync(HTTP_HOST + "/auth_idcard", mp, new HttpEngine.ResponseListener() {
            @Override
            public void responseSuccess(String response) {
                disLoading();
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getInt("status") == 0) {
                        // Refreshes mOpenId from the response before closing the entry dialog and
                        // showing the success dialog.
                        mOpenId = object.getJSONObject("info").getString("openid");
                        authDialog.dismiss();
                        showAuthSuccessDialog(rListener);
                    } else {
                        // On a refused check, only a toast appears. The entry dialog stays open
                        // for another try, and the listener is not called.
                        showToast("实名认证失败，请检测姓名与身份证号码。");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseFail(String code, String message) {
                disLoading();
                // On a transport failure only the loading view is hidden. The entry dialog stays
                // up, and the listener is not called.
                Log.d(TAG, "payRequest responseFail = " + message);
            }
        });
    }

    /**
     * 支付相关回调方法.
     */
    public interface YZPayListener {

        /**
         * 支付取消.
         *
         * @param extra 透传的自定义参数
         */
        void payCancel(String extra);//取消支付

        /**
         * 支付失败
         *
         * @param extra
         * @param description
         */
        void payFail(String extra, String description);//失败

        /**
         * 支付成功.
         *
         * @param extra 透传的自定义参数
         */
        void paySuccess(String extra);//成功


        /**
         * 支付状态未知。
         *
         * @param extra       透传的自定义参数
         * @param description
         */
        void payUnknown(String extra, String description);//未知
    }

    /**
     * SDK初始化监听
     */
    public interface YiZhiInitListener {
        /**
         * 初始化成功.
         *
         * @param phoneNum 当前登陆的用户手机号
         * @param token    登陆成功的唯一标识
         * @param openID   用户在平台的openId
         */
        void initSuccess(String phoneNum, String token, String openID);

        /**
         * 初始化失败.
         *
         * @param code    错误号
         * @param message 错误信息
         */
        void initFailure(String code, String message);//初始化失败
    }

    /**
     * 实名认证结果监听.
     */
    public interface YiZhiAuthRealNameListener {
        /**
         * 成功.
         *
         * @param flag true.已完成实名认证，false.用户取消了实名认证。
         */
        void authSuccess(boolean flag);

        /**
         * 失败
         *
         * @param code    错误号
         * @param message 错误信息
         */
        void authFailure(String code, String message);//失败
    }

}
