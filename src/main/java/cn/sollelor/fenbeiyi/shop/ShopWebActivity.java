/*
 * Shows a shop page in a WebView that has JavaScript and DOM storage turned on. It routes each
 * navigation by URL scheme: web links go to new instances of this activity, and the listed app
 * schemes go to the matching AppUtils method. When the main frame fails to load, a bundled error
 * page replaces it. The page can send JavaScript prompt() calls with "cmd/" messages to close this
 * screen or reload the start URL. Both WebView clients are installed before the first loadUrl, so
 * the first load already passes through them.
 */
package cn.sollelor.fenbeiyi.shop;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import cn.sollelor.fenbeiyi.R;

/**
 * Shows a shop page in a WebView. The URL comes from the "url" intent extra, and every followed
 * web link opens a new instance of this activity; a server redirect stays in this one.
 */
public class ShopWebActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * The start URL from the intent. "cmd/reload" uses it to reload the page.
     */
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A white status bar with the light flag makes the system draw dark status icons, so they
        // stay visible.
        getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_shop_web);

        webView = findViewById(R.id.webView);
        WebSettings settings = this.webView.getSettings();
        // 设置可用JavaScript
        settings.setJavaScriptEnabled(true);
        // LOAD_DEFAULT uses the cache as the HTTP cache headers allow.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //缓存,localStorage本地存储可用
        settings.setDomStorageEnabled(true);

        //设置background为透明
        webView.setBackgroundColor(0x00ffffff);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                int scheme_index = url.indexOf("://");
                String scheme = url.substring(0, scheme_index < 0 ? 0 : scheme_index);
                // 判断scheme
                if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || scheme.length() == 0) {
                    Intent intent = new Intent(ShopWebActivity.this, ShopWebActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else if (scheme.equalsIgnoreCase("taobao")) {
                    AppUtils.goTaobao(ShopWebActivity.this, url);
                } else if (scheme.equalsIgnoreCase("openApp.jdMobile")) {
                    AppUtils.goJD(ShopWebActivity.this, url);
                } else if (scheme.equalsIgnoreCase("pinduoduo")) {
                    AppUtils.goPdd(ShopWebActivity.this, url);
                } else if (scheme.equalsIgnoreCase("snssdk1128")) {
                    AppUtils.goDY(ShopWebActivity.this, url);
                } else if (scheme.equalsIgnoreCase("imeituan")) {
                    AppUtils.goMeiTuan(ShopWebActivity.this, url);
                } else if (scheme.equalsIgnoreCase("weixin")) {
                    AppUtils.goWeiXin(ShopWebActivity.this, url);
                } else if (scheme.equalsIgnoreCase("mqq")){
                    AppUtils.goQQ(ShopWebActivity.this, url);
                }
                // Always consumed: unmatched schemes are dropped, and this view follows only the
                // first load and its redirects by itself.
                return true;
            }

            // Newer WebView versions call this request-based overload and pass its result back.
            // Returning false lets the view load the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A server redirect of a web page is followed in this view; app schemes go below.
                String scheme = request.getUrl().getScheme();
                if (request.isRedirect() && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) return false;
                // Non-redirect navigations and all app schemes go through the string overload,
                // which always consumes them.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // 这个方法在6.0才出现
                if (request.isForMainFrame()) {
                    //显示错误页面
                    webView.loadUrl("file:///android_asset/html/webViewError.html");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On M and later, the request-based overload's super call already forwards
                // main-frame errors here, so returning stops the error page from loading twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
                //加载本地错误页面
                webView.loadUrl("file:///android_asset/html/webViewError.html");
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // message is the text passed to prompt() by page script. confirm("") answers the
                // prompt, so the script receives "" and no dialog is shown.
                if (message.equals("cmd/back")) { //关闭焦点窗口
                    finish();
                    result.confirm("");
                    return true;
                } else if (message.equals("cmd/reload")) { //重载网页
                    // This reloads the original start URL, not whatever page is showing now.
                    webView.loadUrl(mUrl);
                    result.confirm("");
                    return true;
                } else if (message.length() > 4 && message.substring(0, 4).equals("cmd/")) {
                    result.confirm("");
                    return true;
                } else {
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }
            }
        });

        // The load happens only after both clients are set, so the first navigation already uses
        // them.
        mUrl = getIntent().getStringExtra("url");
        webView.loadUrl(mUrl);
        // Focus lets keyboard input reach the page without a tap first.
        webView.requestFocus();
    }

}
