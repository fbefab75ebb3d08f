package com.belrazo.mepsdk.timeline

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.fragment
import base.BaseActivity
import com.belrazo.mepwl.R

/**
 * The archived chats (UnarchivedConversationsFragment), in a navigation host: the fragment pops
 * itself when it is done, which closes this screen.
 */
class ArchivedConversationsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = R.id.home_archived_container
        setContentView(container)
        if (savedInstanceState == null) {
            val host = NavHostFragment()
            supportFragmentManager.beginTransaction().replace(R.id.home_archived_container, host).setPrimaryNavigationFragment(host).commitNow()
            // the list is opened over an empty start, so its pop (popBackStack) takes it off and closes this screen
            host.navController.graph = host.navController.createGraph(startDestination = "start") {
                fragment<Fragment>("start")
                fragment<UnarchivedConversationsFragment>("archived")
            }
            host.navController.navigate("archived")
            // The list pops itself when done: then this screen closes.
            host.childFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
                    if (f is UnarchivedConversationsFragment && !isChangingConfigurations) {
                        finish()
                    }
                }
            }, false)
        }
    }
}
