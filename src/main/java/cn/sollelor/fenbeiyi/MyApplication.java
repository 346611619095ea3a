package cn.sollelor.fenbeiyi;

import android.app.Application;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * The application. The ad SDK is started only after the user has agreed to the privacy terms.
 */
public class MyApplication extends Application {
    //初始化广告sdk
    public void initSdk() {
        TTAdSdk.init(this, new TTAdConfig.Builder()
                .appId("YOUR_AD_APP_ID")
                .appName(getString(R.string.app_name))
                .build());
    }
}
