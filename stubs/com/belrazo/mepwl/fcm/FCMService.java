/*
 * Stand-in for push delivery (Firebase Cloud Messaging), which this build does not have. A push
 * message reaches the app as an intent to this service whose extras are the message's data keys
 * (chat_id, feed_sequence, loc_key, action_loc_key, session_key, ...), the way the messaging
 * service hands them over; the service posts the notification whose tap opens
 * MEPNotificationActivity. Meet invitations first wait for the meet's status (MeetStatusMonitor).
 */
package com.belrazo.mepwl.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belrazo.mepwl.notification.MEPNotificationActivity;
import com.belrazo.util.Log;

public class FCMService extends Service {
    private static final String TAG = "FCMService";
    public static final String CHANNEL_ID = "mep_notifications";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(this, intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** A push message arrived: meet invitations wait for the meet's status, others notify now. */
    static void onMessageReceived(Context context, Intent message) {
        String meetId = message.getStringExtra("session_key");
        Log.d(TAG, "onMessageReceived: extras={}", message.getExtras());
        Intent tap = new Intent(context, MEPNotificationActivity.class).putExtras(message.getExtras());
        if (!TextUtils.isEmpty(meetId)) {
            new MeetStatusMonitor(context, message.getStringExtra("domain"), meetId).execute(tap);
        }
        handleMeetIntent(context, tap);
    }

    /** Posts the notification of a message; tapping it opens the intent. */
    public static void handleMeetIntent(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        String text = intent.getStringExtra("message");
        PendingIntent pi = PendingIntent.getActivity(context, notificationId(intent), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            NotificationManagerCompat.from(context).notify(notificationId(intent), b.build());
        } catch (SecurityException e) {
            Log.w(TAG, "handleMeetIntent: notifications not allowed", e);
        }
    }

    /** The user is already in this meet: its invitation notification goes away. */
    public static void handleCurrentMeet(Context context, String meetId) {
        NotificationManagerCompat.from(context).cancel(meetId.hashCode());
    }

    private static int notificationId(Intent intent) {
        String key = intent.getStringExtra("session_key");
        if (TextUtils.isEmpty(key)) {
            key = intent.getStringExtra("chat_id");
        }
        return key == null ? 0 : key.hashCode();
    }
}
