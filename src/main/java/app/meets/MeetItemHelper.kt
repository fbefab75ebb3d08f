package app.meets

import android.content.Context
import app.res.MepClientInternal
import app.interactor.ResultCallback
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.mepsdk.calendar.EventViewHolder

/**
 * The buttons of a meet row in the project's meet list (EventViewHolder's ActionTag): 0 starts the
 * meet, 1 joins it, 2 goes back to the meet in progress, 3 accepts it and 4 starts it again.
 * Starting goes through the view model's meet actions; a null tag is ignored.
 */
class MeetItemHelper(private val context: Context, private val viewModel: MeetListViewModel) {

    fun handleAction(tag: EventViewHolder.ActionTag?) {
        val meet = tag?.binder ?: return
        when (tag.type) {
            0 -> startMeet(meet, false)
            1 -> MepClientInternal.joinMeet(context, meet.meetSessionKey, null, true, object : ResultCallback<Void> {
                override fun onError(errorCode: Int, message: String?) {
                    MepClientInternal.showErrorDialog(context, errorCode)
                }
            })
            2 -> FragmentNavigator.popToRoot()
            3 -> viewModel.acceptMeet(meet)
            4 -> startMeet(meet, true)
        }
    }

    private fun startMeet(meet: app.model2.UserBinder, restart: Boolean) {
        // The list is reloaded when the project screen is shown again (MeetsFragment.onResume).
        viewModel.meetStarted = true
        viewModel.meetActions?.setUserSelected(meet, restart)
    }
}
