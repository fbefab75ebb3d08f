package summary

import app.model2.BaseObject
import app.model2.User

/**
 * The participants of a flow summary as users: a user stays as it is, any other member (a team)
 * is shown through a user of the same object and id.
 */
fun List<BaseObject>.toNames(): List<User> = map { obj ->
    obj as? User ?: User(obj.objectId, obj.id)
}
