package com.example.meso;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Receives the weekly alarms set in Nivelet_Activity.pickup_metoda and posts a reminder to
 * practise. Tapping it opens the app at Welcome.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "kujtesa_javore";

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.njoftimi_kanali), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent open = new Intent(context, Welcome.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent openApp = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.aaa_niveli_fillestar_icon)
                .setContentTitle(context.getString(R.string.njoftimi_titulli))
                .setContentText(context.getString(R.string.njoftimi_teksti))
                .setContentIntent(openApp)
                .setAutoCancel(true);

        // Each weekday posts under its own id, 1 to 7, as pickup_metoda puts it in the intent.
        manager.notify(intent.getIntExtra("notificationId", 0), builder.build());
    }
}
