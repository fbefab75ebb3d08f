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
        // a screen made again (rotation) keeps its host, whose graph (set in code) is set again to bring back its list
        val host = supportFragmentManager.findFragmentById(R.id.home_archived_container) as NavHostFragment?
            ?: NavHostFragment().also {
                supportFragmentManager.beginTransaction().replace(R.id.home_archived_container, it).setPrimaryNavigationFragment(it).commitNow()
            }
        // the list is opened over an empty start, so its pop (popBackStack) takes it off and closes this screen
        host.navController.graph = host.navController.createGraph(startDestination = "start") {
            fragment<Fragment>("start")
            fragment<UnarchivedConversationsFragment>("archived")
        }
        if (savedInstanceState == null) {
            host.navController.navigate("archived")
        }
        // The list pops itself when done: then this screen closes.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
                if (f is UnarchivedConversationsFragment && !isChangingConfigurations) {
                    finish()
                }
            }
        }, true)
    }
}
