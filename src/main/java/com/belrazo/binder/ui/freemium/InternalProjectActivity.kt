/*
 * Extends the base project screen with a subscription to the default EventBus. It registers in
 * onCreate and unregisters in onDestroy, so events arrive only while the activity exists. An event
 * of type 240 collapses the app bar with animation, and every other type is ignored.
 */
package com.belrazo.binder.ui.freemium

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.event.BusEvent
import app.placeholder.ProjectActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class InternalProjectActivity : ProjectActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(evt: BusEvent) {
        if (evt.type == 240) {
            getAppBarLayout().setExpanded(false, true)
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context) =
            Intent(context, InternalProjectActivity::class.java)
    }
}
