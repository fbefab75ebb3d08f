package app.contentlibrary

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.model2.Board
import app.model2.Document2
import app.model2.TodoItem
import app.model2.Transaction
import parcel.ParcelUtil
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.util.Log

class ContentLibraryListFragment : ContentLibraryListFragment2() {

    private var title: String? = null

    override fun initPresenter() {
        // Stays null when there are no arguments or no wrapped value; the presenter is then built
        // with a null board.
        var bo: Board? = null
        arguments?.let {
            // the typed getParcelable overload exists only from API 33 on
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable("BinderObjectVO", Parcelable::class.java)
            } else {
                it.getParcelable<Parcelable>("BinderObjectVO") as? Parcelable
            }
            val binderObjectVO = ParcelUtil.unwrap<BinderObjectVO>(parcelable)
            if (binderObjectVO != null) {
                bo = binderObjectVO.toBinderObject()
            }
        }
        presenter = BinderContentPresenter().apply {
            initialize(bo)
        }

    }

    override fun onFileClick(binderFile: Document2) {
        // A plain click runs file operation 0 on the file.
        onFileOperation(binderFile, 0)
    }

    override fun onFileOpenClick(binderFile: Document2) {
        super.onFileOpenClick(binderFile)
    }

    override fun onTodoItemClick(binderTodo: TodoItem) {
        Log.d("ContentLibraryList", "onTodoItemClick: ")
        onTodoOpened(binderTodo)
    }

    override fun onTransactionItemClick(binderTransaction: Transaction) {
        Log.d("ContentLibraryList", "onTransactionItemClick: ")
        onTransactionOpened(binderTransaction)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener only calls the default scroll behaviour.
        mRecyclerView.addOnScrollListener(ScrollListener())
    }

    override fun updateToolbarTitle() {
        // title is null only when there were no arguments; a missing title key gives an empty
        // string, which still replaces the toolbar title.
        title?.let {
            toolbar.title = it
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // the typed getParcelable overload exists only from API 33 on
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable("BinderObjectVO", Parcelable::class.java)
            } else {
                it.getParcelable<Parcelable>("BinderObjectVO") as? Parcelable
            }
            ParcelUtil.unwrap<BinderObjectVO>(parcelable)
            // The key_is_search flag hides the menu and defaults to false.
            mMenuHidden = it.getBoolean("key_is_search", false)
            title = it.getString("title", "")
        }
        // Group items are never shown on this screen.
        mShowGroupItem = false
    }

    override fun searchKeyword(keyword: String) {
        mKeyword = keyword

        // An empty keyword clears the list and hides the list, the empty view and the new-action
        // button, instead of showing every result.
        if (mKeyword.isEmpty()) {
            mAdapter.items.clear()
            mAdapter.notifyDataSetChanged()
            mRecyclerView.visibility = View.GONE
            mEmptyView.visibility = View.GONE
            mNewActionBtn.visibility = View.GONE
        } else {
            // filter items by keyword
            mAdapter.items.clear()
            // Filtering runs in memory on mSearchResult with no new request; when nothing matches,
            // the list stays empty but the sort and notify still run.
            val filteredItems = mSearchResult.filter {
                matchesKeyword(it)
            }
            if (filteredItems.isNotEmpty()) {
                mAdapter.items.addAll(filteredItems)
            }
            // Results are always sorted by date in the current order.
            mAdapter.sort(SortField.DATE, mOrder)
            mAdapter.notifyDataSetChanged()
        }
    }

    class ScrollListener: RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    override fun onBinderObjectReady(binderObject: Board) {
        // The board is copied into a BinderObjectVO and wrapped under the same BinderObjectVO key
        // the arguments use, so the caller can read it back the way initPresenter does.
        val data = Bundle()
        val binderObjectVO = BinderObjectVO()
        binderObjectVO.copyFrom(binderObject)
        data.putParcelable("BinderObjectVO", ParcelUtil.wrap(binderObjectVO))
        val intent = Intent().apply {
            putExtras(data)
        }
        // When hostActivity is null, no result is set and nothing finishes.
        hostActivity?.setResult(Activity.RESULT_OK, intent)
        hostActivity?.finish()
    }

    companion object {
    }
}
