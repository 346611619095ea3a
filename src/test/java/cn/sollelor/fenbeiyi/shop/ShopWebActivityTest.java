package cn.sollelor.fenbeiyi.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sollelor.fenbeiyi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopWebActivityTest {
    private static final String URL = "https://shop.example/index.html";

    @Test
    public void loadsUrlOpensLinksAndAnswersCommands() {
        ShopWebActivity activity = Robolectric.buildActivity(ShopWebActivity.class,
                new Intent().putExtra("url", URL)).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        // An http(s) link opens a new shop screen.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/item");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShopWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://shop.example/item", next.getStringExtra("url"));

        // An app scheme whose app is missing asks to install it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "taobao://item.taobao.com/1");
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("未安装淘宝，请先安装", message.getText().toString());

        // A load error of the main frame shows the local error page; its reload goes back to the url.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, 404, "not found", URL);
        webView.loadUrl("about:blank");
        JsPromptResult result = new JsPromptResult(done -> { });
        assertTrue(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, URL, "cmd/reload", "", result));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, URL, "cmd/back", "", result));
        assertTrue(activity.isFinishing());
    }
}
