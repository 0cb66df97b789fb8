package info.androidhive.CJCUmedicalCarefully.Broadcast;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Receives the reminder alarms Fragment1 sets and shows a notification naming the medicine and
 * whether it is taken before or after the meal.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        String medicalName = intent.getStringExtra("medicalName");
        String eatStatus = intent.getStringExtra("eatStatus");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "用藥提醒", NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("用藥提醒")
                .setContentText(eatStatus + "請服用：" + medicalName)
                .setAutoCancel(true);
        // Each alarm gets its own id, so one reminder does not replace another.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
