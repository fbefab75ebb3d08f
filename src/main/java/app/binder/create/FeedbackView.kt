package app.binder.create

import app.files.FileInfo
import app.mvp.Presenter

/**
 * Bound to a FeedbackStatusView.
 */
public interface FeedbackView: Presenter<FeedbackStatusView, Void>{
	fun submitFeedback(topic: String, name: String, email: String, description: String, mFiles: List<FileInfo>, channelId: Long)
}
