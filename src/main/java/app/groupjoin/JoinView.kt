/*
 * UI contract for the join screen. The presenter reads activity to host dialogs and reports join
 * results, login redirects, errors and joined chat ids through it.
 */
package app.groupjoin

import app.mvp.BaseView
import android.app.Activity
import app.model2.Group2
import app.model2.GroupMember

interface JoinView : BaseView {

    val activity: Activity?

    fun joinGroup(domain: String, groupObject: Group2, token: String?)

    fun showGroupJoin()

    fun showMemberJoin(member: GroupMember, token: String)

    fun showMemberLogin(domain: String, email: String?, phoneNumber: String?,
                        qrToken: String?, popUpBiometricPrompt: Boolean)

    fun showError(errorCode: Int)

    fun onChatJoined(binderId: String)
}
