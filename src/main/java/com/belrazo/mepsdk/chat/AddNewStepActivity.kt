/*
 * Hosts AddStepFragment below a toolbar. The fragment gets the launching extras plus
 * arg_add_step_mode set to true. createIntent builds the launch intent from a Bundle. The activity
 * listens on the default EventBus from onCreate to onDestroy, and it closes on toolbar navigation
 * or on a bus event whose type is 228.
 */
package com.belrazo.mepsdk.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import base.BaseActivity
import app.event.BusEvent
import app.res.LayoutRes
import app.res.ViewIds2
import app.workflow.AddStepFragment
import com.google.android.material.appbar.MaterialToolbar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class AddNewStepActivity : BaseActivity() {

    private fun onNavigationClick(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activity_add_new_step)
        EventBus.getDefault().register(this)
        val toolbar = findViewById<MaterialToolbar>(ViewIds2.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { view: View ->
            onNavigationClick(
                view
            )
        }
        // The fragment is only added when the container is empty. After recreation the fragment
        // manager restores the earlier fragment, and adding another would stack a second copy.
        if (supportFragmentManager.findFragmentById(ViewIds2.fragment_container) == null) {
            val fragment: Fragment = AddStepFragment()
            val args = Bundle()
            args.putAll(intent.extras)
            args.putBoolean("arg_add_step_mode", true)
            fragment.arguments = args

            supportFragmentManager.beginTransaction().add(ViewIds2.fragment_container, fragment).commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Only delivered while registered, between the register call in onCreate and the unregister
     * call in onDestroy. Any other event type is ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        when (event.getType()) {
            228 -> {
                finish()
            }
        }
    }

    companion object {
        fun createIntent(context: Context, args: Bundle): Intent {
            val intent = Intent(context, AddNewStepActivity::class.java)
            intent.putExtras(args)
            return intent
        }
    }
}
