/*
 * Refreshes the given meet list view model whenever an observed resource reaches COMPLETED; any
 * other status does nothing.
 */
package app.placeholder

import app.meets.MeetListViewModel
import app.model2.UserBinder
import resource.Resource

internal class ProjectListObserver(val meetListViewModel: MeetListViewModel) :
  (Resource<List<UserBinder>>) -> Unit {
  override fun invoke(resource: Resource<List<UserBinder>>) {
    if (resource.status == Resource.ResourceStatus.COMPLETED) {
      meetListViewModel.refresh()
    }
  }
}
