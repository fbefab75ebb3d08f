/*
 * Shows flow templates from an activity-scoped FlowTemplateViewModel in a RecyclerView, with an
 * options-menu search and an empty-state message. Templates arrive through the view model's
 * templateListData LiveData; each new list replaces the adapter's list, and the resulting
 * notifyDataSetChanged refreshes the empty state. Submitted search text is delayed through a
 * Handler message before viewModel.search runs. When scrolling stops on a row marked deleted, the
 * list is reloaded. onViewCreated must set up the lateinit view model, views and adapter before
 * anything observes or reloads, and onDestroyView removes the listeners it added.
 */
package com.belrazo.binder.ui.flowlibrary

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import webapp.LaunchWebAppCallback
import app.interactor.ResultCallback
import app.model2.UserBinder
import app.res.LayoutRes
import app.res.MenuRes
import app.res.PluralsRes
import app.res.StringRes
import res.ViewIds
import app.util2.DisplayNameUtils
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import base.BaseFragment

open class FlowTemplateListFragment2 : BaseFragment() {

    /**
     * True only while the search action view is expanded. It lets submitted queries through, turns
     * off the reload check on scroll, and picks the "no search results" empty text.
     */
    var isSearching = false
    private var searchKeyword = ""
    private lateinit var emptyView: TextView

    lateinit var viewModel: FlowTemplateViewModel
    /**
     * Read from the arguments on every access, so it is null when there are no arguments or no
     * "blank_workspace_id" key.
     */
    private val blankWorkspaceId: String?
        get() = arguments?.getString("blank_workspace_id")
    lateinit var templatesAdapter: TemplatesAdapter

    /**
     * Open so subclasses can supply another list. It is null until the LiveData holds a value, and
     * then updateEmptyState shows the list instead of the empty view.
     */
    open val templateList: List<UserBinder>?
        get() = viewModel.templateListData.value

    private lateinit var rvTemplate: RecyclerView
    /**
     * Tied to the looper of the thread that builds the fragment; the !! throws if that thread has
     * no Looper. Messages carry the search keyword in obj.
     */
    private val handler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                SEARCH_FLOW_TEMPLATE -> {
                    val obj = msg.obj
                    if (obj != null) {
                        filterTemplates(obj as String)
                    }
                }
            }
        }
    }

    private val scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Runs only when the list comes to rest outside search mode, so a search result
                // list never triggers a reload.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !isSearching) {
                    val layoutManager = rvTemplate.layoutManager as LinearLayoutManager
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    var hasRemovedItems = false
                    // The layout manager returns NO_POSITION when no row is visible, such as with
                    // an empty list, so the loop is skipped.
                    if (firstVisibleItem != RecyclerView.NO_POSITION && lastVisibleItem != RecyclerView.NO_POSITION && firstVisibleItem <= lastVisibleItem) {
                        // Indexes are adapter positions, so this relies on currentList being the
                        // list the adapter currently shows. The placeholder is skipped here with
                        // equals, while other checks use identity.
                        for (i in firstVisibleItem..lastVisibleItem) {
                            // skip the placeholder item
                            if (templatesAdapter.currentList[i] != FlowTemplateViewModel.placeholderTemplate() && templatesAdapter.currentList[i].isDeleted) {
                                hasRemovedItems = true
                                break
                            }
                        }
                    }
                    Log.d(TAG, "onScrollStateChanged: hasRemovedItems=$hasRemovedItems")
                    if (hasRemovedItems) {
                        // reload the templates
                        reloadTemplateList()
                    }
                }
            }
        }

    /**
     * notifyDataSetChanged in observeTemplates calls onChanged, so the empty state follows every
     * list emission.
     */
    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            updateEmptyState()
        }
    }

    lateinit var progress: ProgressBar

    /**
     * The OK button reloads the list so the deleted template drops out instead of staying
     * clickable.
     */
    private fun showTemplateDeletedAlert() {
        Log.d(TAG, "showTemplateDeletedAlert: ")
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setMessage(StringRes.template_deleted)
        builder.setPositiveButton(
            StringRes.alert_positive_button
        ) { dialog, _ ->
            // retrieve templates again
            reloadTemplateList()
        }.show()
    }

    /**
     * Each call cancels any pending search, so only the last keyword within 800 ms is filtered.
     * For example, "ab" then "abc" 300 ms later gives one filter for "abc", 800 ms after the
     * second call. An empty keyword hides both views and sends no query.
     */
    fun search(keyword: String) {
        Log.d(TAG, "search: keyword=$keyword")
        searchKeyword = keyword
        handler.removeMessages(SEARCH_FLOW_TEMPLATE)
        if (keyword.isEmpty()) {
            rvTemplate.visibility = View.GONE
            emptyView.visibility = View.GONE
        } else {
            val msg = Message.obtain()
            msg.what = SEARCH_FLOW_TEMPLATE
            msg.obj = keyword
            handler.sendMessageDelayed(msg, 800)
        }
    }

    fun updateEmptyState() {
        // A null list fails this size == 0 test, so before any data arrives the RecyclerView is
        // shown, not the empty text.
        if (templateList?.size == 0) {
            rvTemplate.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            // Search mode wins over a selected template, which wins over the plain "no templates"
            // text.
            emptyView.text = if (isSearching) {
                getString(StringRes.no_search_results)
            } else if (viewModel.selectedTemplate != null) {
                getString(StringRes.no_templates_for_selection)
            } else {
                getString(StringRes.no_templates)
            }
        } else {
            rvTemplate.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
    }

    /**
     * Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed. Null
     * emissions leave the current rows in place.
     */
    open fun observeTemplates() {
        viewModel.templateListData.observe(viewLifecycleOwner) { result ->
            if (result != null) {
                templatesAdapter.currentList = result
                templatesAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Every row type uses this holder. The subtitle, cover, pages and badge views are nullable and
     * used with ?., so layouts without them still bind.
     */
    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView = itemView.findViewById<TextView>(ViewIds.title)
        private val subtitleView = itemView.findViewById<TextView?>(ViewIds.tx_subtitle)
        private val coverView = itemView.findViewById<MXCoverView?>(ViewIds.cover_view)
        private val pagesView = itemView.findViewById<TextView?>(ViewIds.tx_pages)
        private val badgeView = itemView.findViewById<TextView?>(ViewIds.tx_badge)

        init {
            // The template comes from the tag set in bind, so a click always acts on the row's
            // latest bound item.
            itemView.setOnClickListener { view ->
                val template = view.tag as UserBinder
                // Compared by identity, so only the exact object returned by placeholderTemplate()
                // opens the web app screen.
                if (template === FlowTemplateViewModel.placeholderTemplate()) {
                    // user pressed the placeholder item
                    FragmentNavigator.startInStackActivity(
                        requireContext(),
                        MXStackActivity::class.java,
                        LaunchWebAppCallback::class.java,
                        null
                    )
                    return@setOnClickListener
                }

                // check if the binder has been deleted
                if (template.isDeleted) {
                    showTemplateDeletedAlert()
                    return@setOnClickListener
                }

                // check if this is flow board
                if (template.isBoardType700) {
                    // context!! throws if the fragment is no longer attached when the click lands.
                    val intent = FlowLibraryActivity.createIntent(context!!, null, template)
                    context!!.startActivity(intent)
                } else {
                    // The workspace id from the arguments goes along, and may be null.
                    startActivity(UseFlowTemplateActivity.getStartIntent(requireContext(), template, blankWorkspaceId))
                }
            }
        }

        fun bind(template: UserBinder) {
            itemView.tag = template
            if (template === FlowTemplateViewModel.placeholderTemplate()) {
                // this is the placeholder item, do nothing
            } else {
                if (template.isBoardType700) {
                    titleView.text = template.displayName ?: ""
                } else {
                    titleView.text = template.workflow?.name ?: ""
                    val host = template.host
                    // Hidden before the host check because holders are reused. Without this, a
                    // badge from an earlier row could stay visible on a row whose host is not the
                    // signed-in user.
                    badgeView?.visibility = View.GONE
                    if (host != null) {
                        // A hidden name shows "-" as the owner, unless the host user is deleted,
                        // in which case the full name is used.
                        if (!host.isBoardUserDeleted && host.isNameHidden) {
                            subtitleView?.text = getString(StringRes.template_owner, "-")
                        } else {
                            subtitleView?.text = getString(StringRes.template_owner,
                                DisplayNameUtils.getFullName(host))
                        }
                        if (host.isSignedInUser) {
                            badgeView?.visibility = View.VISIBLE
                        }
                    }
                    // The step count is both the plural quantity and the format argument, with 1
                    // when there is no workflow. For example, totalStepsAll = 3 picks the plural
                    // form for 3 and fills in 3.
                    pagesView?.text =
                        resources.getQuantityString(
                            PluralsRes.steps,
                            template.workflow?.totalStepsAll ?: 1,
                            template.workflow?.totalStepsAll ?: 1
                        )

                    coverView?.apply {
                        ParticipantViewBinder.showBinderCoverPlain(this, template)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "FlowTemplateListFragment"
        /**
         * The Message.what code used both to post and to cancel debounced searches.
         */
        private const val SEARCH_FLOW_TEMPLATE = 2000

        /**
         * The bundle becomes the arguments, where blankWorkspaceId looks up "blank_workspace_id".
         */
        fun newInstance(bundle: Bundle?): Fragment {
            val fragment = FlowTemplateListFragment2()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Clears the menu first so only the search item stays. The SearchView is forced expanded, and
     * its search icon is hidden.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(MenuRes.search, menu)
        val searchMenu = menu.findItem(ViewIds.menu_search)
        val searchView = searchMenu.actionView as SearchView
        searchView.isIconified = false
        searchView.setIconifiedByDefault(false)
        val imageView = searchView.findViewById<ImageView>(ViewIds.search_button)
        imageView.visibility = View.GONE
        imageView.setImageDrawable(null)
        searchView.queryHint = getString(StringRes.search_hint)

        // remove the search plate background
        val searchPlate = searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)
        searchPlate?.background = null

        // Only submitted queries search, and only in search mode; typing alone does nothing.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                if (isSearching) {
                    search(query.trim())
                }
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return true
            }
        })
        searchMenu.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // Expanding hides both the list and the empty text until the first filter result
                // calls updateEmptyState.
                rvTemplate.visibility = View.GONE
                emptyView.visibility = View.GONE
                isSearching = true
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Collapsing cancels any pending search and filters with "" at once to bring back
                // the full list.
                isSearching = false
                handler.removeMessages(SEARCH_FLOW_TEMPLATE)
                filterTemplates("")
                return true
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_flow_template_list, container, false)
    }

    /**
     * The fragment can outlive its view, and onViewCreated registers these again. Removing them
     * here keeps the registrations from piling up.
     */
    override fun onDestroyView() {
        templatesAdapter.unregisterAdapterDataObserver(adapterObserver)
        rvTemplate.removeOnScrollListener(scrollListener)
        super.onDestroyView()
    }

    /**
     * The order matters: the view model, views and adapter must exist before observeTemplates and
     * reloadTemplateList, which use those lateinit fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Scoped to the activity, so other fragments in the same activity share this view model
        // and its list.
        viewModel = ViewModelProvider(requireActivity()).get(FlowTemplateViewModel::class.java)
        viewModel.setSearchKeyword(blankWorkspaceId)
        emptyView = view.findViewById(ViewIds.empty)
        rvTemplate = view.findViewById(ViewIds.rv_templates)
        rvTemplate.layoutManager = LinearLayoutManager(requireContext())
        templatesAdapter = TemplatesAdapter()
        rvTemplate.adapter = templatesAdapter
        rvTemplate.addOnScrollListener(scrollListener)
        templatesAdapter.registerAdapterDataObserver(adapterObserver)
        progress = view.findViewById(ViewIds.progress)
        observeTemplates()
        reloadTemplateList()
    }

    /**
     * The spinner hides on success and on error alike. The rows themselves arrive through the
     * LiveData observer, not through this callback.
     */
    open fun reloadTemplateList() {
        Log.d(TAG, "reloadTemplateList: ")
        progress.visibility = View.VISIBLE
        viewModel.retrieveTemplates(object : ResultCallback<Void> {
            override fun onCompleted(result: Void?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }
        })
    }

    /**
     * Works like reloadTemplateList but asks the view model to search, so updateEmptyState may
     * show the "no search results" text.
     */
    fun filterTemplates(keyword: String) {
        progress.visibility = View.VISIBLE
        viewModel.search(keyword, object : ResultCallback<Void> {
            override fun onCompleted(result: Void?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }
        })
    }


    /**
     * The observer replaces currentList as a whole; the adapter never changes it in place.
     */
    inner class TemplatesAdapter : RecyclerView.Adapter<TemplateViewHolder>() {

        var currentList: List<UserBinder> = ArrayList()

        override fun getItemCount(): Int {
            return currentList.size
        }

        /**
         * View types: 1 is the placeholder, matched by identity, 2 is a board and 0 is any other
         * template. onCreateViewHolder maps each to its own layout.
         */
        override fun getItemViewType(position: Int): Int {
            val item = currentList[position]
            return when {
                item === FlowTemplateViewModel.placeholderTemplate() -> 1 // placeholder item
                item.isBoardType700 -> 2 // flow board
                else -> 0 // flow template item
            }
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            holder.bind(currentList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
            val view = when(viewType) {
                1 -> LayoutInflater.from(requireContext()).inflate(LayoutRes.item_flow_template_placeholder, parent, false)
                2 -> LayoutInflater.from(requireContext()).inflate(LayoutRes.item_flow_board, parent, false)
                else -> LayoutInflater.from(requireContext()).inflate(LayoutRes.item_flow_template, parent, false)
            }
            return TemplateViewHolder(view)
        }
    }
}
