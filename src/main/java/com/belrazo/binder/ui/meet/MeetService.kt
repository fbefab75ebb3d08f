/*
 * Keeps a meeting running as a foreground service, with an ongoing notification that reopens the
 * meeting screen. onCreate posts the notification right away. An END_MEET action stops the
 * service, and removing the app's task leaves the meeting through MeetManager. Resource lookups
 * made by the service, including those for the notification's colour, go through getResources and
 * so through ResourcesWrapper.
 */
package com.belrazo.binder.ui.meet

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import base.ResourcesWrapper
import app.call3.CallManager
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.util.Log
import core.AppContext
import app.res.ColorRes2
import app.res.DrawableIds
import app.res.StringRes

class MeetService : Service() {

    private var wrappedResources: Resources? = null


    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate()")
        // The service enters the foreground as soon as it is created, so the system treats it as a
        // foreground service for its whole life; -1001 is the notification id it holds.
        super.startForeground(-1001, createNotification())
    }

    private fun createNotification(): Notification {
        // The channel id is the app-wide prefix followed by "$meet". The escaped dollar keeps it a
        // literal character rather than a template.
        val builder = NotificationCompat.Builder(this, AppContext.getChannelIdPrefix() + "\$meet")
        builder.setOngoing(true).setAutoCancel(false).setPriority(-1)
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(DrawableIds.meet_notification_icon).setColor(resources.getColor(ColorRes2.meet_notification_color)).setContentTitle(getString(StringRes.meet_notification_title)).setContentText(getString(StringRes.meet_notification_text))
        val activityIntent = Intent(this, Navigator.getActivityClass(4))
        // The call_type extra is added only while CallManager reports an active call, so the
        // opened screen can tell a call is in progress.
        if (CallManager.getInstance().call != null) {
            activityIntent.putExtra("call_type", 0)
        }
        activityIntent.putExtra("meet_foreground_notification", true)
        // FLAG_IMMUTABLE is added from API 23, where it first exists; Android 12 and later reject
        // PendingIntents that lack a mutability flag.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, activityIntent, if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT))
        return builder.build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand(), intent={}", intent)
        if (intent != null) {
            // Any other action, or a null intent, falls through and leaves the service running.
            if ("belrazo.intent.action.END_MEET" == intent.action) {
                super.stopSelf()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        Log.i(TAG, "onTaskRemoved()")
        // Swiping the app away ends the user's part in the meeting rather than leaving the session
        // open in the background.
        MeetManager.getInstance().leaveMeet(null)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * While wrappedResources is null, each call builds a fresh ResourcesWrapper around the base
     * resources.
     */
    override fun getResources(): Resources {
        return if (wrappedResources != null) {
            wrappedResources as Resources
        } else ResourcesWrapper(super.getResources())
    }

    companion object {
        private val TAG = MeetService::class.java.simpleName
    }
}
