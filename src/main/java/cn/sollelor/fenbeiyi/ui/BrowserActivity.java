/*
 * Shows a web page in an in-app WebView, taking the address from the "url" extra and the heading
 * from the "title" extra or, once loaded, from the page's own title. Links never load in place:
 * each one the page follows starts a new BrowserActivity for that address, so Back steps through
 * the pages as separate screens. When the page asks for a file, onShowFileChooser stores the
 * page's callback and opens an image picker. onActivityResult then hands the picked URIs back
 * through that callback and clears it.
 */
package cn.sollelor.fenbeiyi.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.sollelor.fenbeiyi.R;

public class BrowserActivity extends AppCompatActivity {
    /**
     * Pending callback from the page's file request. It is set by onShowFileChooser, and
     * onActivityResultAboveL answers it and resets it to null; only the latest request is kept.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.themes));//更改底部导航栏颜色

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");
        // Without a URL nothing below is set up, so the screen shows only its bare layout.
        if (url == null) return; //这里没有错误处理，如果url为空直接退出

        TextView browserTitle = findViewById(R.id.browser_title);
        WebView webView = findViewById(R.id.browser_web_view);

        if(title != null)
            browserTitle.setText(title);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//允许使用 js
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不允许使用缓存
        webSettings.setDomStorageEnabled(true);//允许使用 DomStorage

        webView.setBackgroundColor(getResources().getColor(R.color.themes));

        //设置 WebViewClient
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps this WebView from loading the address itself; the new
                // activity loads it, leaving this page underneath.
                super.shouldOverrideUrlLoading(view, url);
                Intent intent = new Intent(BrowserActivity.this, BrowserActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                return true;
            }

        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page's title replaces any title that came in the extra.
                browserTitle.setText(title);
            }

            //上传文件
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // The WebView waits on this callback until onReceiveValue is called on it, even
                // with null.
                uploadMessageAboveL = filePathCallback;
                Intent intent = Intent.createChooser(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), null);

                startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);

                // Returning true tells the WebView the request is handled here, so
                // onActivityResultAboveL must answer the callback.
                return true;
            }
        });

        webView.loadUrl(url);//加载网页
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Ignores other request codes and any result that arrives with no callback pending.
        if (requestCode == FILE_CHOOSER_RESULT_CODE && null != uploadMessageAboveL) {
            onActivityResultAboveL(requestCode, resultCode, intent);
        }
    }

    //上传文件
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
            return;
        }

        // Stays null on cancel or an empty result; passing null tells the page that no file was
        // chosen.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A data string replaces any clip items gathered above; for example, three clip
                // items plus a data URI deliver only that one URI.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        uploadMessageAboveL.onReceiveValue(results);
        // Cleared so the guard above ignores a late result until the page asks again.
        uploadMessageAboveL = null;
    }

    public void onClickBack(View view) {
        finish();
    }
}
