package app.actionitems

import app.mvp.Presenter

/**
 * Presenter of the flows list: the user's flows (archived ones in archived mode) and a search of
 * them by name and member, page by page.
 */
interface FlowSearchPresenter : Presenter<FlowSearchView, Void?> {
    fun setArchivedMode(archived: Boolean)
    fun onStop()
    override fun onDestroy()
    fun loadFlows(keyWords: String, retry: Boolean)
    fun searchFlows(keyWords: String)

    /** Shows the results of the last search again for these words. */
    fun reloadSearch(keyWords: String) = searchFlows(keyWords)
}
