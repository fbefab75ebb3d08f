/*
 * Shows a list of flows and lets the user search it, swapping between a plain list adapter and a
 * search-result adapter inside one ConcatAdapter. Typing in the search view is debounced through a
 * main-looper Handler before searchFrom toggles the list, progress and empty views and asks the
 * presenter to load. The presenter answers through showFlows or appendFlows. Which adapter the
 * ConcatAdapter currently holds decides whether scrolling to the end pages more results, and
 * whether appended flows go to the plain list or trigger a search reload.
 */
package app.actionitems

import android.annotation.SuppressLint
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
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.call.util.ModuleInfoProvider
import app.model2.UserBinder
import mvp.MvpFragment
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.res.ViewIds2
import app.util.StringUtils
import app.widget.SearchViewIds

class YourFlowsFragment : MvpFragment<FlowsPresenter>(), FlowsView {
    companion object {
        @JvmField
        val TAG: String = YourFlowsFragment::class.java.simpleName
    }

    /**
     * Prefers the module name registered for "flow" and falls back to the string resource only
     * when that name is empty.
     */
    private val screenTitle: String
        get() {
            var title = ModuleInfoProvider.getModuleName("flow")
            if (title.isEmpty()) {
                title = getString(StringRes.Your_Flows)
            }
            return title
        }
    /**
     * The null check comes first because requireArguments throws when no arguments were set; a
     * missing key reads as false.
     */
    private val isArchivedModel: Boolean
        get() = arguments != null && requireArguments().getBoolean(
            "arg_ket_is_archived_model",
            false
        )
    /**
     * Stays null until onCreateOptionsMenu runs, so every reader uses a safe call.
     */
    private var searchView: SearchView? = null
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: FlowAdapter
    private lateinit var mFilterAdapter: FlowListAdapter
    private lateinit var mConcatAdapter: ConcatAdapter
    private lateinit var mEmptyView: ConstraintLayout

    private lateinit var mLoadingProgressBar: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter must exist here, because onViewCreated calls it to set archived mode and
        // attach the view.
        presenter = FlowsPresenterImpl()
        presenter.onInit(null)

        mAdapter = FlowAdapter(requireActivity())
        mFilterAdapter = FlowListAdapter(requireActivity())
        // Starts with only the plain adapter; showFlows swaps in the filter adapter, and an empty
        // query in searchFrom swaps it back.
        mConcatAdapter = ConcatAdapter(mAdapter)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_your_flows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //actionbar
        val toolbar = view.findViewById<Toolbar>(ViewIds2.your_flows_toolbar)
        toolbar.title = screenTitle
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(toolbar)
        val actionbar = appCompatActivity.supportActionBar

        actionbar?.setDisplayHomeAsUpEnabled(true)
        setHasOptionsMenu(true)

        //recycler view
        mRecyclerView = view.findViewById<RecyclerView>(ViewIds2.your_flows_list)
        val layoutManager = LinearLayoutManager(activity)
        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.adapter = mConcatAdapter
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                searchView?.clearFocus()

                // Paging applies only to search results; while the plain adapter is attached, the
                // listener stops after clearing focus.
                val adapters = mConcatAdapter.adapters
                if (adapters.contains(mAdapter)) {
                    return  //no paging for flow normal list
                }

                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {

                        val last = layoutManager.findLastVisibleItemPosition()
                        // Loads more when the last item is visible once scrolling stops, e.g. 20
                        // items with last visible position 19.
                        if (last == layoutManager.itemCount - 1) {
                            searchFrom(searchView?.query.toString(), true)

                            mFilterAdapter.showLoadMore(true)
                        }
                    }
                }
            }
        })
        mEmptyView = view.findViewById(ViewIds2.filter_flow_empty)
        mLoadingProgressBar = view.findViewById(ViewIds2.filter_progress)

        //setup
        presenter.setArchivedMode(this.isArchivedModel)
        presenter.attachView(this)
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(MenuRes.menu_your_flows, menu)

        val searchMenuItem = menu.findItem(ViewIds2.menu_search)
        searchView = searchMenuItem.actionView as SearchView?
        val searchEditText = searchView!!.findViewById<View>(SearchViewIds.search_text)
        searchEditText?.background = null

        if (ModuleInfoProvider.getModuleName("flow").isNotEmpty()) {
            searchView?.queryHint = getString(StringRes.Search)
        } else {
            searchView?.queryHint = getString(StringRes.Search_Flows)
        }

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Drops any pending debounced search so a submit does not run the same query
                // twice.
                handler.removeCallbacksAndMessages(null)
                searchView?.clearFocus()
                searchFrom(query, false)

                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                handler.removeCallbacksAndMessages(null)
                // Debounce: each change cancels the previous message and schedules a new one, so
                // only a change followed by 500 ms of quiet triggers a search.
                handler.sendMessageDelayed(Message(), 500)

                return false
            }
        })
    }

    /**
     * Every message, whatever its content, reruns a non-paging search with the current query;
     * pending messages are cleared in onDestroy.
     */
    private val handler: Handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            searchFrom(searchView?.query.toString(), false)
        }
    }

    private fun searchFrom(keyWords: String, isLoadMore: Boolean) {
        mFilterAdapter.keywords = keyWords
        // An empty query restores the plain list and shows it directly, without calling the
        // presenter.
        if (StringUtils.isEmpty(keyWords)) {
            mConcatAdapter.removeAdapter(mFilterAdapter)
            mConcatAdapter.addAdapter(mAdapter)

            mRecyclerView.visibility = View.VISIBLE
            mLoadingProgressBar.visibility = View.GONE
            mEmptyView.visibility = View.GONE

            return
        } else {
            // Paging keeps the current results visible, while a fresh search hides the list behind
            // the progress view until showFlows answers.
            if (isLoadMore) {
                mRecyclerView.visibility = View.VISIBLE
                mLoadingProgressBar.visibility = View.GONE
                mEmptyView.visibility = View.GONE
            } else {
                mRecyclerView.visibility = View.GONE
                mLoadingProgressBar.visibility = View.VISIBLE
                mEmptyView.visibility = View.GONE
            }

            presenter.loadFlows(keyWords, isLoadMore)
        }
    }

    override fun showFlows(flows: List<UserBinder>?, flowMembers: List<UserBinder>) {
        // Shows the empty view only when both lists are empty; a null flows list counts as empty.
        if (flows.isNullOrEmpty() && flowMembers.isEmpty()) {
            mRecyclerView.visibility = View.GONE
            mLoadingProgressBar.visibility = View.GONE
            mEmptyView.visibility = View.VISIBLE

            return
        }

        mRecyclerView.visibility = View.VISIBLE
        mLoadingProgressBar.visibility = View.GONE
        mEmptyView.visibility = View.GONE

        //remove flow adapter
        mConcatAdapter.removeAdapter(mAdapter)

        //add flow list adapter
        mConcatAdapter.addAdapter(mFilterAdapter)


        // Copies the lists so that the inserted entries do not change the caller's lists.
        val newFlows = ArrayList(flows ?: emptyList())
        val newFlowMembers = ArrayList(flowMembers)
        if (!newFlows.isEmpty()) {
            // Puts a blank UserBinder first in each non-empty list, so 3 flows reach the adapter
            // as 4 entries; an empty list gets no extra entry.
            newFlows.add(0, UserBinder())
        }
        if (!newFlowMembers.isEmpty()) {
            newFlowMembers.add(0, UserBinder())
        }

        // Resets showMore on every result set before handing the lists to the adapter.
        mFilterAdapter.showMore = false
        mFilterAdapter.setFlows(newFlows, newFlowMembers)
    }

    override fun appendFlows(flows: Collection<UserBinder>) {
        val adapters = mConcatAdapter.adapters
        // While search results are shown, appended flows are not added; the presenter reloads the
        // search with the current query instead.
        if (adapters.contains(mFilterAdapter)) {
            presenter.reloadSearch(searchView?.query.toString())
        } else {
            mAdapter.addFlows(flows)
        }
    }

    override fun showEmptyState() {
        // Does not show the empty view itself; it schedules a non-paging search with the current
        // query after one second, and any text change in that time cancels it.
        handler.sendMessageDelayed(Message(), 1000)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clears pending searches so that searchFrom never runs on a destroyed fragment.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes the host activity, and the item is still passed on to super.
        if (item.itemId == android.R.id.home) {
            activity?.finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
