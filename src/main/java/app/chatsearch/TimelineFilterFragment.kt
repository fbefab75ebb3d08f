/*
 * A screen for editing a ChatFilter that it reads from its arguments, or a default one. Six toggle
 * items start from the filter's flags. Any toggle change enables Apply. Apply writes all six
 * states back into the same ChatFilter and returns it to the host activity as a RESULT_OK extra
 * before finishing. A Clear All button sits in a menu action view and is enabled only while
 * hasNoActiveFilter is false. Home navigation finishes with RESULT_CANCELED and drops the edits.
 */
package app.chatsearch

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import app.res.LayoutRes
import app.res.MenuRes
import app.res.MepClientInternal
import app.res.StringRes
import app.res.ViewIds2
import com.google.android.material.elevation.SurfaceColors
import app.workspace.MepCoreManager
import com.google.android.material.card.MaterialCardView
import com.belrazo.mepsdk.timeline.TimelineFilterItem

class TimelineFilterFragment : Fragment() {
    /**
     * Mutated in place by onApplyClicked and then sent back as the result.
     */
    private lateinit var filterData: ChatFilter
    private lateinit var unreadItem: TimelineFilterItem
    private lateinit var clientItem: TimelineFilterItem
    private lateinit var internalItem: TimelineFilterItem
    private lateinit var directItem: TimelineFilterItem
    private lateinit var groupItem: TimelineFilterItem
    private lateinit var flowItem: TimelineFilterItem
    private lateinit var applyButton: Button
    /**
     * Assigned only in onCreateMenu, not in onViewCreated.
     */
    private lateinit var clearAllButton: Button

    companion object {
        private const val ARG_FILTER_DATA = "filter_data"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 33 the typed getParcelable is used; older versions read a Parcelable and cast
        // it safely.
        val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable(ARG_FILTER_DATA, ChatFilter::class.java)
        } else {
            arguments?.getParcelable<Parcelable>(ARG_FILTER_DATA) as? ChatFilter
        }

        // A missing argument or one of another type falls back to a default ChatFilter.
        filterData = data ?: ChatFilter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragmentTimelineFilter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val actionBarToolbar = view.findViewById<Toolbar>(ViewIds2.toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(actionBarToolbar)

        val surface1Color = SurfaceColors.SURFACE_1.getColor(requireContext())
        view.findViewById<MaterialCardView>(ViewIds2.primaryCard).setCardBackgroundColor(surface1Color)
        view.findViewById<MaterialCardView>(ViewIds2.secondaryCard).setCardBackgroundColor(surface1Color)
        view.findViewById<MaterialCardView>(ViewIds2.tertiaryCard).setCardBackgroundColor(surface1Color)

        val checkChangedListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            onFilterChanged(buttonView, isChecked)
        }

        view.findViewById<View>(ViewIds2.conversationTypeSection).apply {
            // The conversation-type section shows only for conversation filters; hasNoActiveFilter
            // uses the same flag.
            visibility = if (filterData.isConversationFilter) View.VISIBLE else View.GONE
        }

        unreadItem = view.findViewById<TimelineFilterItem>(ViewIds2.unreadFilter).apply {
            this.isChecked = filterData.isUnreadChecked
        }
        clientItem = view.findViewById<TimelineFilterItem>(ViewIds2.clientFilter).apply {
            this.isChecked = filterData.isClientChecked
        }
        internalItem = view.findViewById<TimelineFilterItem>(ViewIds2.internalFilter).apply {
            this.isChecked = filterData.isInternalChecked
        }
        directItem = view.findViewById<TimelineFilterItem>(ViewIds2.directFilter).apply {
            this.isChecked = filterData.isDirectChecked
            // Direct and group are shown only when the meet feature is on, and flow only when the
            // group enables the flow template library. A hidden item keeps its checked state, and
            // that state is still written back on apply.
            this.visibility = if (MepClientInternal.isMeetFeatureEnabled()) View.VISIBLE else View.GONE
        }
        groupItem = view.findViewById<TimelineFilterItem>(ViewIds2.groupFilter).apply {
            this.isChecked = filterData.isGroupChecked
            this.visibility = if (MepClientInternal.isMeetFeatureEnabled()) View.VISIBLE else View.GONE
        }
        flowItem = view.findViewById<TimelineFilterItem>(ViewIds2.flowFilter).apply {
            this.isChecked = filterData.isFlowChecked
            this.visibility = if (MepCoreManager.getInstance().getGroupManager().getGroup().isFlowTemplateLibraryEnabled()) View.VISIBLE else View.GONE
        }

        // Listeners are attached after the initial isChecked values are set, so loading the saved
        // state does not fire onFilterChanged and Apply stays disabled.
        listOf(unreadItem, clientItem, internalItem, directItem, groupItem, flowItem).forEach { item ->
            item.setOnClickListener {
                // Tapping anywhere on the item flips its check, which then fires
                // checkChangedListener.
                onItemClicked(item, it)
            }

            item.setOnCheckedChangeListener(checkChangedListener)
        }

        applyButton = view.findViewById<Button>(ViewIds2.applyButton).apply {
            // Disabled until some toggle changes, so Apply cannot send back an unchanged filter.
            isEnabled = false

            setOnClickListener { onApplyClicked(it) }
        }

        setupMenu()
    }

    /**
     * Unread, client and internal always count. Direct, group and flow count only for conversation
     * filters. For example, with only groupItem checked and isConversationFilter false, the result
     * is true and Clear All stays disabled.
     */
    private fun hasNoActiveFilter(): Boolean {
        return when {
            unreadItem.isChecked -> false

            clientItem.isChecked -> false

            internalItem.isChecked -> false

            filterData.isConversationFilter -> {
                !directItem.isChecked && !groupItem.isChecked && !flowItem.isChecked
            }

            else -> true
        }
    }

    private fun onFilterChanged(view: CompoundButton, checked: Boolean) {
        // Apply stays enabled even if the toggles are set back to their starting values.
        applyButton.isEnabled = true
        clearAllButton.isEnabled = !hasNoActiveFilter()
    }

    private fun onItemClicked(item: TimelineFilterItem, view: View) {
        item.isChecked = !item.isChecked
    }

    private fun onApplyClicked(view: View) {
        filterData.isUnreadChecked = unreadItem.isChecked
        filterData.isClientChecked = clientItem.isChecked
        filterData.isInternalChecked = internalItem.isChecked
        filterData.isDirectChecked = directItem.isChecked
        filterData.isGroupChecked = groupItem.isChecked
        filterData.isFlowChecked = flowItem.isChecked

        val activity = requireActivity()
        // The result uses the same key as the argument, so the caller reads the filter back under
        // ARG_FILTER_DATA.
        val resultIntent = Intent().putExtra(ARG_FILTER_DATA, filterData)
        activity.setResult(Activity.RESULT_OK, resultIntent)
        activity.finish()
    }

    private fun setupMenu() {
        // Tied to the view lifecycle at RESUMED, so the provider is removed when the view goes
        // away.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Clears any items already in the menu before this screen's menu is inflated.
                menu.clear()
                menuInflater.inflate(MenuRes.timelineFilter, menu)

                val clearMenuItem = menu.findItem(ViewIds2.menuClearAll)
                val actionView = clearMenuItem.actionView
                // The menu item must have an action view containing clearAllButton, or the !! or
                // the cast throws.
                val btnClearAll = actionView!!.findViewById<View>(ViewIds2.clearAllButton) as Button
                btnClearAll.text = getString(StringRes.clearAll)
                btnClearAll.setOnClickListener {
                    //Clear all filter Data
                    unreadItem.isChecked = false
                    clientItem.isChecked = false
                    internalItem.isChecked = false
                    directItem.isChecked = false
                    groupItem.isChecked = false
                    flowItem.isChecked = false

                    // Enable Apply button
                    applyButton.isEnabled = true
                    //Disable clear button
                    clearAllButton.isEnabled = false
                }

                // The initial enabled state matches the toggles as they are when the menu is
                // built.
                btnClearAll.isEnabled = !hasNoActiveFilter()
                clearAllButton = btnClearAll
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    android.R.id.home -> {
                        // Up navigation cancels, so edits made here are not returned.
                        requireActivity().setResult(Activity.RESULT_CANCELED)
                        requireActivity().finish()
                    }
                }

                // Returns true for every item, so any selected item counts as handled here.
                return true
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }
}
