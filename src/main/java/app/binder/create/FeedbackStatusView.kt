/*
 * Callbacks a feedback screen implements so a presenter can switch it between progress, content,
 * empty, error and failure states.
 */
package app.binder.create

import app.protocol.ResponseData
import app.mvp.BaseView

public interface FeedbackStatusView : BaseView {
	override fun showProgress()
	override fun hideProgress()
	override fun showError(errorCode: Int,errorMsg: String?)
	fun showContent()
	fun showEmpty()
	/** Every upload of the request failed. */
	fun showFailureState()
	fun onNetworkStatus(isNetWorkError: Boolean)
	fun onDataLoaded(data: ResponseData)
}
