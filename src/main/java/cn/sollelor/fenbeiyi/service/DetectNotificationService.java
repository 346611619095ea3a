/*
 * Keeps the app in the foreground by posting one persistent notification that reopens MainActivity
 * when tapped. onStartCommand builds the tap intent, registers the channel on Android 8 and later,
 * builds the notification and calls startForeground with ID 1. onDestroy cancels that same ID, so
 * both places must keep the number in step.
 */
package cn.sollelor.fenbeiyi.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import cn.sollelor.fenbeiyi.MainActivity;

import cn.sollelor.fenbeiyi.R;

public class DetectNotificationService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it only runs through start requests,
        // each of which reaches onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 创建返回应用的 Intent
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);//设置启动模式，将activity设置为singleTop
        // NEW_TASK only: clearing the task would end the measurement that the tap returns to.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every start reuse one PendingIntent and
        // refresh its extras instead of piling up new ones; FLAG_IMMUTABLE stops other apps from
        // filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The same ID must be given to the channel and to the builder below; on Android 8 and
        // later a notification posted to a channel that was never created is not shown.
        String CHANNEL_ID = "k5DetectForegroundService";
        String CHANNEL_NAME = getString(R.string.app_name);
        // Channels exist only from API 26; on older systems the builder ignores the channel ID.
        // Creating a channel that already exists again does not duplicate it, so repeated starts
        // are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("正在检测分贝值")
                .setContentText("点击打开")
                .setSmallIcon(2131492864)
                .setContentIntent(pendingIntent)
                .build();

        // ID 1 must match cancel(1) in onDestroy; changing only one of them leaves the
        // notification behind after the service stops.
        startForeground(1, notification);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // 通知 ID 当初发布时传入的通知 ID ，使用通知 ID 轻松精准取消。
            notificationManager.cancel(1);
        }
    }
}
