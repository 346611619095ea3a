/*
 * Drives ShopWebActivity's WebViewClient and WebChromeClient directly under Robolectric, without
 * loading real pages. It checks that the intent's url is loaded, and that an http(s) link starts a
 * new ShopWebActivity while a main-frame redirect stays in place. A taobao link must ask for the
 * app until its package is installed, then start an intent with that uri. After a load error, the
 * prompt commands must reload the url or finish the screen.
 */
package cn.sollelor.fenbeiyi.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sollelor.fenbeiyi.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopWebActivityTest {
    /**
     * This URL is never fetched, because Robolectric's WebView only records the URLs passed to
     * loadUrl.
     */
    private static final String URL = "https://shop.example/index.html";

    @Test
    public void loadsUrlOpensLinksAndAnswersCommands() {
        ShopWebActivity activity = Robolectric.buildActivity(ShopWebActivity.class,
                new Intent().putExtra("url", URL)).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The shadow records the last loadUrl, so this shows that creation loaded the url extra.
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        // An http(s) link opens a new shop screen.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/item");
        // The string overload's return value is not checked here, only the intent it started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShopWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://shop.example/item", next.getStringExtra("url"));
        // A server redirect of the page stays in this screen.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect("https://shop.example/landing")));
        // A null result means the redirect started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An app scheme whose app is missing asks to install it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "taobao://item.taobao.com/1");
        // The dialog's text is read from the platform message view.
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("未安装淘宝，请先安装", message.getText().toString());
        PackageInfo taobao = new PackageInfo();
        taobao.packageName = "com.taobao.taobao";
        // Registering the package with the shadow package manager makes the app count as installed
        // on the next attempt.
        shadowOf(activity.getPackageManager()).installPackage(taobao);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "taobao://item.taobao.com/1");
        // Once the app is installed, the link goes to an intent whose data is the original uri.
        assertEquals(Uri.parse("taobao://item.taobao.com/1"), shadowOf(activity).getNextStartedActivity().getData());

        // A load error of the main frame shows the local error page; its reload goes back to the url.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, 404, "not found", URL);
        // Moving the last loaded URL to about:blank means the reload check below proves that a new
        // load happened.
        webView.loadUrl("about:blank");
        // The result's listener does nothing; only the prompt's return value matters here.
        JsPromptResult result = new JsPromptResult(done -> { });
        // The page sends commands as prompt messages, and returning true means the activity
        // handled the prompt.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, URL, "cmd/reload", "", result));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, URL, "cmd/back", "", result));
        // cmd/back ends the activity here.
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds the smallest request the overload needs: a main-frame GET redirect with no user
     * gesture.
     */
    private static WebResourceRequest redirect(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
