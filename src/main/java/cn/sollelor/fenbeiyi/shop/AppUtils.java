/*
 * Hands a URL to an installed third-party app. Each go method checks by package name whether its
 * app is present. If it is, the method starts an ACTION_VIEW intent with the URL as data. If not,
 * it shows a one-button dialog that names the missing app. Only goTaobao also pins an explicit
 * activity class and adds FLAG_ACTIVITY_NEW_TASK. The other methods let the system pick the
 * handler for the URI.
 */
package cn.sollelor.fenbeiyi.shop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppUtils {
    /**
     * 判断是否安装应用
     */
    public static final boolean isInstallApp(Context context, String packageName) {
        //获取PackageManager
        PackageManager packageManager = context.getPackageManager();
        // Stays false unless getPackageInfo returns without throwing.
        boolean flag = false;
        // The returned PackageInfo is not used. The call only serves as a test: it throws
        // NameNotFoundException when the package is absent.
        try {
            //通过包名获取了应用信息
            packageManager
                    .getPackageInfo(packageName,
                            PackageManager.GET_GIDS);
            flag = true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            flag = false;
        }
        return flag;
    }

    /**
     * 打开淘宝
     */
    public static final void goTaobao(Context context, String url) {
        // url keeps its taobao scheme. The intent names an explicit activity class inside that
        // package.
        if (isInstallApp(context, "com.taobao.taobao")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));//url为你要链接的地址
            intent.setClassName("com.taobao.taobao", "com.taobao.browser.BrowserActivity");
            // NEW_TASK lets the intent start even when context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            notInstallDialog(context, "淘宝");
        }
    }

    /**
     * 打开拼多多
     */
    public static final void goPdd(Context context, String url) {
        // The install check only shows that the package exists. The handler is whatever app the
        // system resolves for the URI's scheme.
        if (isInstallApp(context, "com.xunmeng.pinduoduo")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } else {
            notInstallDialog(context, "拼多多");
        }
    }

    /**
     * 打开京东
     */
    public static final void goJD(Context context, String url) {
        // Same flow as goPdd, with a different package name and dialog label.
        if (isInstallApp(context, "com.jingdong.app.mall")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } else {
            notInstallDialog(context, "京东");
        }
    }

    /**
     * 打开抖音
     */
    public static final void goDY(Context context, String url) {
        // Same flow again. Only the package name and the app name in the dialog change.
        if (isInstallApp(context, "com.ss.android.ugc.aweme")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } else {
            notInstallDialog(context, "抖音");
        }
    }

    /**
     * 打开美团
     */
    public static final void goMeiTuan(Context context, String url) {
        if (isInstallApp(context, "com.sankuai.meituan")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } else {
            notInstallDialog(context, "美团");
        }
    }

    /**
     * 打开微信
     */
    public static final void goWeiXin(Context context, String url) {
        // Same flow. If no installed app handles the URI, startActivity throws
        // ActivityNotFoundException to the caller.
        if (isInstallApp(context, "com.tencent.mm")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } else {
            notInstallDialog(context, "微信");
        }
    }

    /**
     * 打开QQ
     */
    public static final void goQQ(Context context, String url) {
        if (isInstallApp(context, "com.tencent.mobileqq")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } else {
            notInstallDialog(context, "QQ");
        }
    }

    /**
     * 未安装的弹窗
     */
    private static final void notInstallDialog(Context context, String appName) {
        // An AlertDialog needs a context that can host a window, such as an activity. The shop
        // activity passes itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage("未安装" + appName + "，请先安装")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The only button just closes the dialog. Nothing else follows.
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
