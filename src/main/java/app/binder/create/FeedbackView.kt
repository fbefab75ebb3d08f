package app.binder.create

import app.files.FileInfo
import app.mvp.Presenter

/**
 * Bound to a FeedbackStatusView.
 */
public interface FeedbackView: Presenter<FeedbackStatusView, Void>{
	/** Makes the interactors the presenter works with (initialize reaches it). */
	fun initInteractors(data: Void?)

	override fun initialize(data: Void?) {
		initInteractors(data)
	}

	/** The screen is paused. */
	fun onPause()

	fun submitFeedback(topic: String, name: String, email: String, description: String, mFiles: List<FileInfo>, channelId: Long)
}
