/*
 * Shows a fixed screen from LayoutRes.activityFlowIllustration under a toolbar whose navigation
 * icon goes back, and createIntent builds its launch intent.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.res.LayoutRes
import app.res.ViewIds2
import base.BaseActivity

class FlowIllustrationActivity : BaseActivity() {
    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activityFlowIllustration)
        // The toolbar is bound before setSupportActionBar, which needs the view.
        toolbar = findViewById(ViewIds2.toolbar)
        super.setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            // The up arrow is shown but the home icon is not.
            actionBar.setDisplayShowHomeEnabled(false)
        }
        toolbar.setNavigationOnClickListener { view: View -> onNavigationClick(view) }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private lateinit var toolbar: Toolbar

    companion object {
        /**
         * Create an intent for launching the activity.
         */
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, FlowIllustrationActivity::class.java)
            // Launching from an Application context needs FLAG_ACTIVITY_NEW_TASK.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }
}
