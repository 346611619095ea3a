/*
 * Drives the in-app browser screen under Robolectric by giving it "title" and "url" extras. It
 * then calls the WebView's chrome and view clients directly through their shadows, as a loaded
 * page would. The tests check what gets loaded and which title is shown. They also check that a
 * followed link opens another copy of the screen, and that a file chooser result, picked or
 * cancelled, reaches the page's callback.
 */
package cn.sollelor.fenbeiyi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sollelor.fenbeiyi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * Builds the screen through its full create, start and resume cycle; a null title or url is
     * passed as a null extra.
     */
    private static BrowserActivity open(String title, String url) {
        Intent intent = new Intent().putExtra("title", title).putExtra("url", url);
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    @Test
    public void loadsUrlWithTitleAndOpensLinksInNewScreen() {
        BrowserActivity activity = open("用户协议", "https://docs.example/terms.html");
        WebView webView = activity.findViewById(R.id.browser_web_view);
        TextView title = activity.findViewById(R.id.browser_title);
        assertEquals("https://docs.example/terms.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("用户协议", title.getText().toString());

        // A title reported by the page replaces the one that came from the intent.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "页面标题");
        assertEquals("页面标题", title.getText().toString());

        // Link navigation does not happen in place: the screen starts a new copy of itself
        // carrying the target url as its "url" extra.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://docs.example/next.html");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://docs.example/next.html", next.getStringExtra("url"));
    }

    @Test
    public void noUrlStaysBlank() {
        BrowserActivity activity = open("标题", null);
        assertNull(shadowOf((WebView) activity.findViewById(R.id.browser_web_view)).getLastLoadedUrl());
    }

    @Test
    public void fileChooserReturnsPickedFiles() {
        BrowserActivity activity = open(null, "https://docs.example/upload.html");
        WebView webView = activity.findViewById(R.id.browser_web_view);
        // A one-element array, so the lambda callback can store the value it receives and the test
        // can read it afterwards.
        Uri[][] got = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> got[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // Two URIs in the ClipData, so the callback must receive all of them in order, not only
        // the first.
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://a/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://a/2")));
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertEquals(2, got[0].length);
        assertEquals("content://a/2", got[0][1].toString());

        // A cancelled chooser still answers, with null.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> got[0] = value, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }
}
