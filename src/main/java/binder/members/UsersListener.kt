package binder.members

import app.model2.BoardUser

/** Told the chat's current users each time they change. */
interface UsersListener {
    fun onUsersChanged(users: List<BoardUser>)
}
