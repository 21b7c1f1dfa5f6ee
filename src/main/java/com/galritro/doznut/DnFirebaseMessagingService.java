package com.galritro.doznut;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.belvatix.doznut.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Push service. Each message's data carries alarmIdx, pushUrl, title, body and an optional image
 * URL. It is shown on the app's notification channel; a tap opens ActIntro with the data as
 * pushData. Inside the Do Not Disturb window the notification shows without sound or vibration.
 * onMessageReceived runs off the main thread, so the image can be downloaded here.
 */
public class DnFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        HashMap<String, String> pushData = new HashMap<>(remoteMessage.getData());
        ClsSetting setting = new ClsSetting(this);
        ClsDnApi dnApi = new ClsDnApi(this);

        // 수신 로그
        if ("Y".contentEquals(setting.getAllPushLog()) || "Y".contentEquals(setting.getSitePushLog())) {
            dnApi.pushReceiveComplete(pushData.get("alarmIdx"));
        }

        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(this, ActIntro.class);
        intent.putExtra("pushData", pushData);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(pushData.get("title"))
                .setContentText(pushData.get("body"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        String image = pushData.get("image");
        if (image != null && !"".contentEquals(image)) {
            Bitmap bitmap = dnApi.imgDownload(image);
            if (bitmap != null) {
                builder.setLargeIcon(bitmap).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
            }
        }

        if (isDoNotDisturbTime(setting)) {
            // No sound or vibration: from Android 8 the channel decides them, and a notification of
            // a group whose alerts go to the summary only makes none.
            builder.setDefaults(0)
                    .setGroup("do_not_disturb")
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
    }

    // 방해금지 시간대 여부 (시작이 끝보다 늦으면 자정을 넘는 구간)
    private boolean isDoNotDisturbTime(ClsSetting setting) {
        if (!setting.getDoNotDisturb()) {
            return false;
        }
        int start = getMinuteOfDay(setting.getDoNotDisturbStartTimeAmPm(), setting.getDoNotDisturbStartTime());
        int end = getMinuteOfDay(setting.getDoNotDisturbEndTimeAmPm(), setting.getDoNotDisturbEndTime());
        Calendar now = Calendar.getInstance();
        int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        if (start <= end) {
            return current >= start && current < end;
        }
        return current >= start || current < end;
    }

    // "hh:mm" in 12-hour form with AM/PM, read the way ActSettingDoNotDisturb reads it
    private int getMinuteOfDay(String amPm, String time) {
        String[] times = time.split(":");
        int hourOfDay = Integer.valueOf(times[0]);
        if ("PM".contentEquals(amPm) && hourOfDay < 12) {
            hourOfDay += 12;
        }
        return hourOfDay * 60 + Integer.valueOf(times[1]);
    }
}
