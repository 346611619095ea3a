/*
 * Shows a launch screen that first gets the user's consent to the terms and privacy policy, then
 * requests a splash ad, shows it in the ad container, and finally opens MainActivity. onCreate
 * records the start time and calls privacyDialog. On stored or new consent, privacyDialog
 * initializes the SDK through the application and posts loadAd to the container. The ad callbacks
 * call goApp when loading or rendering fails or the ad closes. They also set mForceGoMain when the
 * ad shows or is clicked, so that coming back to this screen also moves on. goApp waits until
 * AD_TIME_OUT milliseconds have passed since mStartTime before switching screens.
 */
package cn.sollelor.fenbeiyi.ui.splash;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.sollelor.fenbeiyi.MainActivity;
import cn.sollelor.fenbeiyi.MyApplication;
import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.database.SettingsDao;
import cn.sollelor.fenbeiyi.ui.BrowserActivity;
import cn.sollelor.fenbeiyi.utils.NavigationBarHelper;
import cn.sollelor.fenbeiyi.utils.StatusBarHelper;
import cn.sollelor.fenbeiyi.utils.Utils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class SplashActivity extends AppCompatActivity {
    /**
     * Serves both as the request timeout handed to loadSplashAd and as the minimum time in
     * milliseconds that goApp keeps the splash visible after onCreate.
     */
    private static final int AD_TIME_OUT=3000;
    private static final String AD_CODE_ID = "888384520";
    /**
     * Wall-clock time set in onCreate; goApp measures its minimum wait from here.
     */
    private long mStartTime;
    private MyApplication mMyApplication;
    /**
     * Only the ad listener sets this, when the ad shows or is clicked; onResume reads it.
     */
    private boolean mForceGoMain;//判断是否强制跳到主页面

    private TTAdNative mTtAdNative;
    private FrameLayout mAdContainer;
    /**
     * Container size in pixels, captured in loadAd and used to size the ad request.
     */
    private int mAdWidthPx;
    private int mAdHeightPx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        StatusBarHelper.translucent(this);
        NavigationBarHelper.transparentNavBar(this);

        mStartTime=System.currentTimeMillis();
        mMyApplication=(MyApplication)getApplication();
        mAdContainer = findViewById(R.id.ad_container);

        privacyDialog();
    }


    /**
     * 广告时间结束，进入应用
     */
    private void goApp(){
        // Polls on a background thread so the UI thread is not blocked. For example, if the ad
        // closes 1200 ms after start, checks happen near 1200, 1700, 2200, 2700 and 3200 ms, and
        // the loop exits at 3200. When 3000 ms have already passed, or the clock reads earlier
        // than mStartTime, it exits at once.
        new Thread(()->{
            //等到启动后满AD_TIME_OUT毫秒再进入应用
            while (System.currentTimeMillis() - mStartTime >= 0 && System.currentTimeMillis() - mStartTime < AD_TIME_OUT) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Views and activity launches run on the UI thread. NEW_TASK with CLEAR_TASK starts
            // MainActivity in a fresh task, removing this splash from the back stack, and the zero
            // transition suppresses the switch animation.
            runOnUiThread(()->{
                mAdContainer.removeAllViews();
                Intent intent=new Intent(SplashActivity.this,MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(0,0);
            });
        }).start();
    }

    @Override
    protected void onResume(){
        //为了使点击广告后返回时进入应用
        if(mForceGoMain){
            // Before the ad has shown or been clicked, mForceGoMain is false, so a resume does
            // nothing here.
            goApp();
        }
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for the back key, consuming it so back cannot leave the splash; other keys
        // get the default handling.
        return (keyCode == KeyEvent.KEYCODE_BACK) || super.onKeyDown(keyCode,event);
    }

    /**
     * 加载广告
     */
    private void loadAd(){
        // Called through mAdContainer.post from privacyDialog, so these reads happen after
        // onCreate has returned. The image size is passed in pixels and the express view size in
        // dp via Utils.px2dp, both from this same container size.
        mAdWidthPx = mAdContainer.getWidth();
        mAdHeightPx = mAdContainer.getHeight();
        //创建TTAdNative
        mTtAdNative = TTAdSdk.getAdManager().createAdNative(this);
        //创建开屏广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AD_CODE_ID) //广告位id
                .setImageAcceptedSize(mAdWidthPx, mAdHeightPx)
                .setExpressViewAcceptedSize(Utils.px2dp(this, mAdWidthPx), Utils.px2dp(this, mAdHeightPx))
                .build();
        //请求广告，调用开屏广告异步请求接口
        mTtAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                // A null ad or a finishing activity skips the display and goes straight to goApp,
                // which still keeps the minimum wait.
                if(ad==null||isFinishing()){
                    goApp();
                }else{
                    // The listener is attached before showSplashView so that the show, click and
                    // close callbacks arrive. The container is emptied first so only this ad's
                    // view sits in it.
                    ad.setSplashAdListener(new SplashAdListener());
                    mAdContainer.removeAllViews();
                    ad.showSplashView(mAdContainer);
                }
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                goApp();
            }

            // Nothing happens on load success; the ad is displayed only after rendering succeeds
            // in onSplashRenderSuccess.
            @Override
            public void onSplashLoadSuccess() {
                //开屏广告加载成功回调
            }

            @Override
            public void onSplashLoadFail(CSJAdError error) {
                //开屏广告加载失败回调
                goApp();
            }
        }, AD_TIME_OUT);
    }

    /**
     * 开屏广告加载回调监听器
     */
    private class SplashAdListener implements CSJSplashAd.SplashAdListener {
        /**
         * As an inner class it writes the activity's mForceGoMain: show and click set it, while
         * close calls goApp directly.
         */
        @Override
        public void onSplashAdShow(CSJSplashAd ad) {
            //广告展示，广告正常展示回调
            mForceGoMain = true;
        }

        @Override
        public void onSplashAdClick(CSJSplashAd ad) {
            //广告点击，广告点击回调
            mForceGoMain = true;
        }

        @Override
        public void onSplashAdClose(CSJSplashAd ad, int closeType) {
            //广告关闭，进入应用
            goApp();
        }
    }

    /**
     * 弹出隐私策略弹窗
     */
    private void privacyDialog() {
        SettingsDao settingsDao=new SettingsDao(this);
        // Consent is already stored, so the SDK is initialized and loadAd is posted without the
        // dialog; initSdk runs before loadAd in both branches.
        if(settingsDao.isAgreeProtocol()){
            mMyApplication.initSdk();
            mAdContainer.post(()->{
                loadAd();
            });
        }else {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.show();
            dialog.setCancelable(false);//不能点击外部区域关闭
            Window window = dialog.getWindow();
            if (window != null) {
                //注意：一定要在show()之后调用
                window.setContentView(R.layout.dialog_privacy);//设置自定义布局
                window.setGravity(Gravity.CENTER);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//避免弹窗背景不是原尺寸填充屏幕
                WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
                windowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;//由于弹窗背静不是原尺寸，所以这里还需主动设置
                // Plain assignment replaces every existing window flag with FLAG_DIM_BEHIND alone,
                // the flag under which dimAmount takes effect.
                windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                windowLayoutParams.dimAmount = 0.5f;//设置灰度遮罩
                window.setAttributes(windowLayoutParams);

                TextView privacyContentTv = window.findViewById(R.id.dialog_privacy_content);
                //普通文本
                String plainText = "欢迎使用K5噪音分贝仪，我们非常重视您的隐私和个人信息保护。\n未您的经授权，我们不会收集、使用和共享您的个人信息。在您使用我们的服务前，请充分阅读并理解《用户协议》和《隐私政策》";
                // This plain text is replaced at the end by the spannable built from clickText,
                // which holds the same string, so indexes found in plainText apply to it.
                privacyContentTv.setText(plainText);
                //可点击文本
                String clickText = "欢迎使用K5噪音分贝仪，我们非常重视您的隐私和个人信息保护。\n未您的经授权，我们不会收集、使用和共享您的个人信息。在您使用我们的服务前，请充分阅读并理解《用户协议》和《隐私政策》";
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannableStringBuilder.append(clickText);
                // Searching from index 76 finds the first 《 at or after that point, which opens
                // the terms title.
                int termsStart = plainText.indexOf("《", 76);
                // The end is exclusive: with 《 at 80 and 》 at 85, the
                // span covers 80 to 86, so the closing bracket is included.
                int termsEnd = plainText.indexOf("》", termsStart) + 1;
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // Opens BrowserActivity with the page's title and address in the extras
                        // named title and url.
                        Intent intent=new Intent(window.getContext(), BrowserActivity.class);
                        intent.putExtra("title","用户协议");
                        intent.putExtra("url","https://docs.example/terms.html");
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        // Colors the link text and drops the default underline each time the span
                        // is drawn.
                        ds.setColor(0xff01d2f9);
                        ds.setUnderlineText(false); //去掉下划线
                    }
                }, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                // 去掉点击事件后的highlight状态文字背景
                spannableStringBuilder.setSpan(new BackgroundColorSpan(Color.WHITE), termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                // The policy title is the next 《…》 pair after the terms title, found by searching
                // from termsEnd.
                int privacyStart = plainText.indexOf("《", termsEnd);
                int privacyEnd = plainText.indexOf("》", privacyStart) + 1;
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // Same launch as the terms link, with the policy's title and address.
                        Intent intent=new Intent(window.getContext(), BrowserActivity.class);
                        intent.putExtra("title","隐私政策");
                        intent.putExtra("url","https://docs.example/privacy.html");
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(0xff01d2f9);
                        ds.setUnderlineText(false); //去掉下划线
                    }
                }, privacyStart, privacyEnd, 0);
                // 去掉点击事件后的highlight状态文字背景
                spannableStringBuilder.setSpan(new BackgroundColorSpan(Color.WHITE), privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                privacyContentTv.setMovementMethod(LinkMovementMethod.getInstance());//这个是必须要有的，否则点击无响应
                privacyContentTv.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

                TextView cancel=window.findViewById(R.id.dialog_privacy_cancel);
                // Refusing closes the dialog and finishes the activity, so the SDK is not
                // initialized and no ad is requested.
                cancel.setOnClickListener((view)->{
                    //拒绝授权
                    dialog.cancel();
                    finish();
                });
                TextView agree=window.findViewById(R.id.dialog_privacy_agree);
                agree.setOnClickListener((view)->{
                    //同意授权
                    dialog.cancel();
                    // Consent is saved before initialization, so later launches take the
                    // stored-consent branch above and skip this dialog.
                    settingsDao.setAgreeProtocol(true);
                    mMyApplication.initSdk();//初始化穿山甲sdk
                    // Posted the same way as in the stored-consent branch, so loadAd reads the
                    // container size from the next queued run.
                    mAdContainer.post(()->{
                        loadAd();
                    });
                });
            }
        }
    }
}
