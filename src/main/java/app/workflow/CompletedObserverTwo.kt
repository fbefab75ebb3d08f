/*
 * Function object that reloads today's meet list once a Binder2 list resource reaches COMPLETED.
 * Every other status is ignored.
 */
package app.workflow

import app.meets.MeetListViewModel
import app.model2.Binder2
import resource.Resource

internal class CompletedObserverTwo(private val meetListViewModel: MeetListViewModel) :
    (Resource<List<Binder2?>?>) -> Unit {

    override fun invoke(response: Resource<List<Binder2?>?>) {
        // Invoking the object and calling onResult directly have the same effect.
        onResult(response)
    }
    fun onResult(response: Resource<List<Binder2?>?>) {
        if (response.status === Resource.ResourceStatus.COMPLETED) {
            meetListViewModel.refreshTodaysMeetList()
        }
    }
}
