package binder.members

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds a BinderShareViewModel for one binder id (the members screens share it through their
 * activity).
 */
class BinderIdViewModelFactory(private val binderId: String) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(BinderShareViewModel::class.java)) {
            return BinderShareViewModel(binderId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: " + modelClass.name)
    }
}
