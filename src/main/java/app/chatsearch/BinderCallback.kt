/*
 * Callback contract for loading user binders, with separate error and completion signals.
 */
package app.chatsearch

import app.model2.UserBinder

interface BinderCallback {
    fun onBindersLoaded(userBinders: Collection<UserBinder>?)
    fun onError(code: Int, message: String?)
    fun onComplete()
}
