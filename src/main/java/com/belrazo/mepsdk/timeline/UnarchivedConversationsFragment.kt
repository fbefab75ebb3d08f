/*
 * Shows a list of chats from a shared ConversationsViewModel with a search header above it, lets
 * the user select chats and confirm an action that passes them to viewModel.deleteChats, and
 * reacts to numeric state codes from the view model. Typed search text is debounced through a
 * main-thread Handler for 500 ms before viewModel.search runs, while submitting cancels the
 * pending message and searches at once. The private searching flag, changed only through
 * setSearchMode, decides whether paging calls the search or chat loaders and how chatUpdates
 * results are applied. onCreate must build the adapters before onCreateOptionsMenu and
 * onViewCreated use them.
 */
package com.belrazo.mepsdk.timeline

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import base.BaseFragment
import app.chatsearch.PlaceholderAdapter
import app.chatsearch.SearchHeaderAdapter
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.snackbar.Snackbar
import dialog.AlertDialogBuilder
import res.R

class UnarchivedConversationsFragment : BaseFragment() {

    companion object {
        /**
         * Used only as the what of the delayed search message, so removeMessages can cancel
         * exactly that pending request.
         */
        private const val MSG_INPUT = 2022
    }

    private lateinit var viewModel: ConversationsViewModel

    /**
     * True while the list shows search results; read by the scroll listener, the chatUpdates
     * observer and onQueryTextChange to choose between search and normal handling.
     */
    private var searching = false

    private lateinit var recyclerView: RecyclerView

    private lateinit var chatAdapter: ChatAdapter

    private lateinit var concatAdapter: ConcatAdapter

    private lateinit var searchAdapter: SearchHeaderAdapter

    /**
     * Appended to concatAdapter when searchMode emits true, and removed when it emits false or
     * once a chat update is applied, so it shows only until the first result after entering search
     * mode.
     */
    private val emptyStateAdapter: PlaceholderAdapter = PlaceholderAdapter()

    /**
     * Set in onCreateOptionsMenu, so both views stay null until the menu is built; the observers
     * use safe calls for that reason.
     */
    private var actionButton: Button? = null
    private var progressIndicator: CircularProgressIndicator? = null

    /**
     * The handler runs on the main looper, so the debounced search runs on the UI thread; it reads
     * the header's query at that moment, not the text that posted the message.
     */
    private val reloadHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            setSearchMode(true)

            // 执行搜索请求
            viewModel.search(searchAdapter.getSearchQuery())
        }
    }

    private val searchViewListener = object : SearchView.OnQueryTextListener {
        // Cancelling the debounced message first stops a second search for the same text from
        // firing 500 ms later. Search mode is entered even for a blank query, but a request is
        // only sent when the query has text.
        override fun onQueryTextSubmit(query: String?): Boolean {
            // remove pending message
            reloadHandler.removeMessages(MSG_INPUT)

            // clear search view's focus
            searchAdapter.clearSearchFocus()

            setSearchMode(true)

            // perform search request
            if (!query.isNullOrBlank()) {
                viewModel.search(query)
            }

            return true
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            reloadHandler.removeMessages(MSG_INPUT)

            if (!newText.isNullOrEmpty()) {
                // send message, half a second later to start search
                reloadHandler.sendEmptyMessageDelayed(MSG_INPUT, 500L)
            } else {
                // Results are cleared only if search mode was active before. Example: typing and
                // erasing within 500 ms never fires a search, so searching is still false and no
                // clear is requested.
                val needClear = searching
                setSearchMode(false)
                if (needClear) {
                    viewModel.clearSearchResults()
                }
            }
            return true
        }
    }

    /**
     * The adapters are built here rather than in onViewCreated, so they outlive view recreation;
     * the search header comes before the chat adapter, so chat rows follow the header's rows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Scoped to the activity, so fragments of the same activity that ask for
        // ConversationsViewModel share this instance and its state.
        viewModel = ViewModelProvider(requireActivity()).get(ConversationsViewModel::class.java)

        // the chat list adapter
        chatAdapter = ChatAdapter(requireContext())

        // search header adapter
        searchAdapter = SearchHeaderAdapter(requireContext(), searchViewListener)

        // concat adapter
        concatAdapter = ConcatAdapter(searchAdapter, chatAdapter)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Clearing any items already in the menu keeps the inflate from adding to them.
        menu.clear()
        inflater.inflate(R.menu.menu_unarchived_conversations, menu)

        val menuItem = menu.findItem(R.id.menu_selection_action)
        // The menu item must define an action view, or the !! throws; the button lookup inside it
        // may still be null.
        val rootView = menuItem.actionView!!
        val button = rootView.findViewById<Button?>(R.id.selection_action_button)
        button?.apply {
            setText(R.string.selection_action)

            // Only the initial enabled state is set here; later the selectedChats observer in
            // onViewCreated keeps it in sync. Assumes selectedChats already holds a value.
            isEnabled = chatAdapter.selectedChats().value!!.isNotEmpty()

            setOnClickListener {
                onActionClicked(this, it)
            }
        }
        actionButton = button
        progressIndicator = menuItem.actionView!!.findViewById(R.id.selection_action_progress)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_unarchived_conversations, container, false)
    }

    /**
     * Dropping queued messages stops a debounced search from touching recyclerView and the search
     * header after the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // reset handler
        reloadHandler.removeCallbacksAndMessages(null)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val actionBar = view.findViewById<MaterialToolbar>(R.id.unarchived_binders_toolbar)
        (requireActivity() as AppCompatActivity).apply {
            setSupportActionBar(actionBar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        actionBar.setNavigationOnClickListener { onNavigateUp(it) }

        recyclerView = view.findViewById(R.id.unarchived_binders_list)

        val emptyView = view.findViewById<View>(R.id.unarchived_binders_empty)
        val title = view.findViewById<TextView>(R.id.unarchived_empty_title)
        val subtitle = view.findViewById<TextView>(R.id.unarchived_empty_subtitle)
        val loadingIndicator = view.findViewById<View>(R.id.unarchived_binders_progress)

        // Change animations are turned off below, so the range refresh when selection mode
        // switches redraws rows in place instead of cross-fading them.
        val layoutManager = LinearLayoutManager(requireContext())

        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        recyclerView.layoutManager = layoutManager

        // Any scroll state change drops focus from the search box; paging is tried only when
        // scrolling comes to rest, and goes to the search or chat loader depending on searching,
        // each guarded by its canLoadMore check.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // make the search header clear the focus
                searchAdapter.clearSearchFocus()

                // when scrolling stops, try loading more items
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // it's search mode?
                    if (searching) {
                        if (viewModel.canLoadMoreSearch()) {
                            viewModel.loadMoreSearch()
                        }
                    } else {
                        // normal mode
                        if (viewModel.canLoadMoreChats()) {
                            viewModel.loadMoreChats()
                        }
                    }
                }
            }
        })

        recyclerView.adapter = concatAdapter

        // observe progress
        viewModel.progress().observe(viewLifecycleOwner, {
            loadingIndicator.isVisible = it
        })

        viewModel.searchMode().observe(viewLifecycleOwner, {
            if (!it) {
                concatAdapter.removeAdapter(emptyStateAdapter)
            } else {
                // attach the placeholder if it's not attached yet
                if (!concatAdapter.adapters.contains(emptyStateAdapter)) {
                    concatAdapter.addAdapter(emptyStateAdapter)
                }
            }
        })

        // observe the live data changed from view model
        viewModel.chatUpdates().observe(viewLifecycleOwner, {
            // Updates are ignored while state is 1, when the adapter is in selection mode, or 2,
            // which has already triggered popBackStack; the !! throws if state holds no value.
            if (viewModel.state().value!! == 1 ||
                viewModel.state().value!! == 2
            ) {
                return@observe
            }

            if (searching) {
                // search mode
                val originalItemCount = chatAdapter.itemCount
                // A full update shows the empty view whenever it has no chats; an appended page
                // shows it only if the list was already empty. Example: 20 rows shown and an empty
                // next page gives 20 == 0, false, so the view stays hidden.
                val shouldShow = if (it.isFullUpdate) {
                    it.chats.isEmpty()
                } else {
                    originalItemCount == 0 && it.chats.isEmpty()
                }

                // update the conversation empty view
                emptyView.isVisible = shouldShow
                title.setText(R.string.search_empty_title)
                subtitle.setText(R.string.search_empty_subtitle)

                // update chat items
                chatAdapter.updateItems(it.chats, searchAdapter.getSearchQuery(), it.isFullUpdate)
                // An appended page is announced as an insert at the old count: 20 existing rows
                // plus 10 new ones inserts chat positions 20 through 29.
                if (it.isFullUpdate) {
                    chatAdapter.notifyDataSetChanged()
                } else {
                    // insert them
                    chatAdapter.notifyItemRangeInserted(originalItemCount, it.chats.size)
                }
            } else {
                // normal mode

                // update the conversation empty view
                emptyView.isVisible = it.chats.isEmpty()
                title.setText(R.string.unarchived_empty_title)
                subtitle.setText(R.string.unarchived_empty_subtitle)

                // just update all chats
                chatAdapter.updateItems(it.chats, "")
                chatAdapter.notifyDataSetChanged()
            }

            // Removing the placeholder here hides it once any update has been applied.
            concatAdapter.removeAdapter(emptyStateAdapter)
        })

        chatAdapter.selectedChats().observe(viewLifecycleOwner, {
            actionButton?.isEnabled = it.isNotEmpty()
        })

        viewModel.state().observe(viewLifecycleOwner, {
            // State 2 leaves the screen; any other value first syncs the adapter's selection mode,
            // then may show an error prompt.
            if (it == 2) {
                findNavController().popBackStack()
            } else {
                val isSelectionMode = it == 1
                if (chatAdapter.isSelectionMode() != isSelectionMode) {
                    chatAdapter.setSelectionMode(isSelectionMode)
                    // While the adapter is in selection mode, the action button is swapped for the
                    // progress indicator, and swapped back when it leaves.
                    actionButton?.isVisible = !isSelectionMode
                    progressIndicator?.isVisible = isSelectionMode
                    // refresh the visible items
                    val first = layoutManager.findFirstVisibleItemPosition()
                    val last = layoutManager.findLastVisibleItemPosition()
                    // Starts one row above the first visible item, never below 0. With first = 5
                    // and last = 12, 9 items are refreshed from position 4.
                    val start = (first - 1).coerceAtLeast(0)
                    chatAdapter.notifyItemRangeChanged(start, last - start + 1)
                }
                // States -1 and -2 show different error dialogs whose retry resends the current
                // selection through confirmSelection; -3 offers the same retry through a snackbar.
                // Other values show nothing more.
                when (it) {
                    -1 -> {
                        AlertDialogBuilder(requireContext())
                            .setTitle(R.string.error_confirm_title)
                            .setMessage(R.string.error_confirm_message)
                            .setPositiveButton(R.string.retry) { _, _ ->
                                confirmSelection()
                            }
                            .setNegativeButton(R.string.error_dialog_cancel, null)
                            .show()
                    }
                    -2 -> {
                        AlertDialogBuilder(requireContext())
                            .setTitle(R.string.error_manual_title)
                            .setMessage(R.string.error_manual_message)
                            .setPositiveButton(R.string.retry) { _, _ ->
                                confirmSelection()
                            }
                            .setNegativeButton(R.string.error_dialog_cancel, null)
                            .show()
                    }
                    -3 -> {
                        Snackbar.make(view, R.string.error_partial_message, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry) {
                                confirmSelection()
                            }.show()
                    }
                }
            }
        })
    }

    private fun onActionClicked(button: Button, view: View) {
        // The selection is read at click time; with nothing selected, no dialog opens.
        val size = chatAdapter.selectedChats().value!!.size
        if (size == 0) {
            return
        }

        // size is passed both as the plural quantity and as the format argument, so 3 picks the
        // plural form and also shows the number 3.
        val dialog = AlertDialogBuilder(requireContext())
            .setTitle(button.resources.getQuantityString(R.plurals.selected_conversations_title, size, size))
            .setMessage(R.string.selection_action_message)
            .setPositiveButton(R.string.selection_action)  { _, _ ->
                confirmSelection()
            }
            .setNegativeButton(R.string.selection_action_cancel, null)
        dialog.show()
    }

    private fun confirmSelection() {
        val selections = chatAdapter.selectedChats().value!!
        // The selection is copied into a new list, so later changes to the adapter's selection do
        // not alter the list given to deleteChats.
        viewModel.deleteChats(ArrayList(selections))
    }

    private fun onNavigateUp(view: View) {
        findNavController().popBackStack()
    }

    private fun setSearchMode(inSearchMode: Boolean) {
        // Returning early when the mode is unchanged skips needless work; a real switch makes the
        // RecyclerView run its item decorations again for the new mode.
        if (searching == inSearchMode) {
            return
        }

        searching = inSearchMode
        recyclerView.invalidateItemDecorations()
    }
}
