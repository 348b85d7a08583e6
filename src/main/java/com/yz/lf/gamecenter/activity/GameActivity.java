/*
 * Shows the game page in a full-screen WebView that is started only after YiZhiSDK has initialized
 * and logged in. onCreate builds the layout, sets up the WebView and registers a JavascriptAction
 * as "nativeObj", hides the system bars, then starts the SDK login. On initSuccess the login
 * background is hidden, the openId is handed to the bridge and GAME_URL is loaded. On initFailure
 * a dialog is shown whose button finishes the activity. Navigation stays on GAME_URL's host, two
 * back presses within 2 seconds exit, and onDestroy tears down both the WebView and the SDK.
 */
package com.yz.lf.gamecenter.activity;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.yz.lf.gamecenter.BuildConfig;
import com.yz.lf.gamecenter.R;
import com.yz.lf.pay.YiZhiSDK;

public class GameActivity extends AppCompatActivity {
    /**
     * Build-time values from BuildConfig, passed to the SDK login call and to the JavaScript
     * bridge.
     */
    private final String CHANNEL_ID = BuildConfig.CHANNEL_ID;
    private final String GAME_ID = BuildConfig.GAME_ID;
    private final String GAME_URL = BuildConfig.GAME_URL;
    private final String HTTP_HOST = BuildConfig.API_SDK_PAY;
    private final int GAME_BRUSH = BuildConfig.GAME_BRUSH;

    private WebView webView;
    private JavascriptAction mJavascriptAction;
    private ImageView loginBg;
    /**
     * Time of the last back press in milliseconds; it starts at 0, so the first press always shows
     * the toast.
     */
    private long mTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_activity_game);

        loginBg = findViewById(R.id.activity_game_login_bg);
        // The background covers the screen until login succeeds, because nothing is loaded into
        // the WebView before then.
        loginBg.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.activity_game_webview);

        // Must run before initWithLogin, because the success callback uses mJavascriptAction,
        // which initWebView creates.
        initWebView(webView);

        setFullScreen();

        ImmersionBar.with(this)
                .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
                .transparentNavigationBar()
                .fullScreen(true)
                .init();

        YiZhiSDK.getInstance().initWithLogin(this, CHANNEL_ID, GAME_ID, GAME_BRUSH, new YiZhiSDK.YiZhiInitListener() {
            @Override
            public void initSuccess(String ext, String username, String openId) {
                // The SDK result is moved onto the UI thread, because views and WebView calls
                // belong there.
                runOnUiThread(() -> {
                    //登录画面背景隐藏
                    loginBg.setVisibility(View.GONE);

                    // The openId is set before the page loads, so bridge calls such as
                    // getAuthCodeForOpenapi already have it.
                    mJavascriptAction.setOpenId(openId);
                    webView.loadUrl(GAME_URL);
                });
            }

            @Override
            public void initFailure(String code, String message) {
                showErrorDialog();
            }
        });
    }

    private void initWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 200 * 1024 * 1024 = 209,715,200 bytes, or 200 MB, as the app cache limit.
        settings.setAppCacheMaxSize(200 * 1024 * 1024);
        settings.setDomStorageEnabled(true);
        settings.setSaveFormData(false);

        // The test is strictly above API 21, so API 21 itself takes the else branch and gets no
        // mixed-content setting.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        } else {
            settings.setBlockNetworkImage(false);
        }

        mJavascriptAction = new JavascriptAction(this, webView, CHANNEL_ID, GAME_ID, HTTP_HOST);
        // Page scripts reach the bridge under the global name "nativeObj".
        webView.addJavascriptInterface(mJavascriptAction, "nativeObj");

        //不显示滚动条
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //只在游戏站点内跳转，其他站点的页面拿不到nativeObj
                if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(GAME_URL).getHost())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            // These overrides only call the defaults and leave page events unchanged.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }


            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Progress updates are ignored; there is no loading indicator.
            @Override
            public void onProgressChanged(WebView arg0, int arg1) {

            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after super.onDestroy, and the shared SDK singleton is released
        // with this activity.
        webView.destroy();
        YiZhiSDK.getInstance().destroy();
    }

    //进入全屏操作代码
    public void setFullScreen() {
        // Window flags only take effect when the changed attributes are written back with
        // setAttributes below.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        //设置窗口全屏
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

        //设置异形屏区域允许全屏显示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28+, short-edges mode lets content draw into the display cutout instead of
            // leaving a black band.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        getWindow().setAttributes(lp);

//        SYSTEM_UI_FLAG_FULLSCREEN：Activity全屏显示，且状态栏被隐藏覆盖掉。
//        SYSTEM_UI_FLAG_LAYOUT_STABLE:通常和SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN、　
//        SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION配合使用，以免触发其他系统UI变化时　　导航栏闪烁
//        SYSTEM_UI_FLAG_HIDE_NAVIGATION:隐藏虚拟按键(导航栏)。有些手机会用虚拟按键来代替物理按键
//        SYSTEM_UI_FLAG_IMMERSIVE_STICKY:沉浸式体验， 屏幕下方没有黑条
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    //错误提示弹窗
    private void showErrorDialog() {
        // The dialog's only button finishes the activity, so a failed SDK init leaves no way to
        // continue in the game.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("服务器维护中，请稍后重试。")
                .setPositiveButton("确定", (dialogInterface, i) -> {
                    finish();
                }).create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //返回键实现
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: the first press finds a gap far over 2000 ms, so it shows the toast and
            // records the time. A second press 1500 ms later finishes the activity. A press 2500
            // ms later shows the toast again and restarts the window.
            if (System.currentTimeMillis() - mTime > 2000) {
                Toast.makeText(GameActivity.this, "再按一次退出APP", Toast.LENGTH_SHORT).show();
                mTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Back is always consumed here, so the WebView never steps back through its page
            // history.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
