/*
 * Lets the user pick a single contact from a hosted InviteContactsFragment and returns it to the
 * caller as the "arg_contact_info" result extra. Intent extras choose the title, invite type,
 * contact type and a bitmask of selectable contact kinds. The nested listener checks each tapped
 * member against that bitmask and, for invite types 25 and 31, checks a member-count limit through
 * MembersCountViewModel before finishing. The search menu item forwards submitted queries and
 * expand or collapse events to the fragment. A selection can only finish after onCreateOptionsMenu
 * has run, because finishing reads the search menu item.
 */
package com.belrazo.mepsdk.profile.presence

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import base.BaseActivity
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import contact.ContactInfo
import contacts.MemberHolder
import core.AppContext
import app.interactor.ResultCallback
import app.invite.ContactSelectionHost.Listener as InviteContactsListener
import app.invite.InviteContactsFragment
import app.model2.User as UserObject
import app.model2.UserTeam
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.res.ViewIds2
import app.util2.BinderActionUtil
import app.util2.UserCapUtil
import app.util2.ViewModelFactory
import app.call.util.MembersCountViewModel

class SelectUserActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun newIntent(context: Context, inviteType: Int, contactType: Int): Intent {
            val intent = Intent(context, SelectUserActivity::class.java)
            intent.putExtra("invite_type", inviteType)
            intent.putExtra("contact_type", contactType)
            return intent
        }
    }

    /**
     * Assigned only in onCreateOptionsMenu; finishWithContactInfo reads it, so a selection
     * arriving before the menu exists would throw UninitializedPropertyAccessException.
     */
    private lateinit var mSearchMenuItem : MenuItem
    private lateinit var membersCountViewModel: MembersCountViewModel

    private lateinit var selectContactFragment : Fragment
    /**
     * Bitmask of selectable contact kinds; 15 sets all four bits, so by default nothing is
     * filtered out.
     */
    private var contactCanSelectType = 15

    private fun readRoleCanAssignToTeam(): Boolean {
        return intent.getBooleanExtra("arg_role_can_assign_to_team", true)
    }
    private fun isSelectPrepareRole(): Boolean {
        return intent.getBooleanExtra("arg_is_select_prepare_role", false)
    }

    /**
     * The clicked view is ignored; the toolbar's up arrow behaves like the system back button.
     */
    private fun onNavigationClick(v: View) = onBackPressed()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activitySelectUser)
        membersCountViewModel =
            ViewModelProvider(
                this,
                ViewModelFactory.getInstance(AppContext.getInstance().application)
            ).get(MembersCountViewModel::class.java)

        var toolbar: Toolbar = findViewById(ViewIds2.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }

        // The elvis default covers a null intent; a missing extra already yields 15 from
        // getIntExtra.
        contactCanSelectType = intent?.getIntExtra(
            "contact_can_select_type",
            15)?:15
        var inviteType: Int =
            intent?.getIntExtra("invite_type", 24)
                ?: 24
        Log.d("AddBackupUser", "onCreate: inviteType=$inviteType")
        val title: String? = intent?.getStringExtra("title")
        if (!title.isNullOrEmpty()) {
            supportActionBar?.title = title
        } else {
            // Without an explicit title, pick one from the invite type
            when (inviteType) {

                // 24 is also the default invite type, so an intent without "invite_type" gets the
                // backup-user title; types other than 24, 25 and 31 keep whatever title the action
                // bar already has.
                24 -> {
                    supportActionBar?.title = capitalizeWords(
                        getString(StringRes.Add_backup_user))
                }

                25,
                31 -> {
                    supportActionBar?.title = capitalizeWords(
                        getString(StringRes.select_user))
                }


            }
        }
        val contactType: Int =
            intent?.getIntExtra("contact_type", 1) ?: 1
        // Reuse the fragment that is already attached, e.g. after recreation
        val supportManager: FragmentManager = supportFragmentManager
        val fragment: Fragment? = supportFragmentManager.findFragmentById(ViewIds2.fragmentContainer)
        if (fragment is InviteContactsFragment) {
            selectContactFragment = fragment
        } else {
            // The whole extras bundle is passed on, so the fragment sees the same configuration
            // extras as this activity.
            selectContactFragment = InviteContactsFragment.newInstanceWithBundle(
                intent?.extras,
                0,
                contactType
            )
            // Adds the new fragment only into an empty container; the listener below is set on the
            // stored instance either way.
            if (supportManager.findFragmentById(ViewIds2.fragmentContainer) == null) {
                supportManager.beginTransaction().add(
                    ViewIds2.fragmentContainer, selectContactFragment
                ).commit()
            }
        }
        (selectContactFragment as InviteContactsFragment).setListener(
            ContactSelectListener(
                inviteType,
                this
            )
        )
    }

    /**
     * A null info only collapses the search view and leaves the screen open with no result set.
     */
    private fun finishWithContactInfo(info: ContactInfo<*>?) {
        if (mSearchMenuItem.isActionViewExpanded) {
            mSearchMenuItem.collapseActionView()
        }
        if (info != null) {
            // Copying the launching intent returns the caller's own extras alongside the chosen
            // contact.
            val retIntent = Intent(intent)
            retIntent.putExtra("arg_contact_info", info)
            setResult(Activity.RESULT_OK, retIntent)
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.searchMenu, menu)
        mSearchMenuItem = menu.findItem(ViewIds2.menu_item_search)
        // The cast assumes the menu resource declares an appcompat SearchView as this item's
        // action view.
        val searchView = MenuItemCompat.getActionView(mSearchMenuItem) as SearchView
        val searchPlate: View? = searchView.findViewById(androidx.appcompat.R.id.search_plate)
        // Clearing the plate background removes the default underline drawn under the query field.
        searchPlate?.background = null
        searchView.queryHint = getString(StringRes.searchHint)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Only a submitted query reaches the fragment; text changes while typing are consumed
            // without filtering.
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (selectContactFragment is InviteContactsFragment) {
                    (selectContactFragment as InviteContactsFragment).onSearchKeywordChanged(query)
                }
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                return true
            }
        })

        mSearchMenuItem.setChecked(true)
        mSearchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // Return true to allow the action view to expand
                if (selectContactFragment is InviteContactsFragment) {
                    (selectContactFragment as InviteContactsFragment).showSearchView(true)
                }
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // When the action view is collapsed
                if (selectContactFragment is InviteContactsFragment) {
                    (selectContactFragment as InviteContactsFragment).showSearchView(false)
                }
                // Return true to allow the action view to collapse
                return true
            }
        })

        return true
    }

    /**
     * Holds the activity so it can read its private mask, role extras and view model, and finish
     * it with the chosen contact.
     */
    class ContactSelectListener(
        private val inviteType: Int,
        private val activity: SelectUserActivity
    ) : InviteContactsListener {
        override fun onContactSelected(info: ContactInfo<*>?) {

            when (inviteType) {
                25,
                31 -> {
                    // The member is added before fetching so the limit check counts the new
                    // selection; on a reached limit it is removed again and the screen stays open.
                    activity.membersCountViewModel.addMember(info)
                    activity.membersCountViewModel.fetchAllMembers(object :
                        ResultCallback<Map<String, Any>> {
                        override fun onSuccess(response: Map<String, Any>) {
                            var isReachLimited: Boolean = UserCapUtil.checkBoardUsersNumLimit(
                                activity,
                                activity.membersCountViewModel.memberCount,
                                0
                            )
                            if (!isReachLimited) {
                                activity.finishWithContactInfo(info)
                            } else {
                                activity.membersCountViewModel.removeMember(info)
                            }
                        }

                        override fun onError(errorCode: Int, message: String) {
                            // A failed fetch skips the limit check and finishes with the selection
                            // anyway.
                            activity.finishWithContactInfo(info)
                        }

                    })
                }
                else -> {
                    activity.finishWithContactInfo(info)
                }
            }
        }

        /**
         * Called when local selection list becomes empty or not empty.
         *
         * @param isEmpty whether isEmpty
         */
        override fun onSearchVisibilityChanged(isEmpty: Boolean) {

        }
        /**
         * Checks whether the selection may be confirmed. If not, an alert is shown.
         *
         * @return boolean - True proceed next, else stop.
         */
        override fun allowsBackNavigation(): Boolean {
            // For types 25 and 31 the guest bit must be set to proceed. Example: mask 13 gives 13
            // and 2 = 0, so the assignee alert is shown and false is returned; mask 15 gives 2 and
            // passes.
            val attendee = (activity.contactCanSelectType and 2) != 0
            if (inviteType == 25 ||
                inviteType == 31) {

                if(!attendee) {
                    BinderActionUtil.showAssigneeRoleAlert(
                        activity, null,
                        !(activity.readRoleCanAssignToTeam()), activity.isSelectPrepareRole()
                    )
                    return false
                }
            }
            return true
        }

        override fun onMemberAction(mepContact: MemberHolder<*>): Boolean {
            // Users are checked against bits 1 and 2 and teams against bits 4 and 8; any other
            // item type stays valid. Example: with mask 5, a guest user fails (5 and 2 = 0), an
            // external user passes (5 and 1 = 1), a non-ACD team passes (5 and 4 = 4) and an ACD
            // team fails (5 and 8 = 0).
            val contact = mepContact.getItem()
            var valid = true
            // contactCanSelectType bits: 1 and 2 allow external and guest users, 4 and 8 allow non-ACD and ACD teams
            if (contact is UserObject) {
                if ((!activity.contactCanSelectType.and(1)
                        .equals(1)
                            && contact.isExternal)
                    || (!activity.contactCanSelectType.and(2)
                        .equals(2) && contact.isGuest)) {
                    valid = false
                }
            }else if (contact is UserTeam) {
                if ((!activity.contactCanSelectType.and(4)
                        .equals(4) && !contact.isAcdType)
                    ||
                    (!activity.contactCanSelectType.and(8)
                        .equals(8) && contact.isAcdType)
                ) {
                    valid = false
                }
            }
            // An invalid member is blocked with an alert only for invite types 25 and 31; every
            // other type returns true even when the mask check fails.
            when (inviteType) {
                25,
                31 -> {

                    if(!valid) {
                        BinderActionUtil.showAssigneeRoleAlert(
                            activity, mepContact.getItem(),
                            !(activity.readRoleCanAssignToTeam()), activity.isSelectPrepareRole()
                        )
                        return false
                    }
                    
                }
            }
            return true
        }

    }
}
