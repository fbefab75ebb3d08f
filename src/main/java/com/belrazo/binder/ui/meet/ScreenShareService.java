/*
 * An Android service that runs screen sharing in the foreground and holds the MediaProjection it
 * uses. Each onStartCommand posts a foreground notification and, for a non-null intent, builds a
 * projection from the "result_code" and "data" extras. Bound clients get the service through
 * LocalBinder and read the projection with getMediaProjection2. onDestroy leaves the foreground
 * state and stops and clears the projection. START_STICKY lets the system restart the service with
 * a null intent, in which case only the notification is posted.
 */
package com.belrazo.binder.ui.meet;

import core.AppContext;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.res.ColorRes2;
import app.res.DrawableIds;
import res.MipmapRes;
import app.res.StringRes;

import com.belrazo.util.Log;

public class ScreenShareService extends Service
{

    public ScreenShareService()
    {
    }

    private void showForegroundNotification()
    {
        // On Android 8 and later a notification only shows if a channel with this id already
        // exists.
        String channelId = AppContext.getAppName()+"$meet";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        PendingIntent pendingintent;
        Notification notification;
        int flags = 0;
        // On API 23 and up a flag is added to the PendingIntent; below that the flags stay 0.
        if(android.os.Build.VERSION.SDK_INT >= 23)
            flags = 67108864;
        pendingintent = PendingIntent.getActivity(this, 0, new Intent(), flags);
        notification = builder.setContentIntent(pendingintent).setLargeIcon(BitmapFactory.decodeResource(getResources(), MipmapRes.appIcon)).setContentTitle(getString(StringRes.screenShareNotificationTitle)).setSmallIcon(DrawableIds.notificationIcon).setColor(getResources().getColor(ColorRes2.notificationColor)).setContentText(getString(StringRes.screenShareNotificationText)).setWhen(System.currentTimeMillis()).build();
        notification.defaults = 1;
        // Casting the millisecond time to int keeps its low 32 bits, so the id can be negative and
        // differs between calls made at different milliseconds.
        startForeground((int)System.currentTimeMillis(), notification);
    }

    public MediaProjection getMediaProjection2()
    {
        return mediaProjection;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder, and all of them point to this same service.
        return new LocalBinder();
    }

    @Override
    public void onCreate()
    {
        Log.i("ScreenShareService", "onCreate()");
        super.onCreate();
    }

    @Override
    @TargetApi(21)
    public void onDestroy()
    {
        Log.i("ScreenShareService", "onDestroy()");
        super.onDestroy();
        // true removes the notification along with the foreground state.
        stopForeground(true);
        // The service can be destroyed without a projection, for example when every start intent
        // was null.
        if(mediaProjection != null)
        {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("ScreenShareService", "onStartCommand() intent={}", intent);
        showForegroundNotification();
        int resultCode;
        Intent data;
        if(intent != null)
        {
            // A missing extra gives -1.
            resultCode = intent.getIntExtra("result_code", -1);
            data = (Intent)intent.getParcelableExtra("data");
            // "media_projection" is the system name of the MediaProjectionManager service.
            android.media.projection.MediaProjectionManager projectionManager = (android.media.projection.MediaProjectionManager)getSystemService("media_projection");
            // Each non-null start intent replaces the projection held in the field.
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        }
        return START_STICKY;
    }

    private MediaProjection mediaProjection;

    public class LocalBinder extends Binder
    {

        public ScreenShareService getService()
        {
            return ScreenShareService.this;
        }

        public LocalBinder()
        {
        }
    }

}
