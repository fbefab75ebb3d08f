package app.interactor

import app.model2.TaskEntity
import app.model2.TodoItem

class TodoObjectCallback(private val callback: ResultCallback<TodoItem>?, private val sequence: Long) : ResultCallback<List<TaskEntity>?> {
    override fun onSuccess(result: List<TaskEntity>?) {
        var hit: TaskEntity? = null
        result?.let {
            for (taskEntity in it) {
                if (sequence == taskEntity.sequence) {
                    hit = taskEntity
                    break
                }
            }
        }
        callback?.onSuccess(hit as? TodoItem)
    }

    override fun onError(errCode: Int, errMsg: String?) {
        callback?.onError(errCode, errMsg)
    }
}
