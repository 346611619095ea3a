/*
 * Shows a full-screen popup at the top of an Activity with a title and description for one
 * permission, picked by a type string. The constructor fills in the text and displays the popup at
 * once. show() dismisses any earlier popup through close() before building a new one, and the
 * static field keeps at most one popup that close() can later dismiss.
 */
package cn.sollelor.fenbeiyi.widget.popup;

import android.Manifest;
import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sollelor.fenbeiyi.R;

/**
 * 这个类用于显示权限相关功能的使用说明
 */
public class PermissionDesPopup extends PopupWindow {
    /**
     * The one popup opened by show(), kept so close() can dismiss it later.
     */
    private static  PermissionDesPopup permissionDesPopup;
    /**
     * Inflated layout that holds the title and description views; it is also passed as the anchor
     * to showAtLocation.
     */
    private View mRootView;

    /**
     * 定位权限
     */
    public static final String TYPE_LOCATION = "3";
    /**
     * 存储权限
     */
    public static final String TYPE_STORAGE = "4";

    /**
     * 摄像机权限 Manifest.permission.CAMERA
     */
    public static final String TYPE_CAMERA = Manifest.permission.CAMERA;
    /**
     * 录音权限 Manifest.permission.RECORD_AUDIO
     */
    public static final String TYPE_RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;


    /**
     * Constructing the popup also displays it; go through show() so the static field tracks it.
     */
    public PermissionDesPopup(Activity act,String type) {
        mRootView = LayoutInflater.from(act).inflate(R.layout.popup_permission_des, null);
        setContentView(mRootView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);


        // 根据申请权限的类型，加载不同的说明
        String des = "";
        String title = "";
        // A type that matches none of the four constants leaves both texts empty, so the popup
        // still shows with blank text; a null type makes this String switch throw
        // NullPointerException.
        switch (type){
            case TYPE_LOCATION:
                title = "位置权限使用说明";
                des = "用于分贝水印相机，添加位置信息水印时获取当前位置信息";
                break;
            case TYPE_STORAGE:
                title = "存储权限使用说明";
                des = "用于保存、分享分贝水印照片时，保存、读取照片文件";
                break;
            case TYPE_CAMERA:
                title = "相机权限使用说明";
                des = "用于分贝水印相机，拍摄当前环境照片";
                break;
            case TYPE_RECORD_AUDIO:
                title = "录音权限使用说明";
                des = "用于分贝检测、校准、分贝水印，通过麦克风获取当前环境音量计算分贝值";
                break;

        }

        setAnimationStyle(R.style.TopPopupAnimation);
        TextView titleTextView = mRootView.findViewById(R.id.title);
        TextView desTextView = mRootView.findViewById(R.id.des);

        titleTextView.setText(title);
        desTextView.setText(des);

        // Anchored at the top with zero offsets.
        showAtLocation(mRootView, Gravity.TOP, 0, 0);

    }

    /**
     * 显示一个权限提示弹窗
     * @param act 父类Activity
     * @param type 要显示的权限提示类型
     */
    public static void show(Activity act,String type){
        // Closing first means a second show() replaces the open popup instead of stacking another
        // on top.
        close();
        permissionDesPopup = new PermissionDesPopup(act,type);

    }

    /**
     * 关闭弹窗
     */
    public static void close(){
        if (permissionDesPopup != null){
            permissionDesPopup.dismiss();
            // Clearing the field makes later close() calls do nothing.
            permissionDesPopup = null;
        }
    }
}
