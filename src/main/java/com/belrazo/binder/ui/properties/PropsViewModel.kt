package com.belrazo.binder.ui.properties

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.interactor.BinderController
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.BoardProperty
import resource.Resource

/**
 * The properties of a workspace being edited (WorkspacePropsActivity, EditPropsFragment): the
 * board's properties, and the state of saving their edited values.
 */
class PropsViewModel : ViewModel() {
    private var board: Board? = null

    var props: List<BoardProperty> = emptyList()
        private set

    val saveState = MutableLiveData<Resource<Boolean>>(Resource(Resource.ResourceStatus.IDLE))

    fun setBinderId(binderId: String) {
        board = Board(binderId)
        props = board?.properties ?: emptyList()
    }

    /** Nothing is left to save: no property value differs from the stored one. */
    fun isSaved(): Boolean = props.none { it.isValueChanged }

    fun save() {
        val board = board ?: return
        saveState.value = Resource(Resource.ResourceStatus.REQUESTING)
        BinderController(board).updateProperties(
            props.filter { it.isValueChanged },
            object : ResultCallback<Void> {
                override fun onSuccess(result: Void?) {
                    props = board.properties
                    saveState.value = Resource(true, Resource.ResourceStatus.COMPLETED)
                }

                override fun onError(errorCode: Int, message: String?) {
                    saveState.value = Resource(Resource.ResourceStatus.FAILED, errorCode, message)
                }
            },
        )
    }
}
