/*
 * Hosts the waiting room screen. start puts the join data and the user binder into the launch
 * intent under the keys "join_meeting_data" and "meet". onCreate passes those extras to one
 * WaitingRoomFragment. The back key goes to that fragment's leave confirmation instead of closing
 * the screen.
 */
package com.belrazo.mepsdk.waiting

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.model2.UserBinder
import app.res.LayoutRes
import app.res.ViewIds2
import meeting.JoinMeetingData
import base.BaseActivity

class WaitingRoomActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun start(context: Context, joinMeetingData: JoinMeetingData, userBinder: UserBinder) {
            val launchIntent = Intent(context, WaitingRoomActivity::class.java)
            // An Application context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (context is Application) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            launchIntent.putExtra("join_meeting_data", joinMeetingData)
            launchIntent.putExtra("meet", userBinder)
            context.startActivity(launchIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_waiting_room)
        // After a configuration change the fragment manager restores the fragment itself, so
        // adding it only when the tag is missing keeps a single copy.
        if (supportFragmentManager.findFragmentByTag("WaitingRoomFragment") == null) {
            supportFragmentManager.beginTransaction()
                .add(
                    ViewIds2.fragment_container,
                    WaitingRoomFragment.newInstance(intent.extras),
                    "WaitingRoomFragment"
                )
                .commit()
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(ViewIds2.fragment_container)
        if (fragment is WaitingRoomFragment) {
            fragment.confirmLeave()
        } else {
            super.onBackPressed()
        }
    }
}
